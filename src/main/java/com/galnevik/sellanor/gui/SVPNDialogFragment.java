/*
 * Shows one of three alerts, for no internet, a free traffic confirmation or a restriction, in a
 * single DialogFragment whose tag picks the kind. The static show methods add the fragment under
 * that tag. onAttach then reads the matching int argument, configureDialog builds the AlertDialog,
 * and onClick and onCancel send presses to the hosting Activity's Callbacks. Button presses go
 * through a DialogListener that holds the fragment only weakly; it is created in onCreate and
 * cleared in onDestroy. While detached, callbacks go to a no-op implementation.
 */
package com.galnevik.sellanor.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sellanor.sellanor.R;

import java.lang.ref.WeakReference;

public final class SVPNDialogFragment
    extends DialogFragment
{
    private static final String TAG = "Dialog Fragment";

    /**
     * Bundle keys for the int each show method passes to onAttach.
     */
    private static final String ARG_FREE_TRAFFIC_REQUEST = "freeTrafficRequestId";
    private static final String ARG_RESTRICT_ID = "restrictId";

    /**
     * These tags select the dialog kind in every switch and also serve as log tags in onClick.
     */
    private static final String NO_INTERNET = "No Internet Alert";
    private static final String FREE_TRAFFIC = "Free Traffic Alert";
    private static final String RESTRICTION = "Restriction Alert";

    public interface Callbacks
    {
        void onNoInternetAlertRetry();

        void onNoInternetAlertCancel();

        void onFreeTrafficAlertConfirmed(int freeTrafficRequestId);

        void onRestrictionAlertUpgrade();
    }

    /**
     * Keeps mCallbacks non-null, so a click or cancel that arrives while the fragment is detached
     * does nothing.
     */
    private static final class DummyCallbacks implements Callbacks
    {
        @Override
        public final void onNoInternetAlertRetry() { }

        @Override
        public final void onNoInternetAlertCancel() { }

        @Override
        public final void onFreeTrafficAlertConfirmed(int freeTrafficRequestId) { }

        @Override
        public final void onRestrictionAlertUpgrade() { }
    }

    private static final Callbacks DUMMY_CALLBACKS = new DummyCallbacks();

    /**
     * Serves the AlertDialog builder buttons and the restriction layout's own button.
     */
    private static final class DialogListener
        implements DialogInterface.OnClickListener, View.OnClickListener
    {
        /**
         * The dialog holds this listener, so a weak reference keeps the listener from holding the
         * fragment alive.
         */
        private final WeakReference<SVPNDialogFragment> mNoInternetAlertFragment;

        private DialogListener(SVPNDialogFragment fragment) {
            mNoInternetAlertFragment = new WeakReference<>(fragment);
        }

        /**
         * Only the restriction layout's button is wired here; reporting it as BUTTON_POSITIVE lets
         * onClick(int) treat it like a builder's positive button.
         */
        @Override
        public final void onClick(View v) {
            final SVPNDialogFragment fragment = mNoInternetAlertFragment.get();
            if (fragment == null) {
                return;
            }

            fragment.onClick(AlertDialog.BUTTON_POSITIVE);
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            final SVPNDialogFragment fragment = mNoInternetAlertFragment.get();
            if (fragment == null) {
                return;
            }

            // Drops clicks from any dialog other than the one this fragment last created.
            if (fragment.mDialog != dialog) {
                return;
            }

            fragment.onClick(which);
        }

        /**
         * After clearing, any later click finds no fragment and returns.
         */
        private final void onDestroy() {
            mNoInternetAlertFragment.clear();
        }

        private static DialogListener onCreate(SVPNDialogFragment fragment) {
            return new DialogListener(fragment);
        }
    }

    private Callbacks mCallbacks = DUMMY_CALLBACKS;
    private DialogListener mDialogListener = null;

    private Dialog mDialog = null;

    /**
     * Both ids are set in onAttach from the arguments and keep 0 when there are no arguments.
     */
    private int mRestrictId = 0;
    private int mFreeTrafficRequestId = 0;

    @Override
    @CallSuper
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host Activity must implement Callbacks, since every button result is delivered
        // through it.
        if (! (activity instanceof Callbacks)) {
            throw new IllegalStateException(
                "Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;

        if (getArguments() == null) {
            return;
        }

        // Only the restriction and free-traffic kinds carry an argument; a no-internet alert needs
        // none.
        switch (getTag()) {
            case NO_INTERNET : { break; }
            case RESTRICTION : { mRestrictId = getArguments().getInt(ARG_RESTRICT_ID); break; }
            case FREE_TRAFFIC : {mFreeTrafficRequestId =  getArguments().getInt(ARG_FREE_TRAFFIC_REQUEST); break; }
            default: { logUnknownDialog(); }
        }
    }

    @Override
    @CallSuper
    public final void onDetach() {
        // Switches to the no-op callbacks so nothing is sent to an Activity that is gone.
        mCallbacks = DUMMY_CALLBACKS;
        super.onDetach();
    }

    @CallSuper
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // configureDialog hands mDialogListener to the builder, so the listener must exist before
        // onCreateDialog runs.
        regDialogListener();
    }

    @CallSuper
    @Override
    public final void onDestroy() {
        unRegDialogListener();
        super.onDestroy();
    }

    /**
     * The guard keeps one listener per fragment even if this is called again.
     */
    private final void regDialogListener() {
        if (mDialogListener != null) {
            return;
        }

        mDialogListener = DialogListener.onCreate(this);
    }

    /**
     * Clears the weak reference first, so a dialog that outlives the fragment cannot reach it.
     */
    private final void unRegDialogListener() {
        if (mDialogListener == null) {
            return;
        }

        mDialogListener.onDestroy();
        mDialogListener = null;
    }

    @NonNull
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        // Without an Activity it falls back to the plain super dialog. The result is kept in
        // mDialog so the listener, onDismiss and onCancel can check they are acting on the current
        // dialog.
        mDialog = (activity == null) ?
            super.onCreateDialog(savedInstanceState)
            : configureDialog(new AlertDialog.Builder(activity),
                activity.getLayoutInflater()).create();

        return mDialog;
    }

    private final AlertDialog.Builder configureDialog(AlertDialog.Builder builder, LayoutInflater inflater) {
        switch (getTag()) {
            case NO_INTERNET : {
                builder
                    .setIcon(R.drawable.ic_warning)
                    .setTitle(R.string.nia_title)
                    .setMessage(R.string.nia_message)
                    .setPositiveButton(R.string.nia_button, mDialogListener);
                break;
            }
            case FREE_TRAFFIC : {
                builder
                    .setMessage(R.string.traf_add_notif)
                    .setPositiveButton(android.R.string.ok, mDialogListener);
                break;
            }
            case RESTRICTION : {
                // Maps restrictId to a title; for example, showRestrictAlert(fm, 2) yields
                // restriction_alert_title_2 and, below, restriction_alert_message_2. Any value
                // other than 1, 2 or 3 gives -1.
                final int titleID = (mRestrictId == 1) ? R.string.restriction_alert_title_1
                    : ((mRestrictId == 2) ? R.string.restriction_alert_title_2
                     : ((mRestrictId == 3) ? R.string.restriction_alert_title_3
                         : -1));

                final int messageID = (mRestrictId == 1) ? R.string.restriction_alert_message_1
                    : ((mRestrictId == 2) ? R.string.restriction_alert_message_2
                     : ((mRestrictId == 3) ? R.string.restriction_alert_message_3
                         : -1));

                // The custom layout supplies its own title, message and button in place of the
                // builder's, so no builder button is set for this kind.
                final View customView = inflater.inflate(R.layout.restrict_dialog_view, null);

                ((TextView) customView.findViewById(R.id.restrict_dlg_title))
                    .setText(titleID);
                ((TextView) customView.findViewById(R.id.restrict_dlg_message))
                    .setText(messageID);

                customView.findViewById(R.id.restrict_dlg_pos_button)
                    .setOnClickListener(mDialogListener);

                builder.setView(customView);
                break;
            }
            default: { logUnknownDialog(); }
        }

        return builder;
    }

    @Override
    @CallSuper
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clears mDialog only when the dismissed dialog is the current one.
        if (dialog != mDialog) {
            return;
        }

        mDialog = null;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (dialog != mDialog) {
            return;
        }

        // Only the no-internet alert has a cancel callback; cancelling any other kind just logs
        // the unknown-dialog message.
        switch (getTag()) {
            case NO_INTERNET: { mCallbacks.onNoInternetAlertCancel(); break; }
            default: { logUnknownDialog(); }
        }
    }

    /**
     * which comes from a builder button, or is BUTTON_POSITIVE when the restriction layout's
     * button was pressed.
     */
    private final void onClick(int which) {
        switch (getTag()) {
            case NO_INTERNET: {
                if (which != DialogInterface.BUTTON_POSITIVE) {
                    Log.wtf(NO_INTERNET, "What the button?"); break;
                }
                mCallbacks.onNoInternetAlertRetry();
                break;
            }
            case FREE_TRAFFIC: {
                if (which != DialogInterface.BUTTON_POSITIVE) {
                    Log.wtf(FREE_TRAFFIC, "What the button?"); break;
                }
                // Returns the request id read in onAttach, so the Activity can tell which request
                // was confirmed.
                mCallbacks.onFreeTrafficAlertConfirmed(mFreeTrafficRequestId);
                break;
            }
            case RESTRICTION: {
                if (which != DialogInterface.BUTTON_POSITIVE) {
                    Log.wtf(RESTRICTION, "What the button?"); break;
                }
                // The custom button is not a builder button, so the dialog does not close by
                // itself and is dismissed here before the upgrade callback runs.
                dismissAllowingStateLoss();
                mCallbacks.onRestrictionAlertUpgrade();
                break;
            }
            default: { logUnknownDialog(); }
        }
    }

    private static final void logUnknownDialog() {
        Log.wtf(TAG, "What The Dialog ???");
    }

    /**
     * Each show method adds a new fragment with no container under its kind's tag.
     * commitAllowingStateLoss avoids an exception when the Activity state is already saved, though
     * the alert may then be lost on restore.
     */
    public static final void showNoInternetAlert(FragmentManager fm) {
        if (fm == null) {
            throw new IllegalArgumentException(
                "The Fragment Manager can't be a null!");
        }

        final DialogFragment dialogFragment = new SVPNDialogFragment();
        // An empty Bundle makes onAttach pass its null-arguments check and reach the tag switch.
        dialogFragment.setArguments(new Bundle());

        final FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(dialogFragment, NO_INTERNET);
        transaction.commitAllowingStateLoss();
    }

    public static final void showRestrictAlert(FragmentManager fm, int restrictID) {
        if (fm == null) {
            throw new IllegalArgumentException(
                "The Fragment Manager can't be a null!");
        }

        final DialogFragment dialogFragment = new SVPNDialogFragment();

        final Bundle dialogArgs = new Bundle();
        // Read back in onAttach as mRestrictId and used to pick the title and message texts.
        dialogArgs.putInt(ARG_RESTRICT_ID, restrictID);

        dialogFragment.setArguments(dialogArgs);

        final FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(dialogFragment, RESTRICTION);
        transaction.commitAllowingStateLoss();
    }

    public static final void showFreeTraficAlert(FragmentManager fm, int reqID) {
        if (fm == null) {
            throw new IllegalArgumentException(
                "The Fragment Manager can't be a null!");
        }

        final DialogFragment dialogFragment = new SVPNDialogFragment();

        final Bundle dialogArgs = new Bundle();
        // Read back in onAttach and returned through onFreeTrafficAlertConfirmed when OK is
        // pressed.
        dialogArgs.putInt(ARG_FREE_TRAFFIC_REQUEST, reqID);

        dialogFragment.setArguments(dialogArgs);

        final FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(dialogFragment, FREE_TRAFFIC);
        transaction.commitAllowingStateLoss();
    }
}

/*
 * Builds an AlertDialog-based DialogFragment. Subclasses supply the dialog through a builder hook
 * and finish by calling one of the exit methods. Those methods deliver a request code, a result
 * code and an optional Bundle to the host activity when it implements Callbacks. Caller arguments
 * are nested under KEY_ARGUMENTS inside the fragment's own arguments, beside a state bundle and
 * the request id. A weakly held DialogListener relays button, view and show events back into the
 * onClick and onShow hooks. The instance is retained, so the captured application context and the
 * result fields outlive configuration changes.
 */
package com.galnevik.baseui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galnevik.common.internal.Reflection;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * The dialog/alert base implementation.
 * {@link DialogFragment#onCreateDialog(Bundle)} must never be overridden;
 * override {@link #onCreateDialog(AlertDialog.Builder, DialogListener, LayoutInflater, String)} instead.
 */
@SuppressWarnings({"UnusedParameters", "unused"})
public abstract class BaseAlert extends DialogFragment {

    // Result codes passed to Callbacks.onDialogResult; both a cancel and exitNegative report -1.
    public static final int ALERT_RESULT_CANCELED = -1;
    public static final int ALERT_RESULT_OK = 1;
    public static final int ALERT_RESULT_NEUTRAL = 0;

    // Stored in the outer arguments bundle, not in the nested caller bundle; when it is absent,
    // exit reports request code 0.
    public static final String KEY_REQUEST_ID = "request_id";

    // Key of the caller's bundle, which setArguments nests inside the outer arguments bundle.
    protected static final String KEY_ARGUMENTS = "arguments";

    private static final String TAG = BaseAlert.class.getSimpleName();
    private static final String KEY_STATE = "state";
    private static final int DEFAULT_REQUEST_ID = 0;

    // Names of private DialogFragment fields that showAllowingStateLoss writes by reflection.
    private static final String FIELD_NAME_SHOWN_BY_ME = "mShownByMe";
    private static final String FIELD_NAME_BACK_STACK_ID = "mBackStackId";
    private static final String FIELD_NAME_DISMISSED = "mDismissed";
    private static final String FIELD_NAME_VIEW_DESTROYED = "mViewDestroyed";

    private static final boolean LOG_DEBUG = false;
    private static final Locale LOG_LOCALE = Locale.ENGLISH;
    private static final String LOG_FORMAT_WHAT_THE_BUTTON = "What the button: %d?";
    private static final String LOG_FORMAT_WHAT_THE_DIALOG = "What the dialog: %s?";

    // Created with the fragment and shared by every dialog it builds, as the show listener and as
    // the click listener that subclasses attach.
    private final DialogListener mDialogListener = new DialogListener(this);

    // Held until exit reads them; a cancel overwrites any earlier value with ALERT_RESULT_CANCELED
    // and null data.
    private int mResultCode = ALERT_RESULT_CANCELED;
    private Bundle mResultData = null;
    private Context mApplicationContext = null;

    // No arguments exist at construction, so an outer bundle is installed directly through super,
    // bypassing the nesting in setArguments, and an empty state bundle is put into it.
    public BaseAlert() {
        setRetainInstance(true);
        if (getArguments() == null) {
            super.setArguments(new Bundle());
        }
        getArguments().putBundle(KEY_STATE, new Bundle());
    }

    // Writes to the outer bundle directly, so a later withArguments call with a plain caller
    // bundle does not erase the request id.
    protected final BaseAlert withRequestId(int requestId) {
        getArguments().putInt(KEY_REQUEST_ID, requestId);
        return this;
    }

    protected final BaseAlert withArguments(Bundle args) {
        setArguments(args);
        return this;
    }

    @Override
    public final void setArguments(Bundle args) {
        // A restored outer bundle already carries the state bundle and is installed as it is.
        if (args != null && args.containsKey(KEY_STATE)) {
            super.setArguments(args);
            return;
        }
        // Any other bundle, null included, becomes the nested caller bundle and replaces the
        // previous one; the request id and state bundle stay in place.
        getArguments().putBundle(KEY_ARGUMENTS, args);
    }

    @NonNull
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without an activity no builder or inflater can be made, so the plain Dialog from the
        // superclass is returned.
        final Activity activity = getActivity();
        if (activity == null) {
            return super.onCreateDialog(savedInstanceState);
        } else {
            // The subclass hook configures the builder and may attach mDialogListener to its
            // buttons; the fragment's tag is passed along with it.
            return onCreateDialog(
                new AlertDialog.Builder(activity),
                mDialogListener,
                activity.getLayoutInflater(),
                getTag()
            ).create();
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Captured only on the first attach; because the instance is retained, later attaches to a
        // new activity keep the same application context, which holds no activity.
        if (mApplicationContext == null) {
            mApplicationContext = context.getApplicationContext();
        }
    }

    @Override
    @CallSuper
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The hook receives the application context captured in onAttach, the nested caller bundle
        // (null if none was set), the state bundle and the tag.
        onCreate(mApplicationContext, getArguments().getBundle(KEY_ARGUMENTS), getArguments().getBundle(KEY_STATE), getTag());
    }

    @Override
    public final void onDestroyView() {
        // Clearing the dismiss message before the superclass tears down the view means the
        // dialog's dismissal at that point is not reported back to the fragment's dismiss
        // handling.
        if (getDialog() != null) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // Each newly created dialog gets the shared listener, so onShow runs for that dialog on
        // its first display.
        dialog.setOnShowListener(mDialogListener);
    }

    @SuppressWarnings("UnusedReturnValue")
    public final int showAllowingStateLoss(FragmentManager fragmentManager, String tag) {
        // Sets DialogFragment's private bookkeeping by field name before adding, so the fragment
        // counts as shown by itself and not dismissed; the view-destroyed flag is cleared before
        // the commit.
        Reflection.setPrivateField(this, FIELD_NAME_DISMISSED, false);
        Reflection.setPrivateField(this, FIELD_NAME_SHOWN_BY_ME, true);
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(this, tag);
        Reflection.setPrivateField(this, FIELD_NAME_VIEW_DESTROYED, false);
        // commitAllowingStateLoss does not throw after state has been saved; the id is negative
        // because the transaction is not on the back stack, and it is stored as the back-stack id.
        int id = transaction.commitAllowingStateLoss();
        Reflection.setPrivateField(this, FIELD_NAME_BACK_STACK_ID, id);
        return id;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        exitNegative();
    }

    protected final void exitNegative() {
        exitNegative(null);
    }

    @SuppressWarnings("SameParameterValue")
    protected final void exitNegative(@Nullable Bundle data) {
        mResultCode = ALERT_RESULT_CANCELED;
        mResultData = data;
        exit();
    }

    protected final void exitPositive() {
        exitPositive(null);
    }

    @SuppressWarnings("SameParameterValue")
    protected final void exitPositive(@Nullable Bundle data) {
        mResultCode = ALERT_RESULT_OK;
        mResultData = data;
        exit();
    }

    protected final void exitNeutral() {
        exitNeutral(null);
    }

    @SuppressWarnings("SameParameterValue")
    protected final void exitNeutral(@Nullable Bundle data) {
        mResultCode = ALERT_RESULT_NEUTRAL;
        mResultData = data;
        exit();
    }

    // Delivers the result only, and dismissing stays with the caller; nothing happens when the
    // fragment has no activity or the activity does not implement Callbacks.
    private void exit() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (activity instanceof Callbacks) {
            // Example: without a withRequestId call the key is absent, so the host receives
            // request code 0.
            final int requestCode = getArguments().containsKey(KEY_REQUEST_ID) ?
                getArguments().getInt(KEY_REQUEST_ID)
                :
                DEFAULT_REQUEST_ID;
            ((Callbacks) getActivity()).onDialogResult(requestCode, mResultCode, mResultData);
        }
    }

    // The default returns the builder untouched; subclasses set title, buttons and views here and
    // may pass dialogListener as the click listener so that presses reach onClick.
    protected AlertDialog.Builder onCreateDialog(AlertDialog.Builder builder, DialogListener dialogListener, LayoutInflater inflater, String tag) {
        return builder;
    }

    protected void onCreate(Context context, Bundle args, Bundle state, String tag) {
    }

    // which is the button constant from a DialogInterface click, or ALERT_RESULT_CANCELED (-1) for
    // any View click.
    protected void onClick(int which, String tag) {
    }

    protected void onShow() {
    }

    @SuppressWarnings({"WeakerAccess", "FieldAccessedSynchronizedAndUnsynchronized", "ConstantConditions"})
    protected static class DialogListener implements DialogInterface.OnShowListener, DialogInterface.OnClickListener, View.OnClickListener {
        // Weak, so a dialog that outlives the fragment does not keep it in memory; every callback
        // returns at once after the fragment is collected.
        private final WeakReference<BaseAlert> mBaseDialogFragment;

        DialogListener(BaseAlert baseDialogFragment) {
            mBaseDialogFragment = new WeakReference<>(baseDialogFragment);
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            final BaseAlert baseDialogFragment = mBaseDialogFragment.get();
            if (baseDialogFragment == null) {
                return;
            }
            baseDialogFragment.onClick(which, baseDialogFragment.getTag());
        }

        @Override
        public final void onClick(View v) {
            final BaseAlert baseDialogFragment = mBaseDialogFragment.get();
            if (baseDialogFragment == null) {
                return;
            }
            // A View click carries no button index, so -1 is passed whichever view was clicked.
            baseDialogFragment.onClick(ALERT_RESULT_CANCELED, baseDialogFragment.getTag());
        }

        @Override
        public final void onShow(DialogInterface dialog) {
            final BaseAlert baseDialogFragment = mBaseDialogFragment.get();
            if (baseDialogFragment == null) {
                return;
            }
            final Dialog d = baseDialogFragment.getDialog();
            if (d != null) {
                // Removing itself after the first show means onShow runs once per dialog, even if
                // that dialog is shown again.
                d.setOnShowListener(null);
            }
            baseDialogFragment.onShow();
        }
    }

    protected static void whatTheDialog(String tag) {
    }

    protected static void whatTheButton(int button) {
    }

    // Implemented by the host activity; exit calls it with the request code, one of the
    // ALERT_RESULT values and the optional Bundle, on the UI thread.
    public interface Callbacks {
        @UiThread
        void onDialogResult(int requestCode, int resultCode, Bundle data);
    }
}

package com.galnevik.internal.baseui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.galnevik.internal.common.Reflection;

import java.lang.ref.WeakReference;
import java.util.Locale;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * A retained DialogFragment that reports how it was closed to its activity through Callbacks. Its
 * fragment arguments hold the request id, the caller's arguments and a state bundle under separate
 * keys.
 */
@Keep
@KeepPublicProtectedClassMembers
public abstract class BaseAlert extends DialogFragment
{
    private static final String TAG = BaseAlert.class.getSimpleName();
    private static final boolean LOG_DEBUG = false;
    private static final Locale LOG_LOCALE = Locale.ENGLISH;

    private static final String LOG_FORMAT_WHAT_THE_DIALOG = "What the dialog: %s?";
    private static final String LOG_FORMAT_WHAT_THE_BUTTON = "What the button: %d?";

    public static final String KEY_REQUEST_ID = "request_id";
    protected static final String KEY_ARGUMENTS = "arguments";
    private static final String KEY_STATE = "state";

    private static final int DEFAULT_REQUEST_ID = 0;

    public static final int ALERT_RESULT_CANCELED = -1;
    public static final int ALERT_RESULT_NEUTRAL = 0;
    public static final int ALERT_RESULT_OK = 1;

    // Private DialogFragment fields set through reflection by showAllowingStateLoss()
    private static final String FIELD_NAME_DISMISSED = "mDismissed";
    /**
     * These must match the private field names of the DialogFragment class in use. A mismatch does
     * not show up at compile time.
     */
    private static final String FIELD_NAME_SHOWN_BY_ME = "mShownByMe";
    private static final String FIELD_NAME_VIEW_DESTROYED = "mViewDestroyed";
    private static final String FIELD_NAME_BACK_STACK_ID = "mBackStackId";

    @Keep
    @KeepPublicProtectedClassMembers
    protected static class DialogListener implements DialogInterface.OnShowListener, DialogInterface.OnClickListener, View.OnClickListener
    {
        private final WeakReference<BaseAlert> mBaseDialogFragment;

        DialogListener(BaseAlert dialog)
        {
            // Weak reference so the listener does not keep the fragment alive
            mBaseDialogFragment = new WeakReference<>(dialog);
        }

        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
            BaseAlert baseAlert = mBaseDialogFragment.get();
            if (baseAlert == null) {
                return;
            }

            baseAlert.onClick(which, baseAlert.getTag());
        }

        @Override
        public final void onClick(View v)
        {
            BaseAlert baseAlert = mBaseDialogFragment.get();
            if (baseAlert == null) {
                return;
            }

            // View clicks are reported as the positive button
            int which = DialogInterface.BUTTON_POSITIVE;

            baseAlert.onClick(which, baseAlert.getTag());
        }

        @Override
        public final void onShow(DialogInterface dialog)
        {
            BaseAlert baseAlert = mBaseDialogFragment.get();
            if (baseAlert == null) {
                return;
            }

            // The show listener is removed after its first call, so onShow() runs once per dialog.
            // setupDialog installs it again on each new dialog.
            Dialog better = baseAlert.getDialog();
            if (better != null) {
                better.setOnShowListener(null);
            }

            baseAlert.onShow();
        }
    }

    @Keep
    @KeepPublicProtectedClassMembers
    public interface Callbacks
    {
        /**
         * Delivers the result of a dialog.
         *
         * @param requestId  The request id.
         * @param resultCode The result code.
         * @param data       If non-null, this bundle.
         */
        void onDialogResult(int requestId, int resultCode, Bundle data);
    }

    private final DialogListener mDialogListener;

    private int mResultCode;
    private Bundle mResultData;

    private Context mApplicationContext;

    @SuppressWarnings("WeakerAccess")
    public BaseAlert()
    {
        // Initialize all variables
        mDialogListener = new DialogListener(this);
        mResultCode = ALERT_RESULT_CANCELED;
        mResultData = null;
        mApplicationContext = null;

        // Retained, so the same instance and its result fields outlive activity recreation, and
        // onAttach runs again with the new activity.
        setRetainInstance(true);

        if (super.getArguments() == null) {
            // Do not create arguments inside .setArguments() as it is overridden.
            super.setArguments(new Bundle());
        }

        // Every new instance starts with an empty state bundle. It is handed to the client's
        // onCreate as its state.
        super.getArguments().putBundle(KEY_STATE, new Bundle());
    }

    // Public interface

    protected final BaseAlert withRequestId(final int requestId)
    {
        // Stored beside KEY_ARGUMENTS, so a later setArguments() never overwrites the request id.
        super.getArguments().putInt(BaseAlert.KEY_REQUEST_ID, requestId);

        return this;
    }

    // Basic methods

    /**
     * Same as {@link #setArguments(Bundle)}, returning this alert.
     */
    protected final BaseAlert withArguments(Bundle arguments)
    {
        this.setArguments(arguments);

        return this;
    }

    /**
     * Stores the bundle under {@link #KEY_ARGUMENTS} instead of replacing the fragment's arguments.
     * A previously saved outer bundle, recognised by its {@link #KEY_STATE} entry, is copied back
     * as the fragment's arguments.
     */
    @Override
    public final void setArguments(Bundle args)
    {
        if (args != null && args.getBundle(BaseAlert.KEY_STATE) != null) {
            super.getArguments().putAll(args);
            return;
        }
        // getArguments() therefore returns the outer bundle. Subclasses receive the caller's
        // bundle as the arguments parameter of onCreate.
        super.getArguments().putBundle(BaseAlert.KEY_ARGUMENTS, args);
    }

    //

    /**
     * Builds the dialog through {@link #onCreateDialog(AlertDialog.Builder, DialogListener, LayoutInflater, String)}.
     */
    @Override
    @NonNull
    public final Dialog onCreateDialog(Bundle state)
    {
        // getActivity() may return null here, so fall back to the default dialog then.
        Activity activity = getActivity();
        return activity != null ? onCreateDialog(new AlertDialog.Builder(activity), mDialogListener, activity.getLayoutInflater(), getTag()).create() : super.onCreateDialog(state);
    }

    /**
     * Here we can clarify, set more options for the dialog if needed.
     * No more sense to handle default listeners here, use non-empty listeners with the help of {@link DialogListener}.
     */
    @SuppressWarnings({"UnusedParameters", "WeakerAccess"})
    protected AlertDialog.Builder onCreateDialog(final AlertDialog.Builder builder, final DialogListener listener, final LayoutInflater inflater, final String tag)
    {
        return builder;
    }

    //

    @Override
    public final void onAttach(Context context)
    {
        super.onAttach(context);

        // Only the first attach sets it. Later attaches of this retained fragment yield the same
        // application context.
        if (mApplicationContext == null) {
            mApplicationContext = context.getApplicationContext();
        }
    }

    @Override
    public final void onCreate(Bundle state)
    {
        super.onCreate(state);

        // Now pass application context, state and arguments to the client's callback
        onCreate(mApplicationContext, super.getArguments().getBundle(BaseAlert.KEY_ARGUMENTS), super.getArguments().getBundle(BaseAlert.KEY_STATE), getTag());
    }

    /**
     * Pass to the client important context and existing state to complete filling of the client's fragment.
     */
    @SuppressWarnings("EmptyMethod")
    protected void onCreate(final Context applicationContext, final Bundle arguments, final Bundle state, final String tag)
    {
    }

    //

    /**
     * Clears the dismiss message before the view is destroyed.
     */
    @Override
    public final void onDestroyView()
    {
        if (getDialog() != null) {
            // Dropping the dismiss message before super dismisses the dialog keeps that dismissal
            // from calling onDismiss. A retained alert is then not treated as closed when only its
            // view goes away.
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    //

    @Override
    public void setupDialog(Dialog dialog, int style)
    {
        super.setupDialog(dialog, style);

        // onShow() is forwarded through DialogListener
        dialog.setOnShowListener(mDialogListener);
    }

    //

    /**
     * To handle canceled events (outside & back button presses) you must override {@link #onCancel(DialogInterface dialog)}.
     */
    public final int showAllowingStateLoss(FragmentManager manager, String tag)
    {
        // Sets the same private DialogFragment fields that show() maintains, so dismiss() and the
        // back stack id behave as after show().
        Reflection.setPrivateField(this, BaseAlert.FIELD_NAME_DISMISSED, false);
        Reflection.setPrivateField(this, BaseAlert.FIELD_NAME_SHOWN_BY_ME, true);

        // Extracting transaction from the DialogFragment.show(FragmentManager manager, String tag) implementation
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        Reflection.setPrivateField(this, BaseAlert.FIELD_NAME_VIEW_DESTROYED, false);
        // commitAllowingStateLoss lets the alert be shown after the activity saved its state,
        // where commit() throws. The dialog may then be missing after recreation.
        int mBackStackId = ft.commitAllowingStateLoss();
        Reflection.setPrivateField(this, BaseAlert.FIELD_NAME_BACK_STACK_ID, mBackStackId);

        return mBackStackId;
    }

    //

    @Override
    public final void onCancel(final DialogInterface dialog)
    {
        super.onCancel(dialog);

        // Back presses and outside touches report ALERT_RESULT_CANCELED with no data.
        exitNegative();
    }

    // The protected [__callback__] interface methods

    protected final void exitNegative()
    {
        exitNegative(null);
    }

    protected final void exitNegative(final Bundle bundle)
    {
        mResultCode = ALERT_RESULT_CANCELED;
        mResultData = bundle;

        exit();
    }

    protected final void exitPositive()
    {
        exitPositive(null);
    }

    protected final void exitPositive(final Bundle bundle)
    {
        mResultCode = ALERT_RESULT_OK;
        mResultData = bundle;

        exit();
    }

    protected final void exitNeutral()
    {
        exitNeutral(null);
    }

    protected final void exitNeutral(final Bundle bundle)
    {
        mResultCode = ALERT_RESULT_NEUTRAL;
        mResultData = bundle;

        exit();
    }

    private void exit()
    {
        // Only reports the result and does not dismiss the dialog. The result is dropped when the
        // fragment is detached or the activity does not implement Callbacks.
        FragmentActivity activity = getActivity();
        // Do not proceed if activity not ready to accept such callback!
        if (activity == null) {
            return;
        }

        if (activity instanceof Callbacks) {
            // Defaults to 0 when withRequestId() was never called, so all such alerts report as
            // request 0.
            int requestId = super.getArguments().containsKey(BaseAlert.KEY_REQUEST_ID) ? super.getArguments().getInt(BaseAlert.KEY_REQUEST_ID) : DEFAULT_REQUEST_ID;

            ((Callbacks) getActivity()).onDialogResult(requestId, mResultCode, mResultData);
        }
    }

    // The abstract interface and interface methods

    /**
     * Called when a dialog button or view is clicked.
     *
     * @param which  The button that was clicked (e.g. {@link DialogInterface#BUTTON_POSITIVE}) or the position of the item clicked.
     * @param button The tag of this dialog
     */
    protected void onClick(int which, String button) {}

    protected void onShow() {}

    //

    @SuppressWarnings("SameParameterValue")
    protected static void whatTheDialog(String tag)
    {
    }

    protected static void whatTheButton(int which)
    {
    }
}

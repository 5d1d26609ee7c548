package com.galnevik.internal.baseui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;

import com.galnevik.internal.common.Objects;
import com.galnevik.internal.common.Reflection;

import java.lang.ref.WeakReference;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Base for alert dialogs that report their result to the hosting activity through Callbacks, with
 * the activity telling dialogs apart by fragment tag. The instance is retained across
 * configuration changes.
 */
@Keep
@KeepPublicProtectedClassMembers
@SuppressWarnings({"WeakerAccess", "SameReturnValue"})
public class BaseAlert2
        extends AppCompatDialogFragment {

    // These result codes are this class's own and differ from Activity.RESULT_OK (-1) and
    // RESULT_CANCELED (0), so the two sets must not be mixed.
    public static final int ALERT_RESULT_OK = 1;
    public static final int ALERT_RESULT_NEUTRAL = 0;
    public static final int ALERT_RESULT_CANCELED = -1;
    private static final String TAG = "BaseAlert2";
    private final DialogListener mDialogListener = new DialogListener(this);
    @Nullable
    private Bundle mArguments = null;

    /**
     * Default constructor
     */
    public BaseAlert2() {
        // An empty bundle is installed up front so that setArguments can always merge into it with
        // putAll. It goes through super because the override here is final and merges.
        if (getArguments() == null) {
            //noinspection ConstantConditions
            super.setArguments(new Bundle());
        }
        setRetainInstance(true);
    }

    /**
     * Merges the given arguments into the current arguments.
     * Can be called before the fragment was actually created;
     * otherwise the change is applied immediately.
     *
     * @param arguments Arguments to set
     */
    @Override
    public final void setArguments(@NonNull final Bundle arguments) {
        //noinspection ConstantConditions
        getArguments().putAll(arguments);
        // Before creation only the merge happens; onCreate later runs onArgumentsChanged and
        // applies the merged set.
        if (!Reflection.isFragmentCreated(this)) {
            return;
        }
        onArgumentsChanged();
    }

    @NonNull
    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Without a context no AlertDialog.Builder can be made, so a plain Dialog from the
        // superclass is returned instead.
        final Context context = getContext();
        if (context == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        return onCreateDialog(
                new AlertDialog.Builder(
                        context,
                        getThemeResId()
                ), mDialogListener).create();
    }

    @StyleRes
    protected int getThemeResId() {
        // Zero lets AlertDialog.Builder take the alert dialog theme from the context.
        return 0;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        // The subclass hook runs before the arguments are applied, so invalidateContext can rely
        // on whatever onCreate() set up.
        super.onCreate(savedInstanceState);
        onCreate();
        onArgumentsChanged();
    }

    /**
     * Invoked once when the fragment is created, before
     * the arguments are applied.
     */
    protected void onCreate() {
        // nothing to do here
    }

    private void onArgumentsChanged() {
        final Bundle arguments = getArguments();
        // Skips the callbacks when the stored bundle is equal to the current one by
        // Objects.equals.
        if (Objects.equals(mArguments, arguments)) {
            return;
        }
        mArguments = arguments == null ? null : new Bundle(arguments);
        invalidateContext();
        // Without a dialog only the context is refreshed; setupDialog calls invalidateDialog once
        // the dialog exists.
        if (getDialog() != null) {
            invalidateDialog();
        }
    }

    /**
     * Invoked when the arguments have changed.
     * The actual arguments can be retrieved
     * via {@link #getArguments()}
     */
    protected void invalidateContext() {
        // nothing to do here
    }

    /**
     * Invoked when the Dialog is set up and when the arguments
     * have changed while the Dialog exists.
     */
    protected void invalidateDialog() {
        // nothing to do here
    }

    /**
     * Create the dialog. All purpose dialog must be set here
     * if any.
     *
     * @param builder An instance of {@link AlertDialog.Builder}
     *                already created for adding params.
     * @return The builder with params applied
     */
    @NonNull
    protected AlertDialog.Builder onCreateDialog(
            @NonNull final AlertDialog.Builder builder,
            @NonNull final DialogListener dialogListener
    ) {
        // nothing to do here
        return builder;
    }

    /**
     * Invoked the first time the Dialog is shown.
     */
    protected void onShow() {
        // nothing to do here
    }


    @Override
    public void setupDialog(final Dialog dialog, final int style) {
        super.setupDialog(dialog, style);
        // The show listener removes itself on first show, so onShow() runs once per dialog.
        dialog.setOnShowListener(mDialogListener);
        invalidateDialog();
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message stops the dialog from posting its dismissal while the view
        // is torn down. This matters because the fragment is retained across recreation.
        if (getDialog() != null) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    protected final void onClick(final int which, final String tag) {
        // Button clicks turn into results whatever tag the fragment was shown with; the tag is
        // passed on to the activity.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                exitPositive();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                exitNegative();
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                exitNeutral();
                break;
            default:
                break;
        }
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel (back press or touch outside) is reported like the negative button, so an
        // override of exitNegative() covers both.
        exitNegative();
    }

    protected void exitNegative() {
        exitNegative(null);
    }

    protected final void exitNegative(@Nullable final Bundle resultData) {
        exit(ALERT_RESULT_CANCELED, resultData);
    }

    protected final void exitPositive() {
        exitPositive(null);
    }

    protected final void exitPositive(@Nullable final Bundle resultData) {
        exit(ALERT_RESULT_OK, resultData);
    }

    protected void exitNeutral() {
        exitNeutral(null);
    }

    protected final void exitNeutral(Bundle resultData) {
        exit(ALERT_RESULT_NEUTRAL, resultData);
    }

    private void exit(final int result, @Nullable final Bundle data) {
        final FragmentActivity activity = getActivity();
        // A detached fragment reports nothing. The result goes only to an activity implementing
        // Callbacks and is otherwise dropped.
        if (activity == null) {
            return;
        }
        if (activity instanceof BaseAlert2.Callbacks) {
            ((Callbacks) getActivity()).onDialogResult(
                    getTag(),
                    result,
                    data
            );
        }
    }


    // Holds the fragment weakly so the dialog's listeners do not keep a destroyed fragment alive;
    // every entry point returns quietly once it is gone.
    @Keep
    @KeepPublicProtectedClassMembers
    protected static class DialogListener
            implements DialogInterface.OnShowListener,
            DialogInterface.OnClickListener, View.OnClickListener {

        private final WeakReference<BaseAlert2> mBaseDialogFragment;

        DialogListener(final BaseAlert2 parent) {
            super();
            mBaseDialogFragment = new WeakReference<>(parent);
        }

        @Override
        public final void onClick(final DialogInterface dialog, final int which) {
            final BaseAlert2 dialogFragment = mBaseDialogFragment.get();
            if (dialogFragment == null) {
                return;
            }
            dialogFragment.onClick(which, dialogFragment.getTag());
        }

        @Override
        public final void onClick(final View ignored) {
            final BaseAlert2 dialogFragment = mBaseDialogFragment.get();
            if (dialogFragment == null) {
                return;
            }
            // A plain view click, such as a button in a custom layout, counts as the positive
            // button.
            dialogFragment.onClick(DialogInterface.BUTTON_POSITIVE, dialogFragment.getTag());
        }

        @Override
        public final void onShow(final DialogInterface ignored) {
            final BaseAlert2 dialogFragment = mBaseDialogFragment.get();
            if (dialogFragment == null) {
                return;
            }
            final Dialog dialog = dialogFragment.getDialog();
            if (dialog != null) {
                // Unregistering here is what makes onShow() a first-show-only callback.
                dialog.setOnShowListener(null);
            }
            dialogFragment.onShow();
        }
    }

    /**
     * Callbacks interface that the parent activity can implement
     */
    @Keep
    @KeepPublicProtectedClassMembers
    public interface Callbacks {

        /**
         * which is one of the ALERT_RESULT_* values; resultData may be null.
         */
        void onDialogResult(String tag, int which, Bundle resultData);
    }
}

package com.galnevik.internal.baseui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Runs registered sequences of actions, one action after another, and keeps their progress
 * in a parcelable state so that activity, dialog, loader and permission results can resume them.
 */
@Keep
@KeepPublicProtectedClassMembers
public final class AsyncScheduler
{
    /**
     * Every exception is logged through logException with LOG_DEBUG, so nothing is logged while
     * this is false.
     */
    private static final String TAG = AsyncScheduler.class.getSimpleName();
    private static final boolean LOG_DEBUG = false;
    private static final Locale LOG_LOCALE = Locale.ENGLISH;

    public static final String BUNDLE_ARGUMENTS = "arguments";

    public static final String BUNDLE_ON_ACTIVITY_RESULT = "on_activity_result";
    public static final String BUNDLE_RESULT_CODE = "result_code";
    public static final String BUNDLE_RESULT_DATA = "result_data";

    public static final String BUNDLE_ON_PERMISSIONS_RESULT = "on_permissions_result";
    public static final String BUNDLE_RESULT_PERMISSIONS = "result_permissions";
    public static final String BUNDLE_RESULT_GRANT = "result_grant";

    public static final String BUNDLE_ON_DIALOG_RESULT = "on_dialog_result";
    public static final String BUNDLE_ON_LOADER_RESULT = "on_loader_result";

    /**
     * The key used to store the sequences which are currently running ({@link SavedState}) in the saved instance state.
     */
    private static final String STATE_SEQUENCE = "sequence";

    private final Callbacks mCallbacks;
    private final HashMap<Integer, int[]> mSequenceMap;

    /**
     * Multiple sequence witch are currently running. We keep instance in memory with help of this field.
     */
    private SavedState mSavedState = new SavedState();

    /**
     * Callbacks are called on the thread that calls run() or one of the result methods.
     */
    @Keep
    @KeepPublicProtectedClassMembers
    public static interface Callbacks
    {
        /**
         * Handles a single action of a running sequence.
         *
         * @param requestId The requestId
         * @param actionId  The actionId
         * @param state     The state
         * @return true when the action is done and the sequence can go on with the next action
         * @throws AsyncSchedulerException to fail the whole sequence
         */
        boolean handleAction(int requestId, int actionId, Bundle state) throws AsyncSchedulerException;

        /**
         * Called after the last action returned true. The state is the bundle the actions shared,
         * holding BUNDLE_ARGUMENTS and whatever the actions put there.
         */
        void onSequenceCompleted(int requestId, Bundle state);

        /**
         * Called after the sequence has been dropped. The actionId and state are the ones the
         * thrown exception carried.
         */
        void onSequenceFailed(int requestId, int actionId, Bundle state);
    }

    @Keep
    @KeepPublicProtectedClassMembers
    public static final class Builder
    {
        private final HashMap<Integer, int[]> mSequenceMap = new HashMap<>();
        private final Callbacks mCallbacks;

        private Builder(final Callbacks callbacks)
        {
            if (callbacks == null) {
                throw new IllegalArgumentException("Callbacks can not be a null!");
            }

            mCallbacks = callbacks;
        }

        /**
         * Registers the actions run for requestId, in this order. A second call with the same
         * requestId replaces the first. An empty sequence is accepted, but running it calls
         * neither callback. An action id of -1 ends a pass over the queue as if the queue were
         * empty.
         */
        public Builder withSequence(final int requestId, final int... sequence)
        {
            if (sequence == null) {
                throw new IllegalArgumentException("Sequence can not be empty!");
            }

            mSequenceMap.put(requestId, sequence);
            return this;
        }

        final Callbacks getCallbacks()
        {
            return mCallbacks;
        }

        final HashMap<Integer, int[]> getSequenceMap()
        {
            return mSequenceMap;
        }

        public final AsyncScheduler build()
        {
            return new AsyncScheduler(this);
        }
    }

    @Keep
    @KeepPublicProtectedClassMembers
    public static final class AsyncSchedulerException extends Exception
    {
        private static final long serialVersionUID = -5152304992782037077L;

        private final int mActionId;
        private final Bundle mCurrentState;

        /**
         * The actionId and currentState are passed unchanged to onSequenceFailed.
         */
        public AsyncSchedulerException(final int actionId, final Bundle currentState)
        {
            mActionId = actionId;
            mCurrentState = currentState;
        }

        AsyncSchedulerException(final String message, final int actionId, final Bundle currentState)
        {
            super(message);
            mActionId = actionId;
            mCurrentState = currentState;
        }

        AsyncSchedulerException(final Throwable cause, final int actionId, final Bundle currentState)
        {
            super(cause);
            mActionId = actionId;
            mCurrentState = currentState;
        }

        AsyncSchedulerException(final String message, final Throwable cause, final int actionId, final Bundle currentState)
        {
            super(message, cause);
            mActionId = actionId;
            mCurrentState = currentState;
        }

        private int getActionId()
        {
            return mActionId;
        }

        private Bundle getCurrentState()
        {
            return mCurrentState;
        }
    }

    public static Builder create(final Callbacks callbacks)
    {
        return new Builder(callbacks);
    }

    private AsyncScheduler(final Builder builder)
    {
        if (builder == null) {
            throw new IllegalArgumentException("Builder can not be a null!");
        }

        mCallbacks = builder.getCallbacks();
        // The map is the builder's own, not a copy, so sequences added to that builder after
        // build() can still be run.
        mSequenceMap = builder.getSequenceMap();
    }

    /**
     * Will recreate {@link AsyncScheduler#mSavedState} from the bundle.
     *
     * @param savedState The fragment's saved state
     */
    public final void onRestoreInstanceState(Bundle savedState)
    {
        // A bundle without the key leaves the current saved state in place.
        if (savedState.containsKey(STATE_SEQUENCE)) {
            mSavedState = savedState.getParcelable(STATE_SEQUENCE);
        }
    }

    /**
     * Will put the {@link AsyncScheduler#mSavedState} to the bundle.
     *
     * @param savedState The fragment's saved state
     */
    public final void onSaveInstanceState(final Bundle savedState)
    {
        savedState.putParcelable(STATE_SEQUENCE, mSavedState);
    }

    /**
     * Called after each pass over the sequence of the given {@param requestId}; currently does nothing.
     */
    private final void recycleSavedState(final int requestId)
    {
    }

    // Activity result part (Fragment.onActivityResult)

    /**
     * Pass a result to sequence resolver.
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     */
    public final void onActivityResult(final int requestCode, final int resultCode, Intent data)
    {
        // Guards against a restored bundle that held a null state.
        if (mSavedState == null) {
            return;
        }

        try {
            // A result for a requestCode with no running sequence is dropped. handleSequence then
            // finds no action and returns null, so neither callback fires.
            mSavedState.putResults(requestCode, resultCode, data);

            // Resolving sequence with null args, we already put main argument above
            final Bundle result = handleSequence(requestCode, null);

            if (result != null) {
                //notify callback about the whole sequence completed
                mCallbacks.onSequenceCompleted(requestCode, result);
            }
        } catch (AsyncSchedulerException e) {
            logException(TAG, LOG_DEBUG, e);

            // The sequence is dropped before the failure callback runs, so that callback can call
            // run() with the same requestId to start over.
            mSavedState.destroySequence(requestCode);
            mCallbacks.onSequenceFailed(requestCode, e.getActionId(), e.getCurrentState());
        } finally {
            recycleSavedState(requestCode);
        }
    }

    // Dialog result part

    public final void onDialogResult(final int requestCode, final int resultCode, Bundle data)
    {
        if (mSavedState == null) {
            return;
        }

        try {
            // A second dialog result that arrives before the waiting action takes it replaces the
            // first.
            mSavedState.putResults(requestCode, resultCode, data);

            // Resolving sequence with null args, we already put main argument above
            final Bundle result = handleSequence(requestCode, null);

            if (result != null) {
                //notify callback about the whole sequence completed
                mCallbacks.onSequenceCompleted(requestCode, result);
            }
        } catch (AsyncSchedulerException e) {
            logException(TAG, LOG_DEBUG, e);

            mSavedState.destroySequence(requestCode);
            mCallbacks.onSequenceFailed(requestCode, e.getActionId(), e.getCurrentState());
        } finally {
            recycleSavedState(requestCode);
        }
    }

    // Loader part

    public final void onLoaderResult(final int requestCode, Bundle data)
    {
        if (mSavedState == null) {
            return;
        }

        try {
            // Stored under BUNDLE_ON_LOADER_RESULT with no result code.
            mSavedState.putResults(requestCode, data);

            // Resolving sequence with null args, we already put main argument above
            final Bundle result = handleSequence(requestCode, null);

            if (result != null) {
                //notify callback about the whole sequence completed
                mCallbacks.onSequenceCompleted(requestCode, result);
            }
        } catch (AsyncSchedulerException e) {
            logException(TAG, LOG_DEBUG, e);

            mSavedState.destroySequence(requestCode);
            mCallbacks.onSequenceFailed(requestCode, e.getActionId(), e.getCurrentState());
        } finally {
            recycleSavedState(requestCode);
        }
    }

    // Permissions result part (Android M+)

    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        if (mSavedState == null) {
            return;
        }

        try {
            // The permissions and grantResults arrays are stored side by side, in the order they
            // were passed.
            mSavedState.putResults(requestCode, permissions, grantResults);

            // Resolving sequence with null args, we already put main argument above
            final Bundle result = handleSequence(requestCode, null);

            if (result != null) {
                //notify callback about the whole sequence completed
                mCallbacks.onSequenceCompleted(requestCode, result);
            }
        } catch (AsyncSchedulerException e) {
            logException(TAG, LOG_DEBUG, e);

            mSavedState.destroySequence(requestCode);
            mCallbacks.onSequenceFailed(requestCode, e.getActionId(), e.getCurrentState());
        } finally {
            recycleSavedState(requestCode);
        }
    }

    // Sequence part

    public final void run(final int requestId)
    {
        run(requestId, null);
    }

    public final void run(final int requestId, Bundle data)
    {
        // Get required by the "requestId" sequence from our map
        final int[] sequence = mSequenceMap.get(requestId);

        // Only requestIds registered through the Builder can be run.
        if (sequence == null) {
            throw new IllegalArgumentException();
        }

        // Copy it!
        final int[] seq = new int[sequence.length];
        // shiftQueue writes into the array it is given. The run gets its own array so the
        // registered sequence stays intact for later runs.
        System.arraycopy(sequence, 0, seq, 0, sequence.length);

        // Check for sequence already started
        if (mSavedState.isSequenceRunning(requestId)) {
            // Do not make any thing!
            // Activity, Loader and Dialogs callbacks probably not yet done
            return;
        }

        // While a sequence waits for a result, another run() for it is ignored, including its
        // data. The waiting action resumes only through one of the result methods.
        try {
            // A fresh sequence starts with an empty state bundle, so the arguments below are
            // always stored on a first run.
            mSavedState.createSequence(requestId, seq);

            // Resolving sequence with given args
            final Bundle result = handleSequence(requestId, data);

            if (result != null) {
                //notify callback about the whole sequence completed
                mCallbacks.onSequenceCompleted(requestId, result);
            }
        } catch (AsyncSchedulerException e) {
            logException(TAG, LOG_DEBUG, e);

            mSavedState.destroySequence(requestId);
            mCallbacks.onSequenceFailed(requestId, e.getActionId(), e.getCurrentState());
        } finally {
            recycleSavedState(requestId);
        }
    }

    /**
     * Calls actions from the head of the queue until one returns false or the queue runs out.
     * Returns the state once every action has returned true, and null while an action still waits.
     * Example: with queue [3, 5, 7], if 5 returns false, 3 is removed, [5, 7] is kept and null is
     * returned. The next result call starts with 5.
     */
    private final Bundle handleSequence(final int requestId, Bundle args) throws AsyncSchedulerException
    {
        Bundle state = mSavedState.getState(requestId);

        // Test for arguments inside sequence.
        if (state != null && !state.containsKey(AsyncScheduler.BUNDLE_ARGUMENTS) && args != null) {
            // Put arguments to sequence on first start only!
            state.putBundle(AsyncScheduler.BUNDLE_ARGUMENTS, args);
        }

        // For an empty queue the loop never runs and this stays false, so a sequence without
        // actions never reports completion.
        boolean handled = false;
        boolean isFirst = true;

        // Promote actions till one of them is not handled
        int actionId;
        while ((actionId = mSavedState.getAction(requestId)) != SavedState.NO_ACTION) {
            handled = mCallbacks.handleAction(requestId, actionId, state);

            //when promote each new action will give it's result
            // we need clear activity result just a single time
            if (isFirst) {
                // Results are removed after the first action of a pass, even when it returned
                // false. Only that action ever sees a given result, and a later pass has to wait
                // for a new one.
                if (state != null) {
                    state.remove(AsyncScheduler.BUNDLE_ON_ACTIVITY_RESULT);
                    state.remove(AsyncScheduler.BUNDLE_ON_DIALOG_RESULT);
                    state.remove(AsyncScheduler.BUNDLE_ON_LOADER_RESULT);
                    state.remove(AsyncScheduler.BUNDLE_ON_PERMISSIONS_RESULT);
                }

                isFirst = false;
            }

            // The unhandled action stays at the head of the queue and is called again on the next
            // result.
            if (!handled) {
                break;
            }

            mSavedState.shiftQueue(requestId);
        }

        //if state marked as handled, then its completed and we notify about it
        // return last state when if properly handled
        return handled ? state : null;
    }

    /**
     * Holds one bundle per running requestId, with its action queue and the state passed to each
     * action. It is the parcelable written by onSaveInstanceState, so a waiting sequence can be
     * picked up again after onRestoreInstanceState.
     */
    @Keep
    @KeepPublicProtectedClassMembers
    public static final class SavedState extends BundleMap
    {
        /**
         * Returned when a sequence has no action left; also written to the head of a queue that was shifted.
         */
        private static final int NO_ACTION = -1;

        private static final String BUNDLE_QUEUE = "queue";
        private static final String BUNDLE_STATE = "state";

        public static final Creator CREATOR = new Creator();

        @Keep
        @KeepPublicProtectedClassMembers
        public static final class Creator implements Parcelable.Creator<SavedState>
        {
            public final SavedState createFromParcel(Parcel in) {return new SavedState(in);}
            public final SavedState[] newArray(int size) {return new SavedState[size];}
        }

        private SavedState() {}

        private SavedState(Parcel in)
        {
            super(in);
        }

        /**
         * Find the saved state of sequence and return it.
         *
         * @param requestId The requestId for sequence search
         * @return returns the saved state of sequence or null
         */
        private final Bundle getState(int requestId)
        {
            Bundle resolved = get(requestId);
            if (resolved == null) {
                return null;
            }

            return resolved.getBundle(AsyncScheduler.SavedState.BUNDLE_STATE);
        }

        private final void createSequence(int requestId, int... sequence)
        {
            Bundle resolver = new Bundle();
            resolver.putBundle(AsyncScheduler.SavedState.BUNDLE_STATE, new Bundle());
            resolver.putIntArray(AsyncScheduler.SavedState.BUNDLE_QUEUE, sequence);

            put(requestId, resolver);
        }

        private final void destroySequence(int requestId)
        {
            Bundle resolver = get(requestId);
            if (resolver != null) {
                resolver.clear();
            }

            remove(requestId);
        }

        /**
         * Checks whether a saved state exists for the sequence.
         *
         * @param requestId The requestId for check whether it is running right now.
         */
        private final boolean isSequenceRunning(int requestId)
        {
            return get(requestId) != null;
        }

        private final int getAction(int requestId)
        {
            Bundle resolver = get(requestId);
            if (resolver == null) {
                return AsyncScheduler.SavedState.NO_ACTION;
            }

            // Get the queue
            int[] queue = resolver.getIntArray(AsyncScheduler.SavedState.BUNDLE_QUEUE);
            boolean isEmpty = queue == null || queue.length == 0;

            // Dropping the finished sequence removes only the entry. The state bundle itself keeps
            // its contents, and handleSequence still returns it as the completed result.
            if (isEmpty) {
                // No actions left, drop the sequence and its state
                resolver.clear();
                destroySequence(requestId);
            }

            // The head is only read here. shiftQueue removes it once the action returned true.
            return isEmpty ? AsyncScheduler.SavedState.NO_ACTION : queue[0];
        }

        private final void shiftQueue(int requestId)
        {
            Bundle resolver = get(requestId);
            if (resolver == null) {
                return;
            }

            int[] current = resolver.getIntArray(AsyncScheduler.SavedState.BUNDLE_QUEUE);
            if (current == null || current.length == 0) {
                return;
            }

            // Example: [3, 5, 7] becomes [5, 7]. [7] becomes an empty queue, which the next
            // getAction treats as finished.
            int[] queue = new int[current.length - 1];

            if (queue.length != 0) {
                // Skip zero pos
                System.arraycopy(current, 1, queue, 0, queue.length);
            }

            // Marks the head of the old array as consumed. From here on the queue is the shorter
            // new array.
            current[0] = NO_ACTION;
            resolver.putIntArray(AsyncScheduler.SavedState.BUNDLE_QUEUE, queue);
        }

        /**
         * Each of these overloads does nothing when requestCode has no running sequence, and each
         * writes its own key in the state.
         */
        private final void putResults(int requestCode, int resultCode, Intent data)
        {
            Bundle resolver = get(requestCode);
            if (resolver == null) {
                return;
            }

            Bundle state = resolver.getBundle(AsyncScheduler.SavedState.BUNDLE_STATE);
            if (state != null) {
                Bundle result = new Bundle();
                result.putInt(AsyncScheduler.BUNDLE_RESULT_CODE, resultCode);
                result.putParcelable(AsyncScheduler.BUNDLE_RESULT_DATA, data);
                state.putBundle(AsyncScheduler.BUNDLE_ON_ACTIVITY_RESULT, result);
            }
        }

        private final void putResults(int requestCode, int resultCode, Bundle data)
        {
            Bundle resolver = get(requestCode);
            if (resolver == null) {
                return;
            }

            Bundle state = resolver.getBundle(AsyncScheduler.SavedState.BUNDLE_STATE);
            if (state != null) {
                Bundle result = new Bundle();
                result.putInt(AsyncScheduler.BUNDLE_RESULT_CODE, resultCode);
                result.putBundle(AsyncScheduler.BUNDLE_RESULT_DATA, data);
                state.putBundle(AsyncScheduler.BUNDLE_ON_DIALOG_RESULT, result);
            }
        }

        private final void putResults(int requestCode, Bundle data)
        {
            Bundle resolver = get(requestCode);
            if (resolver == null) {
                return;
            }

            Bundle state = resolver.getBundle(AsyncScheduler.SavedState.BUNDLE_STATE);
            if (state != null) {
                Bundle result = new Bundle();
                result.putBundle(AsyncScheduler.BUNDLE_RESULT_DATA, data);
                state.putBundle(AsyncScheduler.BUNDLE_ON_LOADER_RESULT, result);
            }
        }

        private final void putResults(int requestCode, String[] permissions, int[] grantResults)
        {
            Bundle resolver = get(requestCode);
            if (resolver == null) {
                return;
            }

            Bundle state = resolver.getBundle(AsyncScheduler.SavedState.BUNDLE_STATE);
            if (state != null) {
                Bundle result = new Bundle();
                result.putStringArray(AsyncScheduler.BUNDLE_RESULT_PERMISSIONS, permissions);
                result.putIntArray(AsyncScheduler.BUNDLE_RESULT_GRANT, grantResults);
                state.putBundle(AsyncScheduler.BUNDLE_ON_PERMISSIONS_RESULT, result);
            }
        }
    }

    /**
     * Writes a warning only when isLocal is true. It logs the message, or the exception with its
     * stack trace when the message is empty.
     */
    private static void logException(final String tag, final boolean isLocal, final Exception exception)
    {
        if (isLocal && exception != null) {
            final String localizedMessage = exception.getMessage();
            if (TextUtils.isEmpty(localizedMessage)) {
                Log.w(tag, exception);
            } else {
                Log.w(tag, localizedMessage);
            }
        }
    }
}

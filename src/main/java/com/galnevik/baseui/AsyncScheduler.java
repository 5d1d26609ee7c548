/*
 * Runs registered sequences of integer action ids one step at a time. It pauses on any action that
 * cannot finish yet and resumes it when an activity, dialog, loader or permissions result arrives.
 * A Builder maps sequence ids to action arrays. run copies one array into a per-sequence queue
 * kept in SavedState, together with a state Bundle that all actions of that sequence share. Each
 * result entry point stores its result in that state under its own key and calls handleSequence,
 * which hands actions to Callbacks.handleAction until one returns false or the queue empties. An
 * empty queue after a handled action yields onSequenceCompleted, and an AsyncSchedulerException
 * destroys the sequence and yields onSequenceFailed.
 */
package com.galnevik.baseui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Locale;

public final class AsyncScheduler {
    /**
     * Key of the run bundle inside a sequence's state; it is written once per sequence.
     */
    public static final String BUNDLE_ARGUMENTS = "arguments";
    /**
     * Each of these four keys holds one kind of pending result; handleSequence removes all four
     * after the first action it runs.
     */
    public static final String BUNDLE_ON_ACTIVITY_RESULT = "on_activity_result";
    public static final String BUNDLE_ON_DIALOG_RESULT = "on_dialog_result";
    public static final String BUNDLE_ON_LOADER_RESULT = "on_loader_result";
    public static final String BUNDLE_ON_PERMISSIONS_RESULT = "on_permissions_result";
    /**
     * Keys inside a result bundle: activity and dialog results carry code and data, loader results
     * carry data only, and permission results carry permissions and grants.
     */
    public static final String BUNDLE_RESULT_CODE = "result_code";
    public static final String BUNDLE_RESULT_DATA = "result_data";
    public static final String BUNDLE_RESULT_GRANT = "result_grant";
    public static final String BUNDLE_RESULT_PERMISSIONS = "result_permissions";
    private static final boolean LOG_DEBUG = false;
    private static final String STATE_SEQUENCE = "sequence";
    private static final String TAG = "AsyncScheduler";
    private final Callbacks mCallbacks;
    /**
     * Starts empty and may be replaced by onRestoreInstanceState; the result entry points return
     * early when it is null.
     */
    private SavedState mSavedState = new SavedState();
    /**
     * Sequence id to registered action array, shared with the Builder; run copies an array before
     * queueing it.
     */
    private final HashMap<Integer, int[]> mSequenceMap;
    private static final Locale LOG_LOCALE = Locale.ENGLISH;

    public interface Callbacks {
        /**
         * Return true when the action is done so the queue advances, or false to pause until a
         * result arrives; throwing fails the whole sequence.
         */
        boolean handleAction(int sequenceId, int actionId, @Nullable Bundle bundle) throws AsyncSchedulerException;

        void onSequenceCompleted(int sequenceId, @Nullable Bundle bundle);

        void onSequenceFailed(int sequenceId, int actionId, @Nullable Bundle bundle);
    }

    private AsyncScheduler(@NonNull Builder builder) {
        if (builder == null) {
            throw new IllegalArgumentException("Builder can not be a null!");
        }
        this.mCallbacks = builder.getCallbacks();
        this.mSequenceMap = builder.getSequenceMap();
    }

    @NonNull
    public static Builder create(@NonNull Callbacks callbacks) {
        return new Builder(callbacks);
    }

    public final void onRestoreInstanceState(@Nullable Bundle bundle) {
        // State is replaced only when it was saved under STATE_SEQUENCE; otherwise the current
        // state is kept.
        if (bundle.containsKey(STATE_SEQUENCE)) {
            this.mSavedState = bundle.getParcelable(STATE_SEQUENCE);
        }
    }

    public final void onSaveInstanceState(@NonNull Bundle bundle) {
        bundle.putParcelable(STATE_SEQUENCE, this.mSavedState);
    }

    /**
     * Resumes a paused sequence: the result is stored, then the same head action runs again and
     * can read it. If no sequence with this id is running, putResults stores nothing and
     * handleSequence finds no action, so no callback fires.
     */
    public final void onActivityResult(int sequenceId, int resultCode, @Nullable Intent intent) {
        if (this.mSavedState == null) {
            return;
        }
        try {
            try {
                this.mSavedState.putResults(sequenceId, resultCode, intent);
                // Null because the arguments were already stored when the sequence started.
                Bundle completedState = handleSequence(sequenceId, null);
                if (completedState != null) {
                    this.mCallbacks.onSequenceCompleted(sequenceId, completedState);
                }
            } catch (AsyncSchedulerException e) {
                logException(TAG, false, e);
                // Destroyed before the host is told, so the host may start the same sequence again
                // from onSequenceFailed.
                this.mSavedState.destroySequence(sequenceId);
                this.mCallbacks.onSequenceFailed(sequenceId, e.getActionId(), e.getCurrentState());
            }
        } finally {
            recycleSavedState(sequenceId);
        }
    }

    /**
     * Same flow as onActivityResult, with the dialog's code and extras stored under
     * BUNDLE_ON_DIALOG_RESULT.
     */
    public final void onDialogResult(int sequenceId, int resultCode, @Nullable Bundle bundle) {
        if (this.mSavedState == null) {
            return;
        }
        try {
            try {
                this.mSavedState.putResults(sequenceId, resultCode, bundle);
                Bundle completedState = handleSequence(sequenceId, null);
                if (completedState != null) {
                    this.mCallbacks.onSequenceCompleted(sequenceId, completedState);
                }
            } catch (AsyncSchedulerException e) {
                logException(TAG, false, e);
                this.mSavedState.destroySequence(sequenceId);
                this.mCallbacks.onSequenceFailed(sequenceId, e.getActionId(), e.getCurrentState());
            }
        } finally {
            recycleSavedState(sequenceId);
        }
    }

    /**
     * Same flow, with the loader's data stored under BUNDLE_ON_LOADER_RESULT and no result code.
     */
    public final void onLoaderResult(int sequenceId, @Nullable Bundle bundle) {
        if (this.mSavedState == null) {
            return;
        }
        try {
            try {
                this.mSavedState.putResults(sequenceId, bundle);
                Bundle completedState = handleSequence(sequenceId, null);
                if (completedState != null) {
                    this.mCallbacks.onSequenceCompleted(sequenceId, completedState);
                }
            } catch (AsyncSchedulerException e) {
                logException(TAG, false, e);
                this.mSavedState.destroySequence(sequenceId);
                this.mCallbacks.onSequenceFailed(sequenceId, e.getActionId(), e.getCurrentState());
            }
        } finally {
            recycleSavedState(sequenceId);
        }
    }

    /**
     * Same flow, with the permission names and grant codes stored under
     * BUNDLE_ON_PERMISSIONS_RESULT.
     */
    public final void onRequestPermissionsResult(int sequenceId, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (this.mSavedState == null) {
            return;
        }
        try {
            try {
                this.mSavedState.putResults(sequenceId, permissions, grantResults);
                Bundle completedState = handleSequence(sequenceId, null);
                if (completedState != null) {
                    this.mCallbacks.onSequenceCompleted(sequenceId, completedState);
                }
            } catch (AsyncSchedulerException e) {
                logException(TAG, false, e);
                this.mSavedState.destroySequence(sequenceId);
                this.mCallbacks.onSequenceFailed(sequenceId, e.getActionId(), e.getCurrentState());
            }
        } finally {
            recycleSavedState(sequenceId);
        }
    }

    public final void run(int sequenceId) {
        run(sequenceId, null);
    }

    /**
     * An unknown id throws IllegalArgumentException; a sequence already running is left alone and
     * its new bundle ignored.
     */
    public final void run(int sequenceId, @Nullable Bundle bundle) {
        int[] sequence = this.mSequenceMap.get(sequenceId);
        if (sequence == null) {
            throw new IllegalArgumentException();
        }
        int[] queue = new int[sequence.length];
        // The copy matters: shiftQueue writes NO_ACTION into the first slot of the stored queue
        // array, which would otherwise change the registered sequence.
        System.arraycopy(sequence, 0, queue, 0, sequence.length);
        if (this.mSavedState.isSequenceRunning(sequenceId)) {
            return;
        }
        try {
            try {
                // Example: after withSequence(1, 5, 7), run(1, args) stores the queue {5, 7},
                // records args as BUNDLE_ARGUMENTS, and runs actions 5 and then 7 if both return
                // true.
                this.mSavedState.createSequence(sequenceId, queue);
                Bundle completedState = handleSequence(sequenceId, bundle);
                if (completedState != null) {
                    this.mCallbacks.onSequenceCompleted(sequenceId, completedState);
                }
            } catch (AsyncSchedulerException e) {
                logException(TAG, false, e);
                this.mSavedState.destroySequence(sequenceId);
                this.mCallbacks.onSequenceFailed(sequenceId, e.getActionId(), e.getCurrentState());
            }
        } finally {
            recycleSavedState(sequenceId);
        }
    }

    // Runs queued actions until one is still pending or the queue is exhausted;
    // returns the sequence state only if the last handled action completed.
    private Bundle handleSequence(int sequenceId, @Nullable Bundle bundle) throws AsyncSchedulerException {
        // Null when the sequence is not running; getAction then returns NO_ACTION at once and null
        // is returned.
        Bundle state = this.mSavedState.getState(sequenceId);
        // Arguments are stored only on the first call, because resumptions pass null and by then
        // the key exists.
        if (state != null && !state.containsKey(BUNDLE_ARGUMENTS) && bundle != null) {
            state.putBundle(BUNDLE_ARGUMENTS, bundle);
        }
        boolean firstAction = true;
        boolean handled = false;
        while (true) {
            int action = this.mSavedState.getAction(sequenceId);
            if (action != SavedState.NO_ACTION) {
                handled = this.mCallbacks.handleAction(sequenceId, action, state);
                // Results are removed after the first action whether or not it completed, so only
                // the action that was paused sees them and a later pause starts clean.
                if (firstAction) {
                    if (state != null) {
                        state.remove(BUNDLE_ON_ACTIVITY_RESULT);
                        state.remove(BUNDLE_ON_DIALOG_RESULT);
                        state.remove(BUNDLE_ON_LOADER_RESULT);
                        state.remove(BUNDLE_ON_PERMISSIONS_RESULT);
                    }
                    firstAction = false;
                }
                if (handled) {
                    // The handled action leaves the head, and the next pass reads the new head.
                    this.mSavedState.shiftQueue(sequenceId);
                    continue;
                }
            }
            break;
        }
        // Completion needs the last action handled and the queue emptied. After the final shift,
        // getAction finds an empty queue, destroys the sequence and returns NO_ACTION while
        // handled is still true. The state Bundle held here stays usable, as destroying clears
        // only the outer sequence bundle. A registered sequence with no actions leaves handled
        // false, so it ends with no callback.
        if (!handled) {
            return null;
        }
        return state;
    }

    private void recycleSavedState(int sequenceId) {
    }

    /**
     * Writes a warning only when enabled and given an exception, using its message when that is
     * non-empty and the exception itself otherwise.
     */
    private static void logException(String tag, boolean enabled, @Nullable Exception exception) {
        if (enabled && exception != null) {
            String message = exception.getMessage();
            if (TextUtils.isEmpty(message)) {
                Log.w(tag, exception);
            } else {
                Log.w(tag, message);
            }
        }
    }

    public static final class Builder {
        private final Callbacks mCallbacks;
        private final HashMap<Integer, int[]> mSequenceMap = new HashMap<>();

        private Builder(@NonNull Callbacks callbacks) {
            if (callbacks == null) {
                throw new IllegalArgumentException("Callbacks can not be a null!");
            }
            this.mCallbacks = callbacks;
        }

        @NonNull
        public final Builder withSequence(int sequenceId, @NonNull int... actions) {
            if (actions == null) {
                throw new IllegalArgumentException("Sequence can not be empty!");
            }
            this.mSequenceMap.put(sequenceId, actions);
            return this;
        }

        @NonNull
        final Callbacks getCallbacks() {
            return this.mCallbacks;
        }

        @NonNull
        final HashMap<Integer, int[]> getSequenceMap() {
            // Returns the live map, which the scheduler then keeps as its own.
            return this.mSequenceMap;
        }

        @NonNull
        public final AsyncScheduler build() {
            return new AsyncScheduler(this);
        }
    }

    /**
     * Holds one Bundle per running sequence, stored by sequence id through BundleMap. Each has a
     * BUNDLE_STATE bundle shared by its actions and a BUNDLE_QUEUE int array of the actions still
     * to run.
     */
    public static final class SavedState extends BundleMap {
        /**
         * Lets the state be read back from a saved instance Bundle after recreation.
         */
        public static final SavedState.Creator CREATOR = new Creator();
        private static final String BUNDLE_QUEUE = "queue";
        private static final String BUNDLE_STATE = "state";
        private static final int NO_ACTION = -1;

        public static final class Creator implements Parcelable.Creator<SavedState> {
            @Override // android.os.Parcelable.Creator
            @NonNull
            public final SavedState createFromParcel(@NonNull Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override // android.os.Parcelable.Creator
            @NonNull
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        }

        private SavedState() {
        }

        private SavedState(@NonNull Parcel parcel) {
            super(parcel);
        }

        @Nullable
        private Bundle getState(int sequenceId) {
            Bundle bundle = get(sequenceId);
            if (bundle == null) {
                return null;
            }
            return bundle.getBundle(BUNDLE_STATE);
        }

        /**
         * Starts a sequence with an empty state; any existing entry for the id is overwritten.
         */
        private void createSequence(int sequenceId, @NonNull int... queue) {
            Bundle bundle = new Bundle();
            bundle.putBundle(BUNDLE_STATE, new Bundle());
            bundle.putIntArray(BUNDLE_QUEUE, queue);
            put(sequenceId, bundle);
        }

        private void destroySequence(int sequenceId) {
            Bundle bundle = get(sequenceId);
            if (bundle != null) {
                bundle.clear();
            }
            remove(sequenceId);
        }

        /**
         * A sequence counts as running from createSequence until destroySequence, including while
         * it is paused waiting for a result.
         */
        private boolean isSequenceRunning(int sequenceId) {
            return get(sequenceId) != null;
        }

        // Returns the next queued action; an exhausted sequence is destroyed.
        private int getAction(int sequenceId) {
            Bundle bundle = get(sequenceId);
            int action = NO_ACTION;
            if (bundle == null) {
                return NO_ACTION;
            }
            int[] intArray = bundle.getIntArray(BUNDLE_QUEUE);
            // -1 is reserved for NO_ACTION. A queued -1 stops handleSequence like an empty queue
            // but leaves the sequence running.
            boolean empty = intArray == null || intArray.length == 0;
            if (empty) {
                bundle.clear();
                destroySequence(sequenceId);
            }
            if (!empty) {
                action = intArray[0];
            }
            return action;
        }

        /**
         * Example: {5, 7} becomes {7}, then {7} becomes an empty array, which the next getAction
         * treats as finished; arraycopy is skipped when the length is zero.
         */
        private void shiftQueue(int sequenceId) {
            Bundle bundle = get(sequenceId);
            if (bundle == null) {
                return;
            }
            int[] intArray = bundle.getIntArray(BUNDLE_QUEUE);
            if (intArray != null && intArray.length != 0) {
                int length = intArray.length - 1;
                int[] shifted = new int[length];
                if (length != 0) {
                    System.arraycopy(intArray, 1, shifted, 0, length);
                }
                intArray[0] = NO_ACTION;
                bundle.putIntArray(BUNDLE_QUEUE, shifted);
            }
        }

        /**
         * Overwrites any earlier activity result; nothing is stored for a sequence that is not
         * running.
         */
        private void putResults(int sequenceId, int resultCode, @Nullable Intent intent) {
            Bundle sequence = get(sequenceId);
            if (sequence == null) {
                return;
            }
            Bundle state = sequence.getBundle(BUNDLE_STATE);
            if (state != null) {
                Bundle results = new Bundle();
                results.putInt(AsyncScheduler.BUNDLE_RESULT_CODE, resultCode);
                results.putParcelable(AsyncScheduler.BUNDLE_RESULT_DATA, intent);
                state.putBundle(AsyncScheduler.BUNDLE_ON_ACTIVITY_RESULT, results);
            }
        }

        /**
         * Dialog counterpart of the method above; the extras go in as a nested Bundle rather than
         * a Parcelable Intent.
         */
        private void putResults(int sequenceId, int resultCode, @Nullable Bundle bundle) {
            Bundle sequence = get(sequenceId);
            if (sequence == null) {
                return;
            }
            Bundle state = sequence.getBundle(BUNDLE_STATE);
            if (state != null) {
                Bundle results = new Bundle();
                results.putInt(AsyncScheduler.BUNDLE_RESULT_CODE, resultCode);
                results.putBundle(AsyncScheduler.BUNDLE_RESULT_DATA, bundle);
                state.putBundle(AsyncScheduler.BUNDLE_ON_DIALOG_RESULT, results);
            }
        }

        /**
         * Loader results carry only data, no result code.
         */
        private void putResults(int sequenceId, @Nullable Bundle bundle) {
            Bundle sequence = get(sequenceId);
            if (sequence == null) {
                return;
            }
            Bundle state = sequence.getBundle(BUNDLE_STATE);
            if (state != null) {
                Bundle results = new Bundle();
                results.putBundle(AsyncScheduler.BUNDLE_RESULT_DATA, bundle);
                state.putBundle(AsyncScheduler.BUNDLE_ON_LOADER_RESULT, results);
            }
        }

        /**
         * Stores the permission names and their grant codes side by side under separate keys.
         */
        private void putResults(int sequenceId, @NonNull String[] permissions, @NonNull int[] grantResults) {
            Bundle sequence = get(sequenceId);
            if (sequence == null) {
                return;
            }
            Bundle state = sequence.getBundle(BUNDLE_STATE);
            if (state != null) {
                Bundle results = new Bundle();
                results.putStringArray(AsyncScheduler.BUNDLE_RESULT_PERMISSIONS, permissions);
                results.putIntArray(AsyncScheduler.BUNDLE_RESULT_GRANT, grantResults);
                state.putBundle(AsyncScheduler.BUNDLE_ON_PERMISSIONS_RESULT, results);
            }
        }
    }

    /**
     * Thrown from handleAction to abort a sequence; the scheduler passes the action id and state
     * given to the constructor on to onSequenceFailed.
     */
    public static final class AsyncSchedulerException extends Exception {
        private static final long serialVersionUID = -5152304992782037077L;
        private final int mActionId;
        private final Bundle mCurrentState;

        public AsyncSchedulerException(int actionId, @Nullable Bundle currentState) {
            this.mActionId = actionId;
            this.mCurrentState = currentState;
        }

        AsyncSchedulerException(@Nullable String message, int actionId, @Nullable Bundle currentState) {
            super(message);
            this.mActionId = actionId;
            this.mCurrentState = currentState;
        }

        AsyncSchedulerException(@Nullable Throwable cause, int actionId, @Nullable Bundle currentState) {
            super(cause);
            this.mActionId = actionId;
            this.mCurrentState = currentState;
        }

        AsyncSchedulerException(String message, @Nullable Throwable cause, int actionId, @Nullable Bundle currentState) {
            super(message, cause);
            this.mActionId = actionId;
            this.mCurrentState = currentState;
        }

        private int getActionId() {
            return this.mActionId;
        }

        @Nullable
        private Bundle getCurrentState() {
            return this.mCurrentState;
        }
    }
}

/*
 * Runs one BackgroundTask per distinct start intent, where two intents are the same task if
 * Intent.filterEquals holds. Running tasks sit in mCurrentTasks, keyed by wrapped intent, with the
 * task's binder as the value. onStartCommand creates the task through BackgroundExecutor, using
 * the type argument of the concrete subclass, and enters the foreground when the first task starts
 * if getNotification supplies one. When a task ends, the executor posts TASK_STOPPED to mHandler,
 * whose callback removes the entry, completes the wakeful intent and stops the service once no
 * tasks remain. onBind hands out the matching task's binder so BackgroundConnection can read its
 * state.
 */
package com.galnevik.internal.common.background;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.lang.ref.WeakReference;
import java.lang.reflect.ParameterizedType;
import java.util.concurrent.ConcurrentHashMap;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Multi-task service with optional {@link Notification} UI for asynchronous {@link BackgroundTask}
 * processing.
 *
 * @param <T> extended type of {@link BackgroundTask} that will be <br>
 *            created by {@link BackgroundExecutor} for submitting in pool
 */

@Keep
@KeepPublicProtectedClassMembers
public class BackgroundService<T extends BackgroundTask> extends Service {
    /**
     * Attached with a null owner, so queryLocalInterface yields null and BackgroundTask.getState
     * takes the transact path, which this plain Binder does not answer.
     */
    private static final Binder DEFAULT_BINDER = getDefaultBinder(); // DEFAULT IBinder TO SEND IN onBind() WHEN NO TASK MATCHES
    private static final int NO_TASKS = -1;
    private static final int NOTIFICATION_ID = 1; // DEFAULT ID OF NOTIFICATION FOR startForeground()
    private static final String TAG = "BackgroundService"; // DEFAULT TAG FOR LOGGING
    /**
     * One shared instance; each lookup rewraps it with the intent at hand before the map call.
     */
    private final IntentKey mIntentKey; // WRAPPER FOR Intent
    private final Handler mHandler; // HANDLER TO CATCH MESSAGES FROM TASKS
    private final Callback mCallback; // CALLBACK TO CATCH MESSAGES FROM TASKS
    /**
     * Concurrent map because it is read in onBind and written from start commands and handler
     * messages.
     */
    private final ConcurrentHashMap<IntentKey, IBinder> mCurrentTasks; // RUNNING TASKS: Intent AS KEY AND Binder AS VALUE
    private Notification mNotification;
    private BackgroundExecutor mBackgroundExecutor;

    /**
     * Map key whose equality ignores extras: intents match when action, data, type, class, package
     * and categories match.
     */
    private static final class IntentKey {
        private Intent mIntent;

        final IntentKey wrap(final Intent intent) {
            mIntent = intent;
            return this;
        }

        @Override
        public final boolean equals(final Object o) {
            if (mIntent == o) {
                return true;
            }
            if (mIntent == null) {
                return false;
            }
            if (!(o instanceof IntentKey)) {
                return false;
            }
            return mIntent.filterEquals(((IntentKey) o).mIntent);
        }

        @Override
        public final int hashCode() {
            // filterHashCode agrees with filterEquals, so equal keys hash alike; an unwrapped key
            // falls back to identity hashing.
            return mIntent != null ? mIntent.filterHashCode() : super.hashCode();
        }
    }

    private static final class Callback implements Handler.Callback {
        /**
         * A weak reference keeps pending messages from holding a destroyed service in memory.
         */
        private final WeakReference<BackgroundService> mService;

        Callback(final BackgroundService service) {
            mService = new WeakReference<>(service);
        }

        @Override
        @SuppressWarnings("ConstantConditions")
        public final boolean handleMessage(@NonNull final Message message) {
            final BackgroundService service = mService.get();
            if (service != null) {
                service.handleMessage(message);
            }
            // Returning true marks the message handled even when the service is gone, so the
            // Handler does no further handling.
            return true;
        }
    }

    private void handleMessage(@NonNull final Message message) {
        switch (message.what) {
            case BackgroundExecutor.TASK_STOPPED:
                // message.obj is the task's start intent, so it finds the entry added in
                // onStartCommand.
                mCurrentTasks.remove(mIntentKey.wrap((Intent) message.obj));
                // Releases the wake lock held for this intent when it came from a
                // WakefulBroadcastReceiver.
                WakefulBroadcastReceiver.completeWakefulIntent((Intent) message.obj);
                checkForStop();
                break;
        }
    }

    public BackgroundService() {
        mIntentKey = new IntentKey();
        mCallback = new Callback(this);
        // A Handler built without a Looper uses the constructing thread's looper.
        mHandler = new Handler(mCallback);
        mCurrentTasks = new ConcurrentHashMap<>();
        mNotification = null;
        mBackgroundExecutor = null;
    }

    @Override
    public final void onCreate() {
        // The executor exists only between onCreate and onDestroy; onStartCommand checks for null.
        mBackgroundExecutor = new BackgroundExecutor(mHandler);
        mNotification = getNotification();
    }

    @Override
    public final void onDestroy() {
        mBackgroundExecutor.close();
        mBackgroundExecutor = null;
        if (mNotification != null) {
            // true also removes the notification shown by startForeground.
            stopForeground(true); // if started as "foreground" before destroy it
        }
    }

    @Override
    public final int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null action is mapped to "" because a switch on a null String throws
        // NullPointerException.
        switch (intent.getAction() != null ? intent.getAction() : "") {
            default:
                // A start intent matching a running task is ignored, so repeated starts do not run
                // duplicates.
                if (mBackgroundExecutor == null || mCurrentTasks.containsKey(mIntentKey.wrap(intent))) {
                    break;
                }
                // Goes to the foreground only on the change from no tasks to one.
                if (mCurrentTasks.isEmpty() && mNotification != null) {
                    startForeground(NOTIFICATION_ID, mNotification);
                }
                final BackgroundTask task = mBackgroundExecutor.execute(getGenericType(), this, intent);
                if (task != null) {
                    // Tracked only when a task was actually created and queued.
                    mCurrentTasks.put(mIntentKey.wrap(intent), task.getBinder());
                }
        }
        // Not restarted with this intent if the process is killed.
        return Service.START_NOT_STICKY;
    }

    @SuppressWarnings("unchecked")
    private Class<T> getGenericType() {
        //noinspection ConstantConditions
        return (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    @Nullable
    @Override
    public final IBinder onBind(final Intent intent) {
        // Any intent that filterEquals the start intent gets that task's binder, even with other
        // extras.
        final IBinder binder = mCurrentTasks.get(mIntentKey.wrap(intent));
        return binder == null ? DEFAULT_BINDER : binder;
    }

    /**
     * Stops the service once the last task is removed; returns true while tasks remain.
     */
    private boolean checkForStop() {
        if (mCurrentTasks.isEmpty()) {
            stopSelf();
            return false;
        }
        return true;
    }

    @NonNull
    private static Binder getDefaultBinder() {
        final Binder binder = new Binder();
        binder.attachInterface(null, BackgroundTask.TaskState.DESCRIPTOR);
        return binder;
    }

    @SuppressWarnings("WeakerAccess")
    @Nullable
    protected Notification getNotification() {
        return null;
    }
}

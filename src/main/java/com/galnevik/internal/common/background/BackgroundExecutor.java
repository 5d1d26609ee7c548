/*
 * Runs BackgroundTask objects on a thread pool, building each one by reflection from a class plus
 * a Context and an Intent. Around every run, beforeExecute calls the task's onStarted and
 * afterExecute calls onStopped with any thrown exception. afterExecute then posts a TASK_STOPPED
 * message carrying the task's intent to the Handler given at construction, which is how
 * BackgroundService learns that a task is done. close() stops the pool through Utils.stopExecutor
 * and logs the result code.
 */
package com.galnevik.internal.common.background;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.galnevik.internal.common.Utils;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Executes {@link BackgroundTask} objects and reports the start and the end of their execution.
 */

@Keep
@KeepPublicProtectedClassMembers
public final class BackgroundExecutor extends ThreadPoolExecutor {
    /**
     * Passed with AWAIT_TERMINATION_TIMEUNIT to Utils.stopExecutor by close(), so the budget given
     * is zero seconds.
     */
    private static final long AWAIT_TERMINATION_TIMEOUT = 0L; // WAIT (n) units to complete all uncompleted tasks
    private static final TimeUnit AWAIT_TERMINATION_TIMEUNIT = TimeUnit.SECONDS; // WAIT (n) units to complete all uncompleted tasks
    private static final String TAG = "BackgroundExecutor"; // default tag for logging
    /**
     * Receives TASK_STOPPED messages and runs them on its own looper thread, not on the pool
     * thread that finished the task.
     */
    private final Handler mHandler;
    /**
     * Message code BackgroundService.handleMessage switches on.
     */
    static final int TASK_STOPPED = 0;

    public BackgroundExecutor(@NonNull final Handler handler) {
        // Idle threads above the core count are kept for 1 second. Because a LinkedBlockingQueue
        // with no capacity bound always accepts work, the pool adds threads only up to
        // CORE_POOL_SIZE and queues the rest.
        super(Utils.CORE_POOL_SIZE, Utils.MAX_POOL_SIZE, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        mHandler = handler;
    }

    final void close() {
        // Called from BackgroundService.onDestroy.
        final Utils.TerminateResult result = Utils.stopExecutor(this, AWAIT_TERMINATION_TIMEOUT, AWAIT_TERMINATION_TIMEUNIT);
        handleUncompleted(result.getTasks());
        // The guard skips building the log string unless verbose logging is enabled for TAG.
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Executor stopped with " + result.getCode());
        }
    }

    /**
     * Notify about beginning of task processing.
     */
    @Override
    protected final void beforeExecute(@NonNull final Thread thread, @NonNull final Runnable runnable) {
        super.beforeExecute(thread, runnable);
        // Other Runnables pass through the pool without start notification.
        if (!(runnable instanceof BackgroundTask)) {
            return;
        }
        ((BackgroundTask) runnable).onStarted();
    }

    /**
     * Send message about finishing of task processing.
     */
    @Override
    protected final void afterExecute(final Runnable runnable, final Throwable exception) {
        super.afterExecute(runnable, exception);
        if (!(runnable instanceof BackgroundTask)) {
            return; // guard for other types submitted in the same executor
        }
        final BackgroundTask task = (BackgroundTask) runnable;
        // Since tasks go in through execute(), an exception thrown out of run() arrives here as
        // exception; on normal completion it is null.
        task.onStopped(exception);
        // Sent after onStopped, so the final broadcast goes out before the service drops the task
        // from its running map.
        Message.obtain(mHandler, TASK_STOPPED, task.getIntent()).sendToTarget();
    }

    @SuppressWarnings("unused")
	private void handleUncompleted(@NonNull final List<Runnable> tasks) {
    }

    @SuppressWarnings({"WeakerAccess", "SameParameterValue"})
    public final BackgroundTask execute(@Nullable final Class<? extends BackgroundTask> clazz, @NonNull final Context context, @NonNull final Intent intent) {
    	// A null class yields null, which BackgroundService treats as nothing started.
    	if(clazz == null)
    		return null;
        try {
            // Needs a public (Context, Intent) constructor; getConstructor does not find
            // non-public ones, and an exception thrown inside the constructor arrives wrapped as
            // InvocationTargetException.
            final BackgroundTask task = clazz.getConstructor(Context.class, Intent.class).newInstance(context, intent);
            super.execute(task);
            return task;
        } catch (InstantiationException e) {
            Log.w(TAG, e);
        } catch (IllegalAccessException e) {
            Log.w(TAG, e);
        } catch (InvocationTargetException e) {
            Log.w(TAG, e);
        } catch (NoSuchMethodException e) {
            Log.w(TAG, e);
        }
        // Each reflective failure is logged at warning level, and nothing is queued.
        return null;
    }

	private BackgroundExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		mHandler = null;
	}

	private BackgroundExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
		mHandler = null;
	}

	private BackgroundExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
		mHandler = null;
	}

	private BackgroundExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
		mHandler = null;
	}
}

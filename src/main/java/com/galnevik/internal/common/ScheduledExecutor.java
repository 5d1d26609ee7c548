/*
 * Runs one task from a subclass on a single-thread scheduled pool for as long as the owner is
 * resumed. onResume asks the subclass for the runnable and its delays and schedules it, onPause
 * cancels it, and onDestroy shuts the pool down. The flags mResumed and mDestroyed enforce the
 * call order: resume and pause must alternate starting with resume, destroy is allowed only while
 * paused, and nothing is allowed after destroy. Each out-of-order call throws
 * IllegalStateException.
 */
package com.galnevik.internal.common;

import android.util.Log;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
abstract class ScheduledExecutor implements LifeCycleCallbacks {

    // region Constants
    private static final boolean LOG_DEBUG = true;
    private static final String LOG_TAG = ScheduledExecutor.class.getSimpleName();
    /**
     * When getInitDelay returns this value, the task runs once after getDelay milliseconds instead
     * of repeating.
     */
    protected static final long ONE_SHOT_MODE = -1;
    private static final String LOG_FORMAT_TERMINATION_TIMEOUT = "The timeout %s %s elapsed before termination";
    private static final int CORE_POOL_SIZE = 1;
    private static final long TERMINATION_TIMEOUT = 200;
    private static final Locale LOG_LOCALE = Locale.ENGLISH;
    private static final TimeUnit TERMINATION_TIMEUNIT = TimeUnit.MILLISECONDS;
    // endregion Constants

    // region Members
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(CORE_POOL_SIZE);
    private boolean mDestroyed = false;
    private boolean mResumed = false;
    private Runnable mRunnable = null;
    private ScheduledFuture<Void> mScheduledTask = null;
    // endregion Members

    // region Callbacks.

    @Override
    public void onResume() {
        checkDestroyState();
        checkPausedState();
        mResumed = true;

        // The runnable is requested again on every resume. If it is null, the executor stays
        // resumed with nothing scheduled, and the matching onPause only clears the flag.
        mRunnable = getRunnable();

        if (mRunnable == null) return;



        final long initDelay = getInitDelay();
        // Example: getInitDelay 1000 and getDelay 500 run the task first after 1 s and then 500 ms
        // after each run ends; getInitDelay -1 runs it once, after 500 ms.
        mScheduledTask = initDelay == ONE_SHOT_MODE ? (ScheduledFuture<Void>) scheduledThreadPoolExecutor.schedule(mRunnable, getDelay(), TimeUnit.MILLISECONDS) :
                (ScheduledFuture<Void>) scheduledThreadPoolExecutor.scheduleWithFixedDelay(mRunnable, initDelay, getDelay(), TimeUnit.MILLISECONDS);
    }

    @Override
    public void onPause() {
        checkDestroyState();
        checkResumedState();
        mResumed = false;

        if (mRunnable == null) return;

        // cancel(true) interrupts a run that is in progress and stops any further runs of the
        // task.
        mScheduledTask.cancel(true);
        mScheduledTask = null;
        scheduledThreadPoolExecutor.remove(mRunnable);
        mRunnable = null;
    }

    @Override
    public void onDestroy() {
        checkDestroyState();
        mDestroyed = true;
        checkPausedState();
        scheduledThreadPoolExecutor.shutdown();
        try {
            // Waits at most 200 ms for a running task to finish; if it has not finished by then, a
            // warning is logged and onDestroy returns anyway.
            if (!scheduledThreadPoolExecutor.awaitTermination(TERMINATION_TIMEOUT, TERMINATION_TIMEUNIT)) {
                Log.w(LOG_TAG, String.format(LOG_LOCALE, LOG_FORMAT_TERMINATION_TIMEOUT, TERMINATION_TIMEOUT, TERMINATION_TIMEUNIT));
            }
        } catch (InterruptedException e) {
            Log.w(LOG_TAG, e);
        }
    }
    // endregion Callbacks

    abstract Runnable getRunnable();

    abstract long getDelay();

    abstract long getInitDelay();

    private void checkDestroyState() {
        if (mDestroyed) {
            throw new IllegalStateException("Can't use any methods of this scheduler after call OnDestroy. Try to create and use new instance of this scheduler.");
        }
    }

    private void checkPausedState() {
        if (mResumed) {
            throw new IllegalStateException("Can't use onResume/onDestroy of this scheduler if you have already called onResume and not calls onPause. ");
        }
    }

    private void checkResumedState() {
        if (!mResumed) {
            throw new IllegalStateException("Can't use onPause of this scheduler if you haven't use onResume before. ");
        }
    }

}

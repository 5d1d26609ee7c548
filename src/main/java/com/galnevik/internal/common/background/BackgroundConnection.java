/*
 * Blocks the calling thread until a bound service hands over a binder, then reads a task state
 * Bundle through that binder and unbinds. The static getState binds with BIND_AUTO_CREATE and
 * waits on mMonitor, which onServiceConnected and onServiceDisconnected signal. It falls back to
 * Bundle.EMPTY when binding fails or the wait is interrupted. The wait loop has no overall limit,
 * so calling it on the thread that delivers the connection callbacks would never return.
 */
package com.galnevik.internal.common.background;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Simple ServiceConnection for {@link BackgroundService}.
 * Should be used in {@link AsyncTaskLoader#loadInBackground()} in blocking style.
 */

@Keep
@KeepPublicProtectedClassMembers
public final class BackgroundConnection implements ServiceConnection {
    private static final long WAIT_CONNECTION_MILLS = 200L; // BLOCK FOR (n) ms per wait until connection is established
    private final Object mMonitor = new Object();
    /**
     * Null until connected, and set back to null on disconnect and after one read, so each
     * connection object serves a single read.
     */
    private volatile IBinder mBinder = null;

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder binder) {
        synchronized (mMonitor) {
            mBinder = binder;
            // Wakes the thread parked in getState() so it sees the new binder at once instead of
            // after the timed wait.
            mMonitor.notifyAll();
        }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        synchronized (mMonitor) {
            // Clearing the binder keeps a waiting reader looping rather than reading from a dead
            // binder.
            mBinder = null;
            mMonitor.notifyAll();
        }
    }

    private Bundle getState() {
        synchronized (mMonitor) {
            // Re-checks every WAIT_CONNECTION_MILLS (200 ms) until a binder arrives; an interrupt
            // ends the wait with no state.
            while (mBinder == null) {
                try {
                    mMonitor.wait(WAIT_CONNECTION_MILLS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller; the null return becomes
                    // Bundle.EMPTY in the static getState.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
        final Bundle bundle = BackgroundTask.getState(mBinder);
        mBinder = null;
        return bundle;
    }

    @NonNull
    public static Bundle getState(@NonNull final Context context, @NonNull final Intent intent) {
        final BackgroundConnection connection = new BackgroundConnection();
        // When bindService returns false no callback will arrive, so waiting would never end.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            return Bundle.EMPTY;
        }
        final Bundle state = connection.getState();
        // Unbinds only after the state is read.
        context.unbindService(connection);
        return state == null ? Bundle.EMPTY : state;
    }
}

/*
 * Performs one synchronous call against a bound service inside the constructor. The constructor
 * binds with BIND_AUTO_CREATE and blocks on mMonitor until the connection callback has run the
 * subclass's transact, then unbinds once waiting ends. ServiceConnection callbacks normally arrive
 * on the main thread, so a subclass must be constructed on another thread or the wait cannot end.
 * A failed bind, an interrupt, or an exception from transact surfaces as a RuntimeException from
 * the constructor.
 */
package com.galnevik.common.ipctools;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class RemoteObject {

    private final Object mMonitor = new Object();

    /**
     * Both flags are read and written only while holding mMonitor.
     */
    private boolean mFinished = false;
    private boolean mCanceled = false;


    public RemoteObject(Context context, Intent serviceIntent) {
        final ServiceConnection connection = new ServiceConnection(this);
        final boolean bound = context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            throw new RuntimeException("Can't connect to service");
        }

        try {
            waiting();
        } finally {
            context.unbindService(connection);
        }
    }


    private void waiting() {
        synchronized (mMonitor) {
            // Looping on mFinished guards against spurious wakeups. An interrupt marks the call
            // canceled and restores the thread's interrupt status before leaving the loop.
            while (!mFinished) {
                try {
                    mMonitor.wait();
                } catch (InterruptedException e) {
                    mCanceled = true;
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            if (mCanceled) {
                throw new RuntimeException("Transaction was cancelled");
            }
        }
    }

    private void onFinished(boolean canceled) {
        synchronized (mMonitor) {
            mCanceled = canceled;
            mFinished = true;
            mMonitor.notifyAll();
        }
    }


    protected abstract void transact(IBinder service);


    private static final class ServiceConnection implements android.content.ServiceConnection {

        private final RemoteObject mRemoteObject;

        ServiceConnection(RemoteObject remoteObject) {
            mRemoteObject = remoteObject;
        }

        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // If transact throws, the waiting thread is released as canceled before the throwable
            // propagates to the callback thread.
            try {
                this.mRemoteObject.transact(service);
            } catch (Throwable t) {
                this.mRemoteObject.onFinished(true);
                throw t;
            }

            this.mRemoteObject.onFinished(false);
        }

        // Called when the connection with the service disconnects
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // do nothing
        }

    }
}

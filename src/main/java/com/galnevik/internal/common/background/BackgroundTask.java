/*
 * Base class for work run by BackgroundExecutor. Each task holds Properties inside a TaskState
 * binder, exposed through getBinder, so clients read a state snapshot either directly in the same
 * process or through a binder transaction. The task broadcasts snapshots of those properties when
 * it starts, whenever a subclass calls onStateChanged, and when it stops, with the Throwable under
 * EXTRA_RESULT. Broadcasts use an action built from the intent's filterHashCode and are limited to
 * the app's own package. Subclasses implement run(), update getProperties() and then call
 * onStateChanged.
 */
package com.galnevik.internal.common.background;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.galnevik.internal.common.Properties;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public abstract class BackgroundTask implements Runnable {
    @SuppressWarnings("WeakerAccess")
    public static final String EXTRA_RESULT = "result";
    private final Context mContext;
    private final Intent mIntent;
    private final String mId;
    private final TaskState mTaskState;

    static final class TaskState extends Binder implements IInterface {
        static final String DESCRIPTOR = "task_state";
        private final Properties mProperties;

        TaskState() {
            mProperties = new Properties();
            // Registering itself under DESCRIPTOR lets same-process callers get this object back
            // from queryLocalInterface.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public final IBinder asBinder() {
            return this;
        }

        @Override
        protected final boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            // The base Binder answers standard codes such as interface queries first.
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
            switch (code) {
                case IBinder.FIRST_CALL_TRANSACTION: {
                    // Rejects callers whose data does not start with the token written by
                    // writeInterfaceToken in getState.
                    data.enforceInterface(DESCRIPTOR);
                    reply.writeNoException();
                    // The 1 is the non-null marker getState checks before reading, so
                    // writeToParcel must write a form Bundle.CREATOR can read.
                    reply.writeInt(1);
                    mProperties.writeToParcel(reply);
                    return true;
                }
                default:
                    return false;
            }
        }

        private static Bundle getState(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // Same-process path: the Bundle comes straight from the properties with no parceling.
            if (localInterface != null && localInterface instanceof TaskState) {
                return ((TaskState) localInterface).mProperties.getBundle(true);
            }
            final Parcel data = Parcel.obtain();
            final Parcel reply = Parcel.obtain();
            Bundle state = null;
            data.writeInterfaceToken(DESCRIPTOR);
            try {
                binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                // Rethrows an exception recorded in the reply by the remote side.
                reply.readException();
                if (reply.readInt() != 0) {
                    state = Bundle.CREATOR.createFromParcel(reply);
                }
            } catch (RemoteException e) {
                // no state available from the remote side
            } finally {
                // Both parcels go back to the pool on every path, including RemoteException.
                reply.recycle();
                data.recycle();
            }
            return state;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public BackgroundTask(@NonNull final Context context, @NonNull final Intent intent) {
        super();
        mTaskState = new TaskState();
        mIntent = intent;
        mId = BackgroundTask.getActionPrefix(mIntent);
        // Keeps only the application context, so a queued task does not hold the caller's context.
        mContext = context.getApplicationContext();
    }

    final IBinder getBinder() {
        return mTaskState;
    }

    /**
     * Called before the task runs.
     */
    final void onStarted() {
        // setPackage limits delivery to receivers in this app.
        mContext.sendBroadcast(new Intent(mId).setPackage(mContext.getPackageName()).putExtras(getProperties().getBundle(false)));
    }

    final void onStopped(@SuppressWarnings("unused") @Nullable final Throwable exception) {
        // Takes the same lock as onStateChanged, so the final snapshot is not taken in the middle
        // of a state broadcast.
        synchronized (getProperties()) {
            mContext.sendBroadcast(new Intent(mId).setPackage(mContext.getPackageName()).putExtras(getProperties().getBundle(false)).putExtra(EXTRA_RESULT, exception));
        }
    }

    @SuppressWarnings("WeakerAccess")
    protected final void onStateChanged() {
        synchronized (getProperties()) {
            mContext.sendBroadcast(new Intent(mId).setPackage(mContext.getPackageName()).putExtras(getProperties().getBundle(false)));
        }
    }

    @NonNull
    final Intent getIntent() {
        return mIntent;
    }

    @SuppressWarnings("WeakerAccess")
    @NonNull
    protected final Properties getProperties() {
        return mTaskState.mProperties;
    }

    @SuppressWarnings("SameParameterValue")
    @Nullable
    static Bundle getState(@Nullable final IBinder binder) {
        return BackgroundTask.TaskState.getState(binder);
    }

    @SuppressWarnings("WeakerAccess")
    @NonNull
    public static String getActionPrefix(@NonNull final Intent intent) {
        // Example: an intent whose filterHashCode is 12345 gives "ON_TASK_PROGRESS_12345".
        // BackgroundLoader filters on this same action, so it receives broadcasts from the task
        // started with any intent that filterEquals its own.
        return "ON_TASK_PROGRESS_" + String.valueOf(intent.filterHashCode());
    }
}

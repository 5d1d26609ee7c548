package com.galnevik.internal.common;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface of a service whose state {@link ServiceConnection} reads, in the form the
 * AIDL tool gives: a service returns a {@link Stub}, a client calls {@link Stub#asInterface(IBinder)}.
 */
public interface IServiceInterface extends IInterface {

    Bundle getState() throws RemoteException;

    abstract class Stub extends Binder implements IServiceInterface {
        private static final String DESCRIPTOR = "com.galnevik.internal.common.IServiceInterface";
        private static final int TRANSACTION_getState = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service itself in its own process, otherwise a proxy that calls it through the binder.
         */
        public static IServiceInterface asInterface(IBinder binder) {
            if (binder == null) return null;
            final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IServiceInterface ? (IServiceInterface) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_getState) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            final Bundle state = getState();
            reply.writeNoException();
            reply.writeBundle(state);
            return true;
        }

        private static final class Proxy implements IServiceInterface {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public Bundle getState() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getState, data, reply, 0);
                    reply.readException();
                    return reply.readBundle(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

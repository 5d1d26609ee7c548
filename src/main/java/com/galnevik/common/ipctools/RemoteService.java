/*
 * Keeps a long-lived binding to a service and passes its connection state and messages on to
 * registered Observer instances. Builder collects flags, an optional handler, a result key and an
 * intent filter, and connect binds at once. Connection callbacks and close become PendingTask
 * runnables, posted to the handler or run inline. Each one calls setService, which notifies
 * observers and registers or unregisters the broadcast receiver. Broadcasts and results sent to
 * the ResultReceiver both reach observers as onMessage(code, bundle).
 */
package com.galnevik.common.ipctools;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import java.io.Closeable;

public final class RemoteService implements Closeable {
	
	private final Context mContext;
	private final Handler mHandler;
	private final Observable mObservable;
	private final Connection mConnection;
	private final BroadcastReceiver mBroadcastReceiver;
	
	/**
	 * True only when connect created the handler itself. pendingClose clears that handler's queue
	 * but leaves a caller-supplied one alone.
	 */
	private final boolean mCleanHandler;
	private final IntentFilter mIntentFilter;
	
	/**
	 * Volatile because these flags are read from callbacks that may run on other threads and from
	 * the finalizer.
	 */
	private volatile boolean mReleased;
	private volatile boolean mReceiverIsRegistered;
	
	
	private RemoteService(Builder builder, Intent serviceIntent) {
		mObservable = new Observable();
		mConnection = new Connection(this);
		mBroadcastReceiver = new BroadcastReceiver(this);
		mReceiverIsRegistered = false;
		
		mContext = builder.context;
		mHandler = builder.handler;
		mCleanHandler = builder.autoCreateHandler;
		mIntentFilter = builder.intentFilter;
		
		// With a non-empty key, a ResultReceiver is placed in the service intent under that key.
		// Results the service sends to it reach observers with the result code as the message
		// code.
		if (!TextUtils.isEmpty(builder.key)) {
			final ResultReceiver resultReceiver = new ResultReceiver(this, mHandler);
			serviceIntent.putExtra(builder.key, resultReceiver);
		}
		
		final boolean bound = mContext.bindService(serviceIntent,
		                                           mConnection,
		                                           builder.flags);
		if (!bound) {
			throw new RuntimeException("Can't connect to service");
		}
	}
	
	
	/**
	 * Posting keeps every observer callback on the handler's thread. Without a handler the task
	 * runs on the calling thread.
	 */
	private void setService(IBinder service, boolean last) {
		final Runnable action = new PendingTask(this, service, last);
		
		if (mHandler != null) {
			mHandler.post(action);
		} else {
			action.run();
		}
	}
	
	private void setService(IBinder service) {
		// On disconnection the receiver is unregistered before observers hear onDisconnected. On
		// connection, observers hear onConnected before any sticky broadcast is delivered.
		if (service == null) {
			if (mReceiverIsRegistered) {
				if (mIntentFilter != null) {
					mContext.unregisterReceiver(mBroadcastReceiver);
				}
				
				mReceiverIsRegistered = false;
			}
			
			mObservable.notifyDisconnected();
		} else {
			mObservable.notifyConnected(service);

			// The flag is set even without a filter, so it tracks whether the connected branch ran
			// and keeps a repeated connect from registering twice.
			if (!mReceiverIsRegistered) {
				if (mIntentFilter != null) {
					final Intent stickyIntent = mContext.registerReceiver(mBroadcastReceiver,
					                                                      mIntentFilter,
					                                                      null,
					                                                      mHandler);
					// registerReceiver returns the current sticky broadcast matching the filter,
					// if any, and it is forwarded at once as a message.
					if (stickyIntent != null) {
						sendMessage(stickyIntent);
					}
				}
				
				mReceiverIsRegistered = true;
			}
		}
	}
	
	private void sendMessage(Intent intent) {
		final String action = intent.getAction();
		// The message code is the action's String hashCode, or 0 when the action is null or empty.
		// Observers match broadcasts by comparing code with action.hashCode().
		final int what = (!TextUtils.isEmpty(action) ? action.hashCode() : 0);

		notifyMessage(what, intent.getExtras());
	}

	private void notifyMessage(int code, Bundle extras) {
		if (mReleased) {
			return;
		}

		mObservable.onMessage(code, extras);
	}

	/**
	 * After release this does nothing. Otherwise the base Observable throws for a null or already
	 * registered observer.
	 */
	public final void registerObserver(Observer observer) {
		if (mReleased) {
			return;
		}
		
		mObservable.registerObserver(observer);
	}
	
	public final void unregisterObserver(Observer observer) {
		if (mReleased) {
			return;
		}
		
		mObservable.unregisterObserver(observer);
	}
	
	/**
	 * Runs as the last step of the final task. removeCallbacksAndMessages(null) drops everything
	 * still queued on an auto-created handler.
	 */
	private void pendingClose() {
		if (mHandler != null) {
			if (mCleanHandler) {
				mHandler.removeCallbacksAndMessages(null);
			}
		}

		mObservable.unregisterAll();
	}
	
	
	@Override
	public final void close() {
		if (mReleased) {
			return;
		}
		
		// Unbinding does not trigger onServiceDisconnected, so the final disconnect is delivered
		// as a last task. mReleased is set only after that task is queued, so a posted task runs
		// after release and relies on mLastTask to still notify observers.
		mContext.unbindService(mConnection);
		
		setService(null, true);

		mReleased = true;
	}

	@Override
	protected final void finalize() throws Throwable {
		try {
			if (!mReleased) {
				// An unclosed instance is closed here, and a RuntimeException reports the leak.
				// The finalizer ignores exceptions thrown from finalize.
				close();
				throw new RuntimeException("\nA resource was acquired at attached stack trace but never released.\nSee java.io.Closeable for info on avoiding resource leaks.");
			}
		} finally {
			super.finalize();
		}
	}


	private static final class Observable extends android.database.Observable<Observer> {

		public final void notifyConnected(IBinder service) {
			synchronized (mObservers) {
				// Iterating from the last index down under the list lock lets an observer
				// unregister itself during its callback without another observer being skipped.
				for (int i = mObservers.size() - 1; i >= 0; i--) {
					mObservers.get(i).onConnected(service);
				}
			}
		}
		
		public final void notifyDisconnected() {
			synchronized (mObservers) {
				for (int i = mObservers.size() - 1; i >= 0; i--) {
					mObservers.get(i).onDisconnected();
				}
			}
		}
		
		public final void onMessage(int code, Bundle bnd) {
			synchronized (mObservers) {
				for (int i = mObservers.size() - 1; i >=0; i--) {
					mObservers.get(i).onMessage(code, bnd);
				}
			}
		}
	}
	
	private static final class PendingTask implements Runnable, Closeable {
		
		private final RemoteService mRemoteService;
		private final IBinder mService;
		private final boolean mLastTask;
        
        PendingTask(RemoteService remoteService, IBinder service, boolean last) {
            mRemoteService = remoteService;
            mService = service;
            mLastTask = last;
        }

        @Override
        public final void run() {
            // Once released, only the final task may still update state.
            if (!mRemoteService.mReleased || mLastTask) {
                mRemoteService.setService(mService);
            }

            close();
        }

        @Override
        public final void close() {
            if (mLastTask) {
                mRemoteService.pendingClose();
            }
        }
    }
	
	private static final class Connection implements ServiceConnection {
	    
	    private final RemoteService mRemoteService;

	    Connection(RemoteService remoteService) {
	        mRemoteService = remoteService;
        }

        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            if (!mRemoteService.mReleased) {
                mRemoteService.setService(service, false);
            }
        }

        // Called when the connection with the service disconnects
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            if (!mRemoteService.mReleased) {
                mRemoteService.setService(null, false);
            }
        }
    }

    private static final class BroadcastReceiver extends android.content.BroadcastReceiver {

        private final RemoteService mRemoteService;

        private BroadcastReceiver(RemoteService remoteService) {
            mRemoteService = remoteService;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            mRemoteService.sendMessage(intent);
        }
    }

    private static final class ResultReceiver extends android.os.ResultReceiver {

        private final RemoteService mRemoteService;

        ResultReceiver(RemoteService remoteService, Handler handler) {
            super(handler);

            mRemoteService = remoteService;
        }

        @Override
        protected final void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            mRemoteService.notifyMessage(resultCode, resultData);
        }
    }
    
    public abstract static class Observer {

        protected abstract void onConnected(IBinder service);

        protected abstract void onDisconnected();
	    
	    protected void onMessage(int code, Bundle bnd) { }
	}
	
	public static Builder create(Context context) {
		// The application context is kept so the binding and the receiver do not hold on to the
		// caller's context.
		return new Builder(context.getApplicationContext());
	}
	
	public static final class Builder {
		
		final Context context;
		
		int flags;
		Handler handler;
		
		private boolean autoCreateHandler;
		private String key;
		private IntentFilter intentFilter;
		
		
		private Builder(Context c) {
			flags = Context.BIND_AUTO_CREATE;
			
			autoCreateHandler = true;
			handler = null;
			
			key = null;
			context = c;
		}
		
		
		public final Builder flags(int val) {
			flags = val;
			return this;
		}
		
		public final Builder handler(Handler val) {
			handler = val;
			// Setting any handler, including null, turns off auto-creation, so a null handler then
			// means callbacks run inline.
			autoCreateHandler = false;
			
			return this;
		}
		
		public final Builder key(String val) {
			key = val;
			return this;
		}
		
		public final Builder filter(IntentFilter val) {
			intentFilter = val;
			return this;
		}
		
		public final RemoteService connect(Intent serviceIntent) {
			final Looper looper = Looper.myLooper();
			
			// A handler is made on the calling thread's looper only when none was set and the
			// thread has a looper. Otherwise tasks run inline.
			if (handler == null && autoCreateHandler && looper != null) {
				handler = new Handler(looper);
			}

			return new RemoteService(this, serviceIntent);
		}
	}
	
}

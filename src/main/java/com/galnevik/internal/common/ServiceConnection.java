/*
 * Keeps a UI component informed of a bound service's state through a support-library loader. A
 * Builder from onCreate or onAttachedToWindow collects the bind intent, broadcast filter,
 * notification action and connection id, and connect() packs them into an args Bundle for
 * initLoader. The loader briefly binds the service on a background thread to read a state Bundle,
 * and a receiver registered while loading turns matching broadcasts into further results. Results
 * reach the subclass as onStateChanged, with state updates merged into the last known state, or as
 * onNotificationReceived when a broadcast's action equals the notification action.
 */
package com.galnevik.internal.common;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Locale;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Subclasses implement the two callbacks; the static methods create the Builder and the loader
 * that feeds them.
 */
@Keep
@KeepPublicProtectedClassMembers
@SuppressWarnings("unused")
public abstract class ServiceConnection {

    @Keep
    @KeepPublicProtectedClassMembers
    public interface StateExtractor {

        /**
         * Called on the loader's background thread while the service is bound; the returned Bundle
         * becomes the state update.
         */
        Bundle getState(IBinder iBinder);
    }

    /**
     * Passing this id makes connect pick the next id not held by a loader in the given
     * LoaderManager.
     */
    public static final int NEW_CONNECTION = -1;

    /**
     * Used whenever the Builder was given no extractor; it reads state through IServiceInterface.
     */
    private static final DefaultStateExtractor DEFAULT_STATE_EXTRACTOR = new DefaultStateExtractor();

    /**
     * Threshold for the log helpers below; with the default INFO, verbose and debug messages are
     * dropped.
     */
    private static int sLogLevel = Log.INFO;

    private static final String LOG_FORMAT_CNT_BIND_TO_SERVICE = "Can not bind to service with '%s'";

    private static final String TAG = "Service Connection";

    /**
     * Fixed so log formatting does not vary with the device locale.
     */
    private static final Locale LOC = Locale.ENGLISH;

    /**
     * Shared by every LoaderManager, so generated ids keep rising across screens; an id is skipped
     * only if the current manager already holds it.
     */
    public static int LAST_GENERATED_ID = -1;

    private static final String BUNDLE_SERVICE_BIND_INTENT = "service_bind_intent";

    private static final String BUNDLE_BROADCASTS_INTENT_FILTER = "broadcasts_intent_filter";

    private static final String BUNDLE_NOTIFICATION_BROADCAST_ACTION = "notification_broadcast_action";

    /**
     * Receives broadcast extras whose action matched the notification action, with the internal
     * flag already removed; these are never merged into the stored state.
     */
    protected abstract void onNotificationReceived(Bundle data);

    /**
     * Receives the merged state; an empty Bundle arrives when no service could be read.
     */
    protected abstract void onStateChanged(Bundle data);

    @Keep
    @KeepPublicProtectedClassMembers
    public static final class Builder {

        private final ServiceConnection mServiceConnection;
        private final Context mContext;
        private final LoaderManager mLoaderManager;
        private StateExtractor mStateExtractor = null;
        private Intent mBindIntent = null;
        private IntentFilter mEventsIntentFilter = null;
        private String mNotificationsEventAction = null;
        private int mConnectionId = NEW_CONNECTION;

        /**
         * All three arguments are required, and a missing one throws IllegalArgumentException.
         */
        private Builder(Context context, LoaderManager loaderManager, ServiceConnection serviceConnection) {
            if (context == null || loaderManager == null || serviceConnection == null)
                throw new IllegalArgumentException("Context must not be null");
            mContext = context;
            mLoaderManager = loaderManager;
            mServiceConnection = serviceConnection;
        }

        /**
         * Returns the id actually used, which callers should keep and pass to withConnectionId to
         * reattach to the same loader later.
         */
        public final int connect() {
            return ServiceConnection.connect(
                    mContext,
                    mLoaderManager,
                    mServiceConnection,
                    mStateExtractor,
                    mBindIntent,
                    mEventsIntentFilter,
                    mNotificationsEventAction,
                    mConnectionId
            );
        }

        public final Builder withStateExtractor(StateExtractor stateExtractor) {
            mStateExtractor = stateExtractor;
            return this;
        }

        public final Builder withBindIntent(Intent bindIntent) {
            mBindIntent = bindIntent;
            return this;
        }

        public final Builder withIntentFilter(IntentFilter eventsFilter) {
            mEventsIntentFilter = eventsFilter;
            return this;
        }

        public final Builder withNotifications(String notificationAction) {
            mNotificationsEventAction = notificationAction;
            return this;
        }

        public final Builder withConnectionId(int id) {
            mConnectionId = id;
            return this;
        }
    }

    /**
     * The view's context must itself be a FragmentActivity; a wrapped context fails the cast.
     */
    public static Builder onAttachedToWindow(View view, ServiceConnection serviceConnection) {
        return onCreate((FragmentActivity) view.getContext(), serviceConnection);
    }

    public static Builder onCreate(FragmentActivity activity, ServiceConnection serviceConnection) {
        Context context = Utils.getContext(activity, null);
        LoaderManager loaderManager = Utils.getLoaderManager(activity, null);
        return new Builder(context, loaderManager, serviceConnection);
    }

    public static Builder onCreate(Fragment fragment, ServiceConnection serviceConnection) {
        Context context = Utils.getContext(null, fragment);
        LoaderManager loaderManager = Utils.getLoaderManager(null, fragment);
        return new Builder(context, loaderManager, serviceConnection);
    }

    private static int connect(
            Context context,
            LoaderManager loaderManager,
            ServiceConnection serviceConnection,
            StateExtractor stateExtractor,
            Intent bindIntent,
            IntentFilter broadcastsFilter,
            String notificationBroadcastAction,
            int id
    ) {
        if (id == NEW_CONNECTION) {
            // Example: with LAST_GENERATED_ID at -1 and loader 0 already present, 0 is tried and
            // skipped, and 1 is returned.
            do ++LAST_GENERATED_ID; while (loaderManager.getLoader(LAST_GENERATED_ID) != null);
            id = LAST_GENERATED_ID;
        }
        Bundle argsBundle = new Bundle();
        argsBundle.putParcelable(BUNDLE_SERVICE_BIND_INTENT, bindIntent);
        argsBundle.putParcelable(BUNDLE_BROADCASTS_INTENT_FILTER, broadcastsFilter);
        argsBundle.putString(BUNDLE_NOTIFICATION_BROADCAST_ACTION, notificationBroadcastAction);
        // If a loader with this id already exists, LoaderManager reuses it with its first args and
        // only swaps in the new callbacks, so changed builder settings have no effect.
        loaderManager.initLoader(
                id,
                argsBundle,
                new BundleLoaderCallbacks(
                        serviceConnection,
                        context,
                        stateExtractor != null ? stateExtractor : DEFAULT_STATE_EXTRACTOR
                )
        );
        return id;
    }

    public static void enableDebugLogging(boolean ena) {
        // VERBOSE lets every helper log; INFO silences the verbose and debug ones.
        sLogLevel = ena ? Log.VERBOSE : Log.INFO;
    }

    private static void logv(@NonNull String format, Object... args) {
        if (sLogLevel <= Log.VERBOSE) Utils.log(Log.VERBOSE, TAG, LOC, format, args);
    }

    private static void logv(@NonNull Throwable throwable) {
        if (sLogLevel <= Log.VERBOSE) Utils.log(Log.VERBOSE, TAG, throwable);
    }

    private static void logd(@NonNull String format, Object... args) {
        if (sLogLevel <= Log.DEBUG) Utils.log(Log.DEBUG, TAG, LOC, format, args);
    }

    private static void logd(@NonNull Throwable throwable) {
        if (sLogLevel <= Log.DEBUG) Utils.log(Log.DEBUG, TAG, throwable);
    }

    private static void logi(@NonNull String format, Object... args) {
        if (sLogLevel <= Log.INFO) Utils.log(Log.INFO, TAG, LOC, format, args);
    }

    private static void logi(@NonNull Throwable throwable) {
        if (sLogLevel <= Log.INFO) Utils.log(Log.INFO, TAG, throwable);
    }

    private static void logw(@NonNull String format, Object... args) {
        if (sLogLevel <= Log.WARN) Utils.log(Log.WARN, TAG, LOC, format, args);
    }

    private static void logw(@NonNull Throwable throwable) {
        if (sLogLevel <= Log.WARN) Utils.log(Log.WARN, TAG, throwable);
    }

    private static void loge(@NonNull String format, Object... args) {
        if (sLogLevel <= Log.ERROR) Utils.log(Log.ERROR, TAG, LOC, format, args);
    }

    private static void loge(@NonNull Throwable throwable) {
        if (sLogLevel <= Log.ERROR) Utils.log(Log.ERROR, TAG, throwable);
    }

    private static void loga(@NonNull String format, Object... args) {
        if (sLogLevel <= Log.ASSERT) Utils.log(Log.ASSERT, TAG, LOC, format, args);
    }

    private static void loga(@NonNull Throwable throwable) {
        if (sLogLevel <= Log.ASSERT) Utils.log(Log.ASSERT, TAG, throwable);
    }

    private static final class DefaultStateExtractor implements StateExtractor {

        @Override
        public final Bundle getState(IBinder binder) {
            Bundle data;
            try {
                // A RemoteException is logged as a warning and turns into an empty Bundle, which
                // reads as no state.
                data = IServiceInterface.Stub.asInterface(binder).getState();
            } catch (RemoteException e) {
                logw(e);
                data = new Bundle();
            }
            return data;
        }
    }

    private static final class BundleLoaderCallbacks implements LoaderManager.LoaderCallbacks<Bundle> {

        private final ServiceConnection mServiceConnection;

        private final StateExtractor mStateExtractor;

        private final Context mContext;

        private BundleLoaderCallbacks(ServiceConnection serviceConnection, Context context, StateExtractor stateExtractor) {
            mServiceConnection = serviceConnection;
            mContext = context;
            mStateExtractor = stateExtractor;
        }

        @Override
        public final Loader<Bundle> onCreateLoader(int id, Bundle args) {
            ServiceStateLoader serviceStateLoader;
            Intent bindIntent = null;
            IntentFilter broadcastsFilter = null;
            String notificationBroadcastAction = null;
            // Null or empty args leave every setting null, so the loader has no bind intent and
            // only ever loads an empty Bundle.
            if (args != null) {
                if (!args.isEmpty()) {
                    bindIntent = args.getParcelable(BUNDLE_SERVICE_BIND_INTENT);
                    broadcastsFilter = args.getParcelable(BUNDLE_BROADCASTS_INTENT_FILTER);
                    notificationBroadcastAction = args.getString(BUNDLE_NOTIFICATION_BROADCAST_ACTION);
                }
            }
            serviceStateLoader = new ServiceStateLoader(
                    mContext,
                    mStateExtractor,
                    bindIntent,
                    broadcastsFilter,
                    notificationBroadcastAction
            );
            return serviceStateLoader;
        }

        @Override
        public final void onLoadFinished(Loader<Bundle> loader, Bundle data) {
            // A missing flag reads as false, so anything without it is treated as a state update;
            // the flag is removed before the subclass sees the data.
            boolean isNotification = data.getBoolean(ServiceStateLoader.EXTRA_IS_NOTIFICATION);
            data.remove(ServiceStateLoader.EXTRA_IS_NOTIFICATION);
            if (isNotification) mServiceConnection.onNotificationReceived(data);
            else mServiceConnection.onStateChanged(data);
        }

        @Override
        public final void onLoaderReset(Loader<Bundle> loader) { }
    }

    /**
     * Holds the last state in mData, reloads it by binding the service, and merges broadcast
     * updates into it through deliverResult.
     */
    private static final class ServiceStateLoader extends AsyncTaskLoader<Bundle> {

        private final Intent mBindIntent;
        private final IntentFilter mBroadcastsFilter;
        private final String mNotificationBroadcastAction;
        private Bundle mData = null;
        private final Connection mConnection;
        private BroadcastReceiver mChangeStateReceiver = null;

        static final String EXTRA_IS_NOTIFICATION = "is_notification";

        public ServiceStateLoader(
                Context context,
                StateExtractor stateExtractor,
                Intent bindIntent,
                IntentFilter broadcastsFilter,
                String notificationBroadcastAction
        ) {
            super(context);
            mConnection = new Connection(this, stateExtractor);
            mBindIntent = bindIntent;
            mBroadcastsFilter = broadcastsFilter;
            mNotificationBroadcastAction = notificationBroadcastAction;
        }

        /**
         * Runs off the main thread. An empty Bundle results when there is no bind intent, the
         * service isn't running, or binding fails. The intent must name a component, since only
         * its class name is checked against running services.
         */
        @Override
        public final Bundle loadInBackground() {
            if (mBindIntent == null) return new Bundle();
            if (!isServiceRunning(getContext(), mBindIntent.getComponent().getClassName())) {
                return new Bundle();
            }
            // BIND_AUTO_CREATE is used only after the running check, so this call doesn't start a
            // stopped service for the read. The binding is dropped once the state has been read.
            if (!getContext().bindService(mBindIntent, mConnection, Context.BIND_AUTO_CREATE)) {
                logd(LOG_FORMAT_CNT_BIND_TO_SERVICE, mBindIntent);
                return new Bundle();
            }
            // Blocks until the connection callback supplies a binder, or until the load is
            // cancelled.
            Bundle data = mConnection.getState();
            getContext().unbindService(mConnection);
            return data;
        }

        @Override
        public final void deliverResult(Bundle data) {
            // After a reset nothing may be delivered, so the result is just cleared.
            if (isReset()) {
                releaseResources(data);
                return;
            }
            Bundle oldData = null;
            // An empty Bundle can't carry the flag, so it always counts as a state update.
            final boolean isNotification = !data.isEmpty() && data.getBoolean(EXTRA_IS_NOTIFICATION, false);
            if (!isNotification) {
                data.remove(EXTRA_IS_NOTIFICATION);
                // State updates are merged into the previously delivered state
                if (!data.isEmpty() && mData != null) {
                    Bundle newData = new Bundle(mData);
                    newData.putAll(data);
                    data = newData;
                }
                oldData = mData;
                mData = data;
            }
            if (isStarted()) super.deliverResult(data);
            // The replaced state Bundle is cleared, so receivers must not keep a reference to an
            // earlier delivery.
            if (oldData != null && oldData != data) releaseResources(oldData);
        }

        @Override
        protected final void onStartLoading() {
            super.onStartLoading();
            // Redelivers the cached state at once so a restarted screen sees it before a new load
            // finishes.
            if (mData != null) deliverResult(mData);
            // Registered only once per start cycle and kept until onReset, so broadcasts also
            // arrive while the loader is stopped.
            if (mChangeStateReceiver == null) {
                if (mBroadcastsFilter != null) {
                    mChangeStateReceiver = new ChangeStateReceiver(this);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // Not exported from TIRAMISU on, so other apps cannot deliver state.
                        getContext().registerReceiver(mChangeStateReceiver, mBroadcastsFilter,
                                Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        getContext().registerReceiver(mChangeStateReceiver, mBroadcastsFilter);
                    }
                }
            }
            // A fresh load runs only when nothing is cached or content changed while stopped.
            if (takeContentChanged() || mData == null) {
                forceLoad();
            }
        }

        @Override
        protected final void onStopLoading() {
            super.onStopLoading();
            // Cancelling makes Connection.getState stop waiting at its next poll.
            cancelLoad();
        }

        @Override
        public final void onCanceled(Bundle data) {
            super.onCanceled(data);
            releaseResources(data);
        }

        @Override
        protected final void onReset() {
            super.onReset();
            // Stops first so a running load is cancelled before the cached state is cleared and
            // the receiver unregistered.
            onStopLoading();
            if (mData != null) {
                releaseResources(mData);
                mData = null;
            }
            if (mChangeStateReceiver != null) {
                getContext().unregisterReceiver(mChangeStateReceiver);
                mChangeStateReceiver = null;
            }
        }

        private static void releaseResources(Bundle data) {
            if (data != null) data.clear();
        }

        private void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            // The comparison accepts nulls; any other action in the filter counts as a state
            // update and is merged into the stored state.
            boolean isNotification = TextUtils.equals(intent.getAction(), mNotificationBroadcastAction);
            intent.putExtra(EXTRA_IS_NOTIFICATION, isNotification);
            // Called from the receiver on the thread that delivers broadcasts, so results reach
            // deliverResult outside the background load.
            deliverResult(intent.getExtras());
        }

        @SuppressWarnings("deprecation")
        private static boolean isServiceRunning(Context context, String className) {
            boolean isServiceRunning = false;
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (className.equals(info.service.getClassName())) {
                    isServiceRunning = true;
                    break;
                }
            }
            return isServiceRunning;
        }

        private static final class Connection implements android.content.ServiceConnection {

            /**
             * Poll interval: a cancelled load is noticed within about this many milliseconds.
             */
            private static final long WAIT_CONNECTION_MILLS = 200;

            private final Object mMonitor = new Object();
            private volatile IBinder mBinder = null;
            /**
             * Held weakly so an outstanding binding does not keep a discarded loader alive;
             * callbacks after collection are ignored.
             */
            private final WeakReference<ServiceStateLoader> mServiceStateLoader;
            private final StateExtractor mStateExtractor;

            private Connection(ServiceStateLoader serviceStateLoader, StateExtractor stateExtractor) {
                if (stateExtractor == null) throw new IllegalArgumentException();
                mStateExtractor = stateExtractor;
                mServiceStateLoader = new WeakReference<>(serviceStateLoader);
            }

            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                ServiceStateLoader serviceStateLoader = mServiceStateLoader.get();
                if (serviceStateLoader == null) return;
                synchronized (mMonitor) {
                    // notifyAll wakes a getState waiting in the background thread.
                    mBinder = service;
                    mMonitor.notifyAll();
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                ServiceStateLoader serviceStateLoader = mServiceStateLoader.get();
                if (serviceStateLoader == null) return;
                synchronized (mMonitor) {
                    // Clearing the binder makes a later getState wait again for a new connection.
                    mBinder = null;
                    mMonitor.notifyAll();
                }
            }

            /**
             * Waits until a binder arrives; an empty Bundle is returned once the load is cancelled
             * or the thread is interrupted. Clearing mBinder afterwards makes the next read wait
             * for a new connection.
             */
            final Bundle getState() {
                IBinder binder;
                synchronized (mMonitor) {
                    while (mBinder == null) {
                        ServiceStateLoader loader = mServiceStateLoader.get();
                        if (loader == null || loader.isLoadInBackgroundCanceled()) return new Bundle();
                        try {
                            mMonitor.wait(WAIT_CONNECTION_MILLS);
                        } catch (InterruptedException e) {
                            loge(e);
                            Thread.currentThread().interrupt();
                            return new Bundle();
                        }
                    }
                    binder = mBinder;
                }
                // The extractor runs outside the lock, so connection callbacks on the main thread
                // are not blocked by the remote call.
                Bundle data = mStateExtractor.getState(binder);
                mBinder = null;
                return data;
            }
        }

        private static class ChangeStateReceiver extends BroadcastReceiver {

            /**
             * Weak so a still-registered receiver does not keep the loader reachable.
             */
            private final WeakReference<ServiceStateLoader> mServiceStateLoader;

            ChangeStateReceiver(ServiceStateLoader serviceStateLoader) {
                mServiceStateLoader = new WeakReference<>(serviceStateLoader);
            }

            @Override
            public final void onReceive(Context context, Intent intent) {
                final ServiceStateLoader serviceStateLoader = mServiceStateLoader.get();
                if (serviceStateLoader == null) return;
                serviceStateLoader.onReceive(context, intent);
            }
        }
    }
}

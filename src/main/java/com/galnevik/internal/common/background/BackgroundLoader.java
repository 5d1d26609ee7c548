package com.galnevik.internal.common.background;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.os.OperationCanceledException;

import java.lang.ref.WeakReference;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Loader for listening and accumulating {@link BackgroundTask} progress changes from <br>
 * {@link #onStartLoading()}.
 */

@Keep
@KeepPublicProtectedClassMembers
public final class BackgroundLoader extends AsyncTaskLoader<Bundle> {
    private static final String TAG = "BackgroundLoader";
    private final Intent mIntent; // intent to start Service
    private BroadcastReceiver mLoaderReceiver = null; // receiver is registered only in onStartLoading()
    private volatile Bundle mData = null; // current bundle that represents current state of {@link BackgroundTask}s

    /**
     * Holds the loader weakly so the registered receiver does not keep it alive. Broadcasts that
     * arrive after it is collected are dropped.
     */
    private static class LoaderReceiver extends BroadcastReceiver {
        private final WeakReference<BackgroundLoader> mLoader;

        LoaderReceiver(final BackgroundLoader loader) {
            mLoader = new WeakReference<>(loader);
        }

        @Override
        @SuppressWarnings("ConstantConditions")
        public final void onReceive(@NonNull final Context context, @NonNull final Intent intent) {
            final BackgroundLoader loader = mLoader.get();
            if (loader == null) {
                return;
            }
            final Bundle data = intent.getExtras();
            // Every progress broadcast is delivered as it arrives.
            loader.deliverResult(data);
            // The final broadcast carries EXTRA_RESULT. The EMPTY bundle that follows reaches the
            // client as null and clears the result bundle, so clients must copy values during the
            // callback.
            if (data.containsKey(BackgroundTask.EXTRA_RESULT)) {
                loader.deliverResult(Bundle.EMPTY);
            }
        }
    }

    /**
     * Create loader with specified intent of {@link BackgroundService}.
     *
     * @param context Context to send intents
     * @param intent  service intent
     */
    public BackgroundLoader(@NonNull final Context context, @NonNull final Intent intent) {
        super(context);
        mIntent = intent;
    }

    /**
     * Starts {@link BackgroundService} with the loader intent.
     *
     * @return component with which service is started or null if it was not started
     */
    @Nullable
    public final ComponentName startService() {
        return getContext().startService(mIntent);
    }

    @Override
    @NonNull
    public final Bundle loadInBackground() {
        // technical method for loading Service state
        final Bundle state = BackgroundConnection.getState(getContext(), mIntent);
        // Data already received by broadcast wins over the snapshot read through the binding.
        return mData != null ? mData : state;
    }

    @SuppressWarnings("unused")
    protected final void checkForCancel() {
        // throw exception if needed
        if (isLoadInBackgroundCanceled()) {
            throw new OperationCanceledException();
        }
    }

    @Override
    public final void deliverResult(@NonNull final Bundle data) {
        if (isReset()) {
            // an async query came in while the loader is stopped
            releaseResources(data);
            return;
        }
        final Bundle oldData = mData;
        mData = data;
        if (isStarted()) {
            // if the Loader has been started and is not in a stopped state, then
            // deliver the results to the client
            super.deliverResult(data == Bundle.EMPTY ? null : data);
        }
        // Invalidate the old data as we don't need it any more.
        if (oldData != null && oldData != data) { // NOTE: reference equality check is valid to catch attempts to clear result two times
            releaseResources(oldData);
        }
    }

    @Override
    protected final void onStartLoading() {
        super.onStartLoading();
        if (mData != null) {
            deliverResult(mData);
        }
        // begin listening for broadcasts
        if (mLoaderReceiver == null) {
            // receive progress changes sent by the task
            mLoaderReceiver = new LoaderReceiver(this);
            // Matches the action each task broadcasts for any intent with the same filterHashCode.
            final IntentFilter filter = new IntentFilter(BackgroundTask.getActionPrefix(mIntent));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Not exported from TIRAMISU on, so other apps cannot deliver results.
                getContext().registerReceiver(mLoaderReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getContext().registerReceiver(mLoaderReceiver, filter);
            }
        }
        // Load through the service only when nothing is cached yet.
        if (mData == null) {
            forceLoad();
        }
    }

    @Override
    protected final void onStopLoading() {
        super.onStopLoading();
        // attempt to cancel the current load task if possible
        cancelLoad();
    }

    @Override
    public final void onCanceled(final Bundle data) {
        super.onCanceled(data);
        releaseResources(data);
    }

    @Override
    protected final void onReset() {
        super.onReset();
        // ensure the loader is stopped
        onStopLoading();
        if (mData != null) {
            releaseResources(mData);
            mData = null;
        }
        // stop listening for broadcasts
        if (mLoaderReceiver != null) {
            // The receiver was registered in onStartLoading(), so reset must unregister it.
            getContext().unregisterReceiver(mLoaderReceiver);
            mLoaderReceiver = null;
        }
    }

    private void releaseResources(final Bundle data) {
        // Bundle.EMPTY is shared across the process, so it is never cleared.
        if (data == null || data == Bundle.EMPTY) {
            return;
        }
        data.clear();
    }
}

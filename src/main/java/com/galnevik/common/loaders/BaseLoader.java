package com.galnevik.common.loaders;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Assists in loading an arbitrary set of data.
 * <p>
 * Caches the delivered result, redelivers it on restart and releases data
 * that is replaced, canceled or reset.
 */
public abstract class BaseLoader extends AsyncTaskLoader<Object> {

    private final static String TAG = BaseLoader.class.getSimpleName();

    private final Bundle mArguments;

    private Object mData = null;
    private CancellationSignal mCancellationSignal;
    private boolean mDelivered = false;

    /**
     * Create a new BaseLoader.
     */
    public BaseLoader(Context context, Bundle arguments) {
        super(context);
        mArguments = arguments;
    }

    @Override
    public final Object loadInBackground() {
        final CancellationSignal signal;
        // The canceled check and the signal creation share the lock, so a cancel either throws
        // here before any work or reaches the new signal.
        synchronized (this) {
            if (isLoadInBackgroundCanceled()) {
                throw new OperationCanceledException();
            }
            signal = mCancellationSignal = new CancellationSignal();
        }
        try {
            return loadInBackground(mArguments, signal);
        } finally {
            // Cleared under the lock so a later cancelLoadInBackground does not cancel the signal
            // of a load that has already returned.
            synchronized (this) {
                mCancellationSignal = null;
            }
        }
    }

    @Override
    public final void cancelLoadInBackground() {
        super.cancelLoadInBackground();

        synchronized (this) {
            if (mCancellationSignal != null) {
                mCancellationSignal.cancel();
            }
        }
    }

    @Override
    public final void deliverResult(final Object data) {
        // After reset no one takes the result, so it is released at once instead of cached.
        if (isReset()) {
            releaseResources(data);
            return;
        }
        final Object oldData = mData;
        mData = data;
        // The result is cached even while stopped; onStartLoading hands it over on the next start.
        mDelivered = true;
        if (isStarted()) {
            super.deliverResult(data);
        }
        // The replaced result is released only after the new one is delivered, and never when the
        // same object arrives again.
        if (oldData != null && oldData != data) {
            releaseResources(oldData);
        }
    }

    @Override
    protected final void onStartLoading() {
        super.onStartLoading();
        // This tests mDelivered, not mData, so a null result also counts as loaded and is not
        // fetched again.
        if (mDelivered) {
            super.deliverResult(mData);
        } else {
            forceLoad();
        }
    }

    @Override
    protected final void onStopLoading() {
        super.onStopLoading();
        cancelLoad();
    }

    @Override
    public final void onCanceled(final Object data) {
        super.onCanceled(data);
        releaseResources(data);
    }

    @Override
    protected final void onReset() {
        super.onReset();
        // Stopping cancels a running load; its result goes to onCanceled and is released there.
        onStopLoading();
        releaseResources(mData);
    }

    private void releaseResources(final Object data) {
        if (data != null) {
            release(data);
        }
    }

    /**
     * Called to free the resources associated with data that is no longer used
     * (replaced, canceled or reset).
     *
     * @param data The data being released
     */
    protected void release(final Object data) {
        // Nothing to do here in base implementation!
    }

    /**
     * Implement this method to provide actual loading of the data.
     * This method will be called on a background thread.
     * <p/>
     * Arguments of Loader are also available for use in order to make distinct loads.
     * <p/>
     * The passed {@link CancellationSignal} allows cancelling the load (
     * {@link CancellationSignal#cancel()}) to cancel the load from elsewhere.
     *
     * @param args               the arguments of Loader
     * @param cancellationSignal a signal for cancelling the load from elsewhere
     * @return The content
     */
    protected abstract Object loadInBackground(Bundle args, CancellationSignal cancellationSignal);

    /**
     * The ID is the hash code of the simple class name, so loader classes with equal simple names
     * share one ID.
     */
    public static int getLoaderId(Class<? extends BaseLoader> clazz) {
        String clazzName = clazz.getSimpleName();
        int lastDotPos = clazzName.lastIndexOf('.');
        if (lastDotPos > 0) {
            clazzName = clazzName.substring(lastDotPos + 1);
        }

        return clazzName.hashCode();
    }

    /**
     * Returns the same string that getLoaderId hashes.
     */
    public static String getLoaderName(Class<? extends BaseLoader> clazz) {
        String clazzName = clazz.getSimpleName();
        int lastDotPos = clazzName.lastIndexOf('.');
        if (lastDotPos > 0) {
            clazzName = clazzName.substring(lastDotPos + 1);
        }

        return clazzName;
    }
}

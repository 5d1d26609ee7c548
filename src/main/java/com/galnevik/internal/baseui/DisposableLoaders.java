package com.galnevik.internal.baseui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.galnevik.internal.common.Destroyable;
import com.galnevik.internal.common.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import proguard.annotation.Keep;
import proguard.annotation.KeepName;
import proguard.annotation.KeepPublicImplementations;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Helper class for loading the data in background using {@link LoaderManager} and {@link BundleLoader}
 * <p>Extending the {@link BundleLoader} into anonymos class will probably leak the context
 */
@Keep
@KeepPublicProtectedClassMembers
public final class DisposableLoaders implements Destroyable {

  private static final String TAG = "Disposable Loader";
  /**
   * Static, so the level is shared by every instance.
   */
  private static int sLogLevel = Log.INFO;

  private static final Locale LOC = Locale.ENGLISH;

  private static final String CATEGORY_LOADER = Utils.wrapAction("DISPOSABLE_LOADER");
  private static final String ACTION_ON_PROGRESS = Utils.wrapAction("ON_PROGRESS");
  private static final String EXTRA_LOADER_ID = Utils.wrapExtra("LOADER_ID");
  private static final String EXTRA_LOADER_TOKEN = Utils.wrapExtra("LOADER_TOKEN");

  // Bundle args keys
  private static final String BUNDLE_LOADER_CLASS = "loader_class";

  // Stateful bundle keys
  private static final String STATE_ACTIVE_LOADERS = "active_loaders";

  private static final int DEFAULT_LOADER_ID = 0;

  private final Context mContext;
  private BundleMap mActiveLoaders;
  private final LoaderManager mLoaderManager;
  private final Callbacks mCallbacks;

  /**
   * Field initializers run before the constructor body, so the receiver exists when it is
   * registered there.
   */
  private final LoaderCallbacks mLoaderCallbacks = new LoaderCallbacks(this);
  private final ProgressReceiver mProgressReceiver = new ProgressReceiver(this);

  @Keep
  @KeepPublicProtectedClassMembers
  public static final class Builder {
    private final Context mContext;
    private LoaderManager mLoaderManager;
    private Callbacks mCallbacks;

    private Builder(Context context) {
      mContext = context;
    }

    public Builder withLoaderManager(LoaderManager loaderManager) {
      mLoaderManager = loaderManager;
      return this;
    }

    public Builder withCallbacks(Callbacks callbacks) {
      mCallbacks = callbacks;
      return this;
    }

    final Context getContext() {
      return mContext;
    }

    final LoaderManager getLoaderManager() {
      return mLoaderManager;
    }

    final Callbacks getCallbacks() {
      return mCallbacks;
    }

    public final DisposableLoaders build() {
      return new DisposableLoaders(this);
    }
  }

  @Keep
  @KeepPublicProtectedClassMembers
  public interface Callbacks {

    /**
     * Call back when the data is loaded.
     *
     * @param loaderId id of the finished loader
     * @param data     copy of the loaded data
     */
    void onLoadFinished(int loaderId, Bundle data);

    /**
     * Call back when the loader reports progress.
     *
     * @param loaderId id of the reporting loader
     * @param data     progress data sent by the loader
     */
    void onLoadProgress(int loaderId, Bundle data);
  }

  public static Builder create(Context context) {
    return new Builder(context);
  }

  private DisposableLoaders(Builder builder) {
    if (builder == null) {
      throw new IllegalArgumentException();
    }
    mActiveLoaders = new BundleMap();
    mContext = builder.getContext();
    mLoaderManager = builder.getLoaderManager();
    mCallbacks = builder.getCallbacks();
    IntentFilter filter = new IntentFilter(ACTION_ON_PROGRESS);
    filter.addCategory(CATEGORY_LOADER);
    filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
    // Stays registered until onDestroy is called.
    LocalBroadcastManager.getInstance(mContext).registerReceiver(mProgressReceiver, filter);
  }

  @Override
  public final void onDestroy() {
    LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mProgressReceiver);
  }

  /**
   * Call from the activity onSaveInstanceState
   *
   * @param outState state bundle to store the active loaders in
   */
  public final void onSaveInstanceState(Bundle outState) {
    // Saves the argument bundles of loaders that have not finished yet, keyed by loader id.
    outState.putParcelable(STATE_ACTIVE_LOADERS, mActiveLoaders);
  }

  /**
   * Call from the activity onRestoreInstanceState
   *
   * @param inState state bundle to restart the active loaders from
   */
  public final void onRestoreInstanceState(Bundle inState) {
    if (!inState.containsKey(STATE_ACTIVE_LOADERS)) {
      return;
    }
    mActiveLoaders = inState.getParcelable(STATE_ACTIVE_LOADERS);
    if (mActiveLoaders == null) {
      return;
    }
    // Each saved entry still holds its loader class. If the LoaderManager already has a loader
    // with that id, it is reused.
    for (int i = 0; i < mActiveLoaders.size(); i++) {
      mLoaderManager.initLoader(mActiveLoaders.keyAt(i), mActiveLoaders.valueAt(i), mLoaderCallbacks);
    }
  }

  /**
   * Start the loader with specified loader id.<p>
   * Make sure {@link LoaderManager#destroyLoader(int)} called if there is a reason to cancel the loading.
   *
   * @param loaderId    Unique loader id within activity lifecycle
   * @param loaderClass Loader class. Must be a public static class with public
   *                    constructor with parameters of types Context and Bundle
   * @param arguments   Arguments passed to the loader
   */
  public final void load(int loaderId, Class<? extends BundleLoader> loaderClass, Bundle arguments) {
    // Without a LoaderManager, load does nothing.
    if (mLoaderManager == null) {
      return;
    }
    if (arguments == null) {
      arguments = new Bundle();
    }
    // This writes into the caller's bundle, or into a fresh one when none is given.
    arguments.putSerializable(BUNDLE_LOADER_CLASS, loaderClass);
    // If a loader with this id already exists, initLoader keeps it and these arguments are not
    // used.
    mLoaderManager.initLoader(loaderId, arguments, mLoaderCallbacks);
  }

  private Loader<Bundle> onCreateLoader(int id, Bundle arguments) {
    // Snapshot taken before the class key is removed, so the saved state still names the loader
    // class. onRestoreInstanceState needs that key to rebuild the loader.
    Bundle restore = new Bundle(arguments);
    @SuppressWarnings("unchecked")
    Class<? extends BundleLoader> loaderClass = (Class<? extends BundleLoader>) arguments.getSerializable(BUNDLE_LOADER_CLASS);
    // The loader sees only the caller's own arguments, without the class entry.
    arguments.remove(BUNDLE_LOADER_CLASS);
    if (loaderClass == null) {
      throw new IllegalArgumentException("Loader class not specified");
    }

    Loader<Bundle> loader = null;
    try {
      final Constructor<? extends BundleLoader> bundleLoaderConstructor = loaderClass.getConstructor(Context.class, Bundle.class);
      loader = bundleLoaderConstructor.newInstance(mContext, arguments);
    } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      loga(e);
    }
    // Reflection failures are logged and yield null. Only a loader that was actually built is
    // recorded as active.
    if (loader != null) {
      mActiveLoaders.append(id, restore);
    }
    return loader;
  }

  /**
   * A reset loader is also forgotten, so it is not restarted after a state restore.
   */
  private void onLoaderReset(Loader<Bundle> loader) {
    removeLoader(loader.getId());
  }

  private void onLoadFinished(Loader<Bundle> loader, Bundle data) {
    // Copy before removeLoader, because destroying the loader resets it and clears its cached
    // result, which is this same bundle. Without the copy the callback would receive an emptied
    // bundle.
    Bundle finalData = new Bundle(data);
    int loaderId = loader.getId();
    // Each loader runs once. Destroying it on finish means a later load with the same id builds a
    // new loader instead of redelivering the old result.
    removeLoader(loaderId);
    if (hasCallback()) {
      mCallbacks.onLoadFinished(loaderId, finalData);
    }
  }

  private void removeLoader(int loaderId) {
    mLoaderManager.destroyLoader(loaderId);
    mActiveLoaders.remove(loaderId);
  }

  private void onReceive(Context context, Intent intent) {
    if (intent == null) {
      loga("Received null intent");
      return;
    }
    String action = intent.getAction();
    if (TextUtils.equals(ACTION_ON_PROGRESS, action)) {
      Bundle data = intent.getExtras();
      if (data != null) {
        // Without an id extra the progress is reported for loader 0.
        int loaderId = data.getInt(EXTRA_LOADER_ID, DEFAULT_LOADER_ID);
        if (!intent.hasExtra(EXTRA_LOADER_ID)) {
          logw("OnProgress Intent doesn't have loader!");
        } else {
          // The id is removed so the callback receives only the loader's own progress data.
          data.remove(EXTRA_LOADER_ID);
          Loader<?> sender = mLoaderManager == null ? null : mLoaderManager.getLoader(loaderId);
          if (!(sender instanceof BundleLoader)
              || ((BundleLoader) sender).mToken != data.getLong(EXTRA_LOADER_TOKEN, -1L)) {
            return;
          }
          data.remove(EXTRA_LOADER_TOKEN);
        }
        if (hasCallback()) {
          mCallbacks.onLoadProgress(loaderId, data);
        }
      } else {
        logw("Intent '%s' doesn't have any extras!", action);
      }
    } else {
      logw("What the intent: %s?", action);
    }
  }

  private boolean hasCallback() {
    boolean hasCallback = mCallbacks != null;
    if (!hasCallback) {
      logw("Callback not exist!");
    }
    return hasCallback;
  }

  /**
   * Set a new logging level.
   *
   * <p>By default, the logging levels {@code INFO, WARNING, ERROR and ASSERT} are logged.
   *
   * @param enable true to log all levels starting from VERBOSE, false to restore the default level.
   */
  public static void enableDebugLogging(boolean enable) {
    // Log.VERBOSE is the lowest level, so every logging call passes the check.
    sLogLevel = enable ? Log.VERBOSE : Log.INFO;
  }

  /**
   * Change log level of the debugging logs.
   */
  static void setLoggingLevel(int loggingLevel) {
    DisposableLoaders.sLogLevel = loggingLevel;
  }

  private static void logv(@NonNull String msg, Object... args) {
    if (sLogLevel <= Log.VERBOSE) {
      Utils.log(Log.VERBOSE, TAG, LOC, msg, args);
    }
  }

  private static void logv(@NonNull Throwable e) {
    if (sLogLevel <= Log.VERBOSE) {
      Utils.log(Log.VERBOSE, TAG, e);
    }
  }

  private static void logd(@NonNull String msg, Object... args) {
    if (sLogLevel <= Log.DEBUG) {
      Utils.log(Log.DEBUG, TAG, LOC, msg, args);
    }
  }

  private static void logd(@NonNull Throwable e) {
    if (sLogLevel <= Log.DEBUG) {
      Utils.log(Log.DEBUG, TAG, e);
    }
  }

  private static void logi(@NonNull String msg, Object... args) {
    if (sLogLevel <= Log.INFO) {
      Utils.log(Log.INFO, TAG, LOC, msg, args);
    }
  }

  private static void logi(@NonNull Throwable e) {
    if (sLogLevel <= Log.INFO) {
      Utils.log(Log.INFO, TAG, e);
    }
  }

  private static void logw(@NonNull String msg, Object... args) {
    if (sLogLevel <= Log.WARN) {
      Utils.log(Log.WARN, TAG, LOC, msg, args);
    }
  }

  private static void logw(@NonNull Throwable e) {
    if (sLogLevel <= Log.WARN) {
      Utils.log(Log.WARN, TAG, e);
    }
  }

  private static void loge(@NonNull String msg, Object... args) {
    if (sLogLevel <= Log.ERROR) {
      Utils.log(Log.ERROR, TAG, LOC, msg, args);
    }
  }

  private static void loge(@NonNull Throwable e) {
    if (sLogLevel <= Log.ERROR) {
      Utils.log(Log.ERROR, TAG, e);
    }
  }

  private static void loga(@NonNull String msg, Object... args) {
    if (sLogLevel <= Log.ASSERT) {
      Utils.log(Log.ASSERT, TAG, LOC, msg, args);
    }
  }

  private static void loga(@NonNull Throwable e) {
    if (sLogLevel <= Log.ASSERT) {
      Utils.log(Log.ASSERT, TAG, e);
    }
  }

  @KeepName
  @KeepPublicImplementations
  public static abstract class BundleLoader extends AsyncTaskLoader<Bundle> {

    private final Bundle mArguments;
    private Bundle mData = null;
    private final Intent mProgressIntent;
    private CancellationSignal mCancellationSignal;
    private static final AtomicLong sNextToken = new AtomicLong();
    private final long mToken = sNextToken.incrementAndGet();

    /**
     * Create a new {@link Loader} which will return the {@link Bundle} on the main thread.
     *
     * @param context   Can safely be short-cut with more generic implementations, though it
     *                  shouldn't be kept around.
     * @param arguments Get if set initially by {@link DisposableLoaders#load}
     */
    public BundleLoader(Context context, Bundle arguments) {
      super(context);
      mArguments = arguments;
      mProgressIntent = new Intent(ACTION_ON_PROGRESS);
      mProgressIntent.addCategory(CATEGORY_LOADER);
      // Ensures the intent always carries an extras bundle.
      mProgressIntent.putExtras(Bundle.EMPTY);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public final Bundle loadInBackground() {
      // The cancel check and the signal creation share the lock with cancelLoadInBackground. A
      // cancel arriving before this point throws OperationCanceledException; one arriving after is
      // forwarded to the signal.
      synchronized (this) {
        if (isLoadInBackgroundCanceled()) {
          throw new OperationCanceledException();
        }
        mCancellationSignal = new CancellationSignal();
      }

      try {
        return loadInBackground(mArguments);
      } finally {
        // Cleared once the load ends, so a later cancel never touches the signal of a finished
        // load.
        synchronized (this) {
          mCancellationSignal = null;
        }
      }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public final void cancelLoadInBackground() {
      super.cancelLoadInBackground();

      synchronized (this) {
        if (mCancellationSignal != null) {
          mCancellationSignal.cancel();
        }
      }
    }

    /**
     * Non-null only while loadInBackground is running.
     */
    protected final CancellationSignal getCancellationSignal() {
      return mCancellationSignal;
    }

    /**
     * Task progress callback. Broadcasts the data to {@link Callbacks#onLoadProgress}.
     *
     * @param data progress data
     */
    protected final void sendProgress(Bundle data) {
      // After reset the progress bundle is cleared instead of sent. Note that this empties the
      // caller's own bundle.
      if (isReset()) {
        // an async query came in while the loader is stopped
        releaseResources(data);
        return;
      }
      if (!isStarted()) {
        // After the Loader#stopLoading there might be some sort of computation that is going on
        // We want to abort in this case
        return;
      }
      // getExtras() returns a copy, so the previous progress is dropped by replacing the extras
      Intent progressIntent = new Intent(mProgressIntent);
      progressIntent.replaceExtras(Bundle.EMPTY);
      progressIntent.putExtras(data);
      // The id is written after the data, so it wins over any data key with the same name.
      progressIntent.putExtra(EXTRA_LOADER_ID, getId());
      progressIntent.putExtra(EXTRA_LOADER_TOKEN, mToken);
      LocalBroadcastManager.getInstance(getContext()).sendBroadcast(progressIntent);
    }

    @Override
    public final void deliverResult(Bundle data) {
      if (isReset()) {
        // an async query came in while the loader is stopped
        releaseResources(data);
        return;
      }
      // The cached result is replaced before delivery. The old one is released only if it is a
      // different instance, so redelivering the cached bundle in onStartLoading does not clear it.
      Bundle oldData = mData;
      mData = data;

      if (isStarted()) {
        super.deliverResult(data);
      }

      if (oldData != null && oldData != data) {
        releaseResources(oldData);
      }
    }

    @Override
    protected final void onStartLoading() {
      super.onStartLoading();
      // Cached data is delivered again on restart, and a new load runs only when content changed
      // or nothing is cached yet.
      if (mData != null) {
        deliverResult(mData);
      }

      if (takeContentChanged() || mData == null) {
        forceLoad();
      }
    }

    @Override
    protected final void onStopLoading() {
      super.onStopLoading();

      // Attempt to cancel the current load task if possible.
      cancelLoad();
    }

    @Override
    public final void onCanceled(Bundle data) {
      super.onCanceled(data);

      // At this point we can release the resources associated with 'data' if needed.
      releaseResources(data);
    }

    @Override
    protected final void onReset() {
      super.onReset();

      // Ensure the loader is stopped
      onStopLoading();

      // At this point we can release the resources associated with 'mData'if needed.
      if (mData != null) {
        releaseResources(mData);
        mData = null;
      }
    }

    private void releaseResources(Bundle data) {
      // Bundle.EMPTY is a shared instance and is never cleared.
      if (data != null && data != Bundle.EMPTY) {
        data.clear();
      }
    }

    /**
     * Load the data in the background, do not care about the cancellation. Return Bundle with information
     * which would be sent to the UI in callbacks.
     *
     * @return Bundle
     */
    protected abstract Bundle loadInBackground(Bundle arguments);
  }

  private static final class LoaderCallbacks implements LoaderManager.LoaderCallbacks<Bundle> {

    /**
     * A weak reference, so the LoaderManager does not keep DisposableLoaders alive. Once it is
     * collected, callbacks return null or do nothing.
     */
    private final WeakReference<DisposableLoaders> mDisposableLoaders;

    private LoaderCallbacks(DisposableLoaders disposableLoaders) {
      mDisposableLoaders = new WeakReference<>(disposableLoaders);
    }

    @Override
    public final Loader<Bundle> onCreateLoader(int id, Bundle args) {
      DisposableLoaders disposableLoaders = mDisposableLoaders.get();
      if (disposableLoaders == null) {
        return null;
      }
      return disposableLoaders.onCreateLoader(id, args);
    }

    @Override
    public final void onLoadFinished(Loader<Bundle> loader, Bundle data) {
      DisposableLoaders disposableLoaders = mDisposableLoaders.get();
      if (disposableLoaders == null) {
        return;
      }
      disposableLoaders.onLoadFinished(loader, data);
    }

    @Override
    public final void onLoaderReset(Loader<Bundle> loader) {
      DisposableLoaders disposableLoaders = mDisposableLoaders.get();
      if (disposableLoaders == null) {
        return;
      }
      disposableLoaders.onLoaderReset(loader);
    }
  }

  private static final class ProgressReceiver extends BroadcastReceiver {

    /**
     * Same weak-reference rule as LoaderCallbacks. A collected owner makes progress broadcasts be
     * ignored.
     */
    private final WeakReference<DisposableLoaders> mDisposableLoaders;

    private ProgressReceiver(DisposableLoaders disposableLoaders) {
      mDisposableLoaders = new WeakReference<>(disposableLoaders);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
      DisposableLoaders disposableLoaders = mDisposableLoaders.get();
      if (disposableLoaders == null) {
        return;
      }
      disposableLoaders.onReceive(context, intent);
    }
  }
}

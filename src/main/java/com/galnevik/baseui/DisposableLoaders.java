/*
 * Runs one-shot background loaders through an AndroidX LoaderManager. It passes each loader's
 * final Bundle and its progress Bundles to a Callbacks object, then destroys the loader. load()
 * puts the loader class into the arguments, and the shared LoaderCallbacks builds the loader from
 * it by reflection. The arguments of each loader created but not yet finished or reset are kept in
 * mActiveLoaders, so saved state can start those loaders again. Progress travels as local
 * broadcasts from BundleLoader.sendProgress to ProgressReceiver, which checks the loader id and
 * token before forwarding it; onDestroy must undo the receiver registration made by the
 * constructor.
 */
package com.galnevik.baseui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.os.OperationCanceledException;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galnevik.common.internal.Destroyable;
import com.galnevik.common.internal.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import static android.util.Log.ASSERT;
import static android.util.Log.DEBUG;
import static android.util.Log.ERROR;
import static android.util.Log.INFO;
import static android.util.Log.VERBOSE;
import static android.util.Log.WARN;

public final class DisposableLoaders implements Destroyable {
	private static final String BUNDLE_LOADER_CLASS = "loader_class";
	/**
	 * Id used when a progress broadcast has no loader id extra.
	 */
	private static final int DEFAULT_LOADER_ID = 0;
	private static final String TAG = "Disposable Loader";
	
	private static final String STATE_ACTIVE_LOADERS = "active_loaders";

	private static final Locale LOC = Locale.ENGLISH;
	/**
	 * Minimum Android log priority that is printed; at the default INFO, logv and logd print
	 * nothing.
	 */
	private static int sLogLevel = INFO;
	
	private static final String CATEGORY_LOADER = Utils.wrapAction("DISPOSABLE_LOADER");
	private static final String ACTION_ON_PROGRESS = Utils.wrapAction("ON_PROGRESS");
	private static final String EXTRA_LOADER_ID = Utils.wrapExtra("LOADER_ID");
	private static final String EXTRA_LOADER_TOKEN = Utils.wrapExtra("LOADER_TOKEN");
	
	private final Context mContext;
	private final LoaderManager mLoaderManager;
	private final Callbacks mCallbacks;
	
	private final LoaderCallbacks mLoaderCallbacks = new LoaderCallbacks(this);
	private final ProgressReceiver mProgressReceiver = new ProgressReceiver(this);
	
	/**
	 * Maps loader id to a copy of the arguments it was created with, including the loader class,
	 * so onRestoreInstanceState can rebuild it.
	 */
	private BundleMap mActiveLoaders = new BundleMap();
	
	private DisposableLoaders(Builder builder) {
		if (builder == null) {
			throw new IllegalArgumentException();
		}
		
		mContext = builder.getContext();
		mLoaderManager = builder.getLoaderManager();
		mCallbacks = builder.getCallbacks();
		
		IntentFilter filter = new IntentFilter(ACTION_ON_PROGRESS);
		filter.addCategory(CATEGORY_LOADER);
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		// Registered for this object's whole life; onDestroy removes it again.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mProgressReceiver, filter);
	}
	
	public static Builder create(Context context) {
		return new Builder(context);
	}
	
	@Override
	public final void onDestroy() {
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mProgressReceiver);
	}
	
	public final void onSaveInstanceState(Bundle out) {
		out.putParcelable(STATE_ACTIVE_LOADERS, mActiveLoaders);
	}
	
	public final void onRestoreInstanceState(Bundle in) {
		if (!in.containsKey(STATE_ACTIVE_LOADERS)) {
			return;
		}
		
		// Replaces the current map outright, so entries recorded before the restore are dropped.
		mActiveLoaders = in.getParcelable(STATE_ACTIVE_LOADERS);
		if (mActiveLoaders == null) {
			return;
		}
		
		for (int i = 0; i < mActiveLoaders.size(); ++i) {
			// The stored arguments still hold the loader class, so onCreateLoader can build the
			// same loader type again if the LoaderManager has none under this id.
			mLoaderManager.initLoader(mActiveLoaders.keyAt(i), mActiveLoaders.valueAt(i), mLoaderCallbacks);
		}
	}
	
	/**
	 * If mLoaderManager already holds a loader with this id, initLoader reuses it and ignores the
	 * new arguments. The caller's Bundle gets the loader-class key added to it.
	 */
	public final void load(int id, Class<? extends BundleLoader> loaderClass, Bundle args) {
		if (mLoaderManager == null) return;
		
		if (args == null) {
			args = new Bundle();
		}
		args.putSerializable(BUNDLE_LOADER_CLASS, loaderClass);
		mLoaderManager.initLoader(id, args, mLoaderCallbacks);
	}
	
	private Loader<Bundle> onCreateLoader(int id, Bundle bundle) {
		// The copy is taken before the class key is removed, so the saved arguments keep the class
		// while the loader itself sees only the caller's arguments.
		Bundle storedArgs = new Bundle(bundle);
		Class loaderClass = (Class) bundle.getSerializable(BUNDLE_LOADER_CLASS);
		bundle.remove(BUNDLE_LOADER_CLASS); // Extract only arguments to pass to loader
		
		if (loaderClass == null) {
			throw new IllegalArgumentException("Loader class not specified");
		}
		
		Loader<Bundle> loader = null;
		try {
			// Every BundleLoader subclass needs a public (Context, Bundle) constructor; any
			// reflection failure is logged at ASSERT and leaves loader null, and then nothing is
			// recorded.
			Constructor constructor = loaderClass.getConstructor(Context.class, Bundle.class);
			loader = (Loader<Bundle>) constructor.newInstance(mContext, bundle);
		} catch (NoSuchMethodException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			loga(e);
		}
		
		if (loader != null) {
			mActiveLoaders.append(id, storedArgs);
		}
		
		return loader;
	}
	
	private void onLoaderReset(Loader<Bundle> loader) {
		removeLoader(loader.getId());
	}
	
	private void onLoadFinished(Loader<Bundle> loader, Bundle bundle) {
		// The copy is needed because destroying the loader resets it, and onReset clears its
		// cached result, which is this same Bundle object; the shallow copy keeps the entries for
		// the callback.
		Bundle newBundle = new Bundle(bundle);
		int loaderId = loader.getId();
		// Each loader delivers once and is then destroyed, so a later load() with the same id
		// creates a fresh loader.
		removeLoader(loaderId);
		
		if(hasCallback()) {
			mCallbacks.onLoadFinished(loaderId, newBundle);
		}
	}
	
	private void removeLoader(int id) {
		mLoaderManager.destroyLoader(id);
		// Dropping the entry keeps a finished or reset loader from being restarted by
		// onRestoreInstanceState.
		mActiveLoaders.remove(id);
	}
	
	private void onReceive(Context context, Intent intent) {
		if (intent == null) {
			loga("Received null intent");
			return;
		}
		
		String action = intent.getAction();
		if (!TextUtils.equals(ACTION_ON_PROGRESS, action)) {
			logw("What the intent: %s?", action);
			return;
		}
		
		Bundle extras = intent.getExtras();
		if (extras == null) {
			logw("Intent '%s' doesn't have any extras!", action);
			return;
		}
		
		// When the id extra is missing, the progress is still forwarded under id 0 and no token is
		// checked.
		int loaderID = extras.getInt(EXTRA_LOADER_ID, DEFAULT_LOADER_ID);
		if (!intent.hasExtra(EXTRA_LOADER_ID)) {
			logw("OnProgress Intent doesn't have loader!");
		} else {
			// Routing extras are stripped so the callback sees only the loader's own payload.
			extras.remove(EXTRA_LOADER_ID);
			Loader<?> sender = mLoaderManager == null ? null : mLoaderManager.getLoader(loaderID);
			// Drops broadcasts from a loader that is no longer the current one for this id: a
			// destroyed loader with token 3 cannot pass once its replacement has token 4. The
			// default of -1 never matches, because tokens start at 1.
			if (!(sender instanceof BundleLoader)
					|| ((BundleLoader) sender).mToken != extras.getLong(EXTRA_LOADER_TOKEN, -1L)) {
				return;
			}
			extras.remove(EXTRA_LOADER_TOKEN);
		}
		
		if (hasCallback()) {
			mCallbacks.onLoadProgress(loaderID, extras);
		}
	}
	
	/**
	 * Returns whether callbacks were supplied, logging a warning when they were not.
	 */
	private boolean hasCallback() {
		boolean hasCallbacks = mCallbacks != null;
		if (!hasCallbacks) {
			logw("Callback not exist!");
		}
		
		return hasCallbacks;
	}
	
	public static void enableDebugLogging(boolean enabled) {
		sLogLevel = enabled ? VERBOSE : INFO;
	}
	
	static void setLoggingLevel(int level) {
		sLogLevel = level;
	}
	
	/**
	 * The log helpers print only when sLogLevel is at most their priority; at INFO (4), logd (3)
	 * is dropped and logw (5) is printed.
	 */
	private static void logv(String msg, Object... args) {
		if (sLogLevel <= VERBOSE) {
			Utils.log(VERBOSE, TAG, LOC, msg, args);
		}
	}
	
	private static void logv(Throwable t) {
		if (sLogLevel <= VERBOSE) {
			Utils.log(VERBOSE, TAG, t);
		}
	}
	
	private static void logd(String msg, Object... args) {
		if (sLogLevel <= DEBUG) {
			Utils.log(DEBUG, TAG, LOC, msg, args);
		}
	}
	
	private static void logd(Throwable t) {
		if (sLogLevel <= DEBUG) {
			Utils.log(DEBUG, TAG, t);
		}
	}
	
	private static void logi(String msg, Object... args) {
		if (sLogLevel <= INFO) {
			Utils.log(INFO, TAG, LOC, msg, args);
		}
	}
	
	private static void logi(Throwable t) {
		if (sLogLevel <= INFO) {
			Utils.log(INFO, TAG, t);
		}
	}
	
	private static void logw(String msg, Object... args) {
		if (sLogLevel <= WARN) {
			Utils.log(WARN, TAG, LOC, msg, args);
		}
	}
	
	private static void logw(Throwable t) {
		if (sLogLevel <= WARN) {
			Utils.log(WARN, TAG, t);
		}
	}
	
	private static void loge(String msg, Object... args) {
		if (sLogLevel <= ERROR) {
			Utils.log(ERROR, TAG, LOC, msg, args);
		}
	}
	
	private static void loge(Throwable t) {
		if (sLogLevel <= ERROR) {
			Utils.log(ERROR, TAG, t);
		}
	}
	
	private static void loga(String msg, Object... args) {
		if (sLogLevel <= ASSERT) {
			Utils.log(ASSERT, TAG, LOC, msg, args);
		}
	}
	
	private static void loga(Throwable t) {
		if (sLogLevel <= ASSERT) {
			Utils.log(ASSERT, TAG, t);
		}
	}
	
	/**
	 * Only the Context is required; without a LoaderManager load() does nothing, and without
	 * Callbacks results and progress are only logged.
	 */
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
	
	public interface Callbacks {
		void onLoadFinished(int id, Bundle bundle);
		
		void onLoadProgress(int id, Bundle bundle);
	}
	
	/**
	 * Caches its last result and clears the Bundles it drops, so callers must copy any result they
	 * keep after the loader is reset.
	 */
	public static abstract class BundleLoader extends AsyncTaskLoader<Bundle> {
		private final Bundle mArguments;
		private final Intent mProgressIntent = new Intent(ACTION_ON_PROGRESS);
		private Bundle mData = null;
		private static final AtomicLong sNextToken = new AtomicLong();
		/**
		 * Unique for each instance across the process, starting at 1; ProgressReceiver uses it to
		 * tell apart loaders that share an id.
		 */
		private final long mToken = sNextToken.incrementAndGet();
		
		public BundleLoader(Context context, Bundle arguments) {
			super(context);
			mArguments = arguments;
			mProgressIntent.addCategory(CATEGORY_LOADER);
			mProgressIntent.putExtras(Bundle.EMPTY);
		}
		
		protected abstract Bundle loadInBackground(Bundle arguments);
		
		@Override
		public final Bundle loadInBackground() {
			// The arguments are those given to the constructor, without the loader-class key.
			return loadInBackground(mArguments);
		}
		
		/**
		 * Meant to be called from inside loadInBackground(Bundle); the thrown exception ends the
		 * load as canceled.
		 */
		protected final void checkForCancel() {
			if (isLoadInBackgroundCanceled()) {
				throw new OperationCanceledException();
			}
		}
		
		/**
		 * Runs on the loading thread. A reset loader clears the payload and sends nothing, and a
		 * stopped loader's progress is silently dropped.
		 */
		protected final void sendProgress(Bundle bundle) {
			if (isReset()) {
				releaseResources(bundle);
				return;
			}
			
			if (!isStarted()) {
				return;
			}
			
			// getExtras() returns a copy, so the extras are reset through replaceExtras()
			Intent progressIntent = new Intent(mProgressIntent);
			progressIntent.replaceExtras(Bundle.EMPTY);
			// The payload is added before the id and token, so payload keys with those names are
			// overwritten.
			progressIntent.putExtras(bundle);
			progressIntent.putExtra(EXTRA_LOADER_ID, getId());
			progressIntent.putExtra(EXTRA_LOADER_TOKEN, mToken);
			LocalBroadcastManager.getInstance(getContext()).sendBroadcast(progressIntent);
		}
		
		@Override
		public final void deliverResult(Bundle data) {
			if (isReset()) {
				// A result came in while the loader is reset
				releaseResources(data);
				return;
			}
			
			Bundle oldData = mData;
			mData = data;
			
			if (isStarted()) {
				super.deliverResult(data); // If the Loader is started, immediately deliver its result
			}
			
			// At this point we can release the resources associated with 'oldData' if needed; now that the new result is delivered we know that it is no longer in use
			if (oldData != null && oldData != data) {
				releaseResources(oldData);
			}
		}
		
		@Override
		protected final void onStartLoading() {
			super.onStartLoading();
			
			// If we currently have a result available, deliver it immediately
			if (mData != null) {
				deliverResult(mData);
			}
			
			// Has the content changed since we last loaded?
			boolean contentChanged = takeContentChanged();
			// A new load starts only when there is no cached result or content changed since the
			// last one.
			if (contentChanged || mData == null) {
				forceLoad();
			}
		}
		
		@Override
		protected final void onStopLoading() {
			super.onStopLoading();
			// Stopping cancels the running work instead of letting it finish in the background.
			cancelLoad();
		}
		
		/**
		 * Handles a request to cancel a load.
		 */
		@Override
		public final void onCanceled(Bundle data) {
			super.onCanceled(data);
			// Results of a canceled load are cleared because nothing will consume them.
			releaseResources(data);
		}
		
		@Override
		protected final void onReset() {
			super.onReset();
			
			// Ensure the loader is stopped
			onStopLoading();
			// Clears the cached result in place, which also empties the Bundle earlier handed to
			// onLoadFinished.
			if (mData != null) {
				releaseResources(mData);
				mData = null;
			}
		}
		
		private void releaseResources(Bundle bd) {
			if (bd != null) {
				// Clears the Bundle in place, so any other holder of the same object sees it
				// empty.
				bd.clear();
			}
		}
	}
	
	// Loading
	private static final class LoaderCallbacks implements LoaderManager.LoaderCallbacks<Bundle> {
		/**
		 * A weak reference lets the LoaderManager keep these callbacks without keeping
		 * DisposableLoaders alive; once it is collected, creation returns null and other events
		 * are ignored.
		 */
		private final WeakReference<DisposableLoaders> mDisposableLoaders;
		
		private LoaderCallbacks(DisposableLoaders dl) {
			this.mDisposableLoaders = new WeakReference<>(dl);
		}
		
		@Override
		public final Loader<Bundle> onCreateLoader(int id, Bundle bundle) {
			DisposableLoaders disposableLoaders = mDisposableLoaders.get();
			return disposableLoaders == null ? null : disposableLoaders.onCreateLoader(id, bundle);
		}
		
		@Override
		public final void onLoadFinished(Loader<Bundle> loader, Bundle data) {
			DisposableLoaders disposableLoaders = mDisposableLoaders.get();
			if (disposableLoaders == null) return;
			
			disposableLoaders.onLoadFinished(loader, data);
		}
		
		@Override
		public final void onLoaderReset(Loader<Bundle> loader) {
			DisposableLoaders disposableLoaders = mDisposableLoaders.get();
			if (disposableLoaders == null) return;
			
			disposableLoaders.onLoaderReset(loader);
		}
	}
	
	private static final class ProgressReceiver extends BroadcastReceiver {
		/**
		 * Held weakly for the same reason as in LoaderCallbacks; a broadcast arriving after
		 * collection is ignored.
		 */
		private final WeakReference<DisposableLoaders> mDisposableLoaders;
		
		private ProgressReceiver(DisposableLoaders dl) {
			this.mDisposableLoaders = new WeakReference<>(dl);
		}
		
		@Override
		public final void onReceive(Context context, Intent intent) {
			DisposableLoaders disposableLoader = mDisposableLoaders.get();
			if (disposableLoader == null) return;
			
			disposableLoader.onReceive(context, intent);
		}
	}
}

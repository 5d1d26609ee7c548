/*
 * Connects a screen's async sequences to an AsyncScheduler and to DisposableLoaders, both of which
 * report back through one InternalCallbacks object. The scheduler is built in the constructor from
 * the host's initSequences. The loaders exist only between onCreate and onDestroy, so saving,
 * restoring and loader actions must fall inside that window. handleAction routes each action to a
 * loader, to PermissionsManager or to the host, in that order. Loader results return to the
 * scheduler, while progress and sequence outcomes go to the host.
 */
package com.galnevik.internal.baseui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.AnyThread;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.galnevik.internal.common.Destroyable;
import com.galnevik.internal.common.Utils;

import java.lang.ref.WeakReference;
import java.util.Locale;

final class AsyncController
implements Destroyable
{

  interface Callbacks extends AsyncScheduler.Callbacks {

    FragmentActivity getFragmentActivity();
    Fragment getFragment();
    int getPermissionsActionId();
    Class<? extends DisposableLoaders.BundleLoader> getLoaderClassById(int actionId);

    void initSequences(AsyncScheduler.Builder builder);
    void onLoadProgress(int loaderId, Bundle bundle);

  }

  private static final boolean LOG_DEBUG = false;

  private static final String TAG = "AsyncController";
  private static final Locale LOG_LOCALE = Locale.ENGLISH;
  static final int NO_PERMISSIONS_ID = -1;

  @AnyThread
  private static final class InternalCallbacks
  implements
      /**
       * Interface definition for a callback to observe and handle async actions.
       */
      AsyncScheduler.Callbacks,

      /**
       * Interface definition for a callback to be invoked to indicate
       * the progress of a load.
       */
      DisposableLoaders.Callbacks
  {

    /**
     * Held weakly so handing this object to the scheduler and loaders creates no strong path back
     * to the controller; once the controller is collected, notifications are ignored.
     */
    private final WeakReference<AsyncController> mAsyncController;

    InternalCallbacks(AsyncController asyncController) {
      this.mAsyncController = new WeakReference<>(asyncController);
    }

    @Override
    public final void onSequenceCompleted(int sequenceId, Bundle data) {
      final AsyncController asyncController = mAsyncController.get();
      if (asyncController == null)
        return;
      asyncController.onSequenceCompleted(sequenceId, data);
    }

    @Override
    public final void onSequenceFailed(int sequenceId, int actionId, Bundle data) {
      final AsyncController asyncController = mAsyncController.get();
      if (asyncController == null)
        return;
      asyncController.onSequenceFailed(sequenceId, actionId, data);
    }

    @Override
    public final boolean handleAction(int sequenceId, int actionId, Bundle data)
    throws AsyncScheduler.AsyncSchedulerException
    {
      final AsyncController asyncController = mAsyncController.get();
      // A collected controller reports the action as handled.
      if (asyncController == null)
        return true;
      return asyncController.handleAction(sequenceId, actionId, data);
    }

    @Override
    public final void onLoadFinished(int loaderId, Bundle data) {
      final AsyncController asyncController = mAsyncController.get();
      if (asyncController == null)
        return;
      asyncController.onLoadFinished(loaderId, data);
    }

    @Override
    public final void onLoadProgress(int loaderId, Bundle data) {
      final AsyncController asyncController = mAsyncController.get();
      if (asyncController == null)
        return;
      asyncController.onLoadProgress(loaderId, data);
    }

  }

  private final Callbacks mCallbacks;
  private final AsyncScheduler mAsyncScheduler;
  /**
   * Created by the field initializer before the constructor body runs, so it is ready when
   * AsyncScheduler.create receives it.
   */
  private final InternalCallbacks mInternalCallbacks = new InternalCallbacks(this);
  private final int mPermissionsActionId;

  private DisposableLoaders mDisposableLoaders;

  AsyncController(Callbacks callbacks)
  {
    if (callbacks == null)
      throw new IllegalArgumentException();

    mCallbacks = callbacks;

    final AsyncScheduler.Builder builder = AsyncScheduler.create(mInternalCallbacks);
    // The host registers its sequences before build; getPermissionsActionId is read only once,
    // right after.
    mCallbacks.initSequences(builder);
    mAsyncScheduler = builder.build();

    mPermissionsActionId = mCallbacks.getPermissionsActionId();
  }

  /**
   * Must run before restore, save or any loader action, because mDisposableLoaders is null until
   * this point; Utils supplies the context and LoaderManager from the host's activity and
   * fragment.
   */
  final void onCreate() {
    final android.content.Context
        context = Utils.getContext(mCallbacks.getFragmentActivity(), mCallbacks.getFragment());
    final android.support.v4.app.LoaderManager
        loaderManager = Utils.getLoaderManager(mCallbacks.getFragmentActivity(), mCallbacks.getFragment());
    mDisposableLoaders = DisposableLoaders.create(context)
        .withLoaderManager(loaderManager)
        .withCallbacks(mInternalCallbacks)
        .build();
  }

  /**
   * @see Destroyable#onDestroy()
   */
  @CallSuper
  @Override
  public final void onDestroy() {
    // Returns early when onCreate has not run or onDestroy has already run.
    if (mDisposableLoaders == null)
      return;
    mDisposableLoaders.onDestroy();
    mDisposableLoaders = null;
  }

  /**
   * Loaders are restored before the scheduler and saved in the same order, both into the same
   * Bundle.
   */
  final void onRestoreInstanceState(Bundle savedInstanceState) {
    mDisposableLoaders.onRestoreInstanceState(savedInstanceState);
    mAsyncScheduler.onRestoreInstanceState(savedInstanceState);
  }

  final void onSaveInstanceState(Bundle outState) {
    mDisposableLoaders.onSaveInstanceState(outState);
    mAsyncScheduler.onSaveInstanceState(outState);
  }

  final void onRequestPermissionsResult(int requestId, @NonNull String[] permissions, @NonNull int[] grantResults) {
    mAsyncScheduler.onRequestPermissionsResult(requestId, permissions, grantResults);
  }

  final void onActivityResult(int requestId, int resultCode, Intent data) {
    mAsyncScheduler.onActivityResult(requestId, resultCode, data);
  }

  final void onDialogResult(int requestId, int resultCode, Bundle data) {
    mAsyncScheduler.onDialogResult(requestId, resultCode, data);
  }

  /**
   * Start sequences only after onCreate, since loader and permissions actions use
   * mDisposableLoaders, which is set there.
   */
  final void startSequence(int sequenceId, Bundle data) {
    mAsyncScheduler.run(sequenceId, data);
  }

  private void onLoadFinished(int loaderId, Bundle loaderResult) {
    mAsyncScheduler.onLoaderResult(loaderId, loaderResult);
  }

  /**
   * Progress skips the scheduler and goes straight to the host, whereas finished loads go to the
   * scheduler as loader results.
   */
  private void onLoadProgress(int loaderId, Bundle loaderResult) {
    mCallbacks.onLoadProgress(loaderId, loaderResult);
  }

  private void onSequenceCompleted(int sequenceId, Bundle data) {
    mCallbacks.onSequenceCompleted(sequenceId, data);
  }

  private void onSequenceFailed(int sequenceId, int actionId, Bundle data) {
    mCallbacks.onSequenceFailed(sequenceId, actionId, data);
  }

  @SuppressWarnings("SimplifiableIfStatement")
  private boolean handleAction(int sequenceId, int actionId, Bundle data)
  throws AsyncScheduler.AsyncSchedulerException
  {
    // An action id with a loader class always goes to handleLoader, even if it equals the
    // permissions id; only after that are PermissionsManager and then the host tried.
    final Class<? extends DisposableLoaders.BundleLoader> loaderClass = mCallbacks.getLoaderClassById(actionId);
    if (loaderClass != null)
      return handleLoader(sequenceId, data, loaderClass);

    if (actionId == mPermissionsActionId)
      return PermissionsManager.handleAction(mCallbacks.getFragmentActivity(), mCallbacks.getFragment(),
          sequenceId, actionId,
          data, mDisposableLoaders);

    return mCallbacks.handleAction(sequenceId, actionId, data);
  }

  /**
   * Handles a loader action in two calls. Without an "on_loader_result" bundle, it starts the
   * loader with data's "arguments" bundle, which may be null, passing the sequence id, and returns
   * false. With that bundle, "result_data" is merged into data, overwriting equal keys, and it
   * returns true. A null data or result_data throws NullPointerException.
   */
  private boolean handleLoader(int sequenceId, Bundle data, Class<? extends DisposableLoaders.BundleLoader> loaderClass) {
    if (data == null)
      throw new NullPointerException();

    final Bundle
        onLoaderResult = data.getBundle("on_loader_result");
    if (onLoaderResult == null) {
      final Bundle arguments = data.getBundle("arguments");
      mDisposableLoaders.load(sequenceId, loaderClass, arguments);
      return false;
    } else {
      final Bundle resultData = onLoaderResult.getBundle("result_data");
      if (resultData == null)
        throw new NullPointerException();
      data.putAll(resultData);
      return true;
    }
  }

}

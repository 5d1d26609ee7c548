/*
 * Connects a host fragment or activity to an AsyncScheduler and to background loaders. The
 * constructor lets the host register its sequences and builds the scheduler. onCreate then builds
 * the DisposableLoaders, which must exist before state is saved or restored or any loader action
 * runs, and onDestroy releases them. Activity, dialog and permission results from the host go to
 * the scheduler. Each action the scheduler asks for is routed to a loader, to PermissionsManager
 * or back to the host. Scheduler and loader events reach the controller through a weakly held
 * InternalCallbacks and are passed on to the host's Callbacks as completion, failure or progress.
 */
package com.galnevik.baseui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galnevik.common.internal.Destroyable;
import com.galnevik.common.internal.Utils;

import java.lang.ref.WeakReference;
import java.util.Locale;

final class AsyncController implements Destroyable {
    private static final boolean LOG_DEBUG = false;
    static final int NO_PERMISSIONS_ID = -1;
    private static final String TAG = "AsyncController";
    private final AsyncScheduler mAsyncScheduler;
    private final Callbacks mCallbacks;
    /**
     * Null until onCreate and again after onDestroy; every method that uses it assumes it is set,
     * so those calls belong between the two.
     */
    private DisposableLoaders mDisposableLoaders;
    /**
     * Read once at construction; an action with this id goes to PermissionsManager unless the host
     * has already mapped the id to a loader class.
     */
    private final int mPermissionsActionId;
    private static final Locale LOG_LOCALE = Locale.ENGLISH;
    /**
     * Set as a field initialiser, so it already exists when the constructor body passes it to
     * AsyncScheduler.create.
     */
    private final InternalCallbacks mInternalCallbacks = new InternalCallbacks(this);

    /**
     * Host contract. Through AsyncScheduler.Callbacks it also receives handleAction for ids that
     * are neither loaders nor the permissions action, plus completion and failure of sequences.
     */
    interface Callbacks extends AsyncScheduler.Callbacks {
        Fragment getFragment();

        FragmentActivity getFragmentActivity();

        Class<? extends DisposableLoaders.BundleLoader> getLoaderClassById(int actionId);

        int getPermissionsActionId();

        void initSequences(AsyncScheduler.Builder builder);

        void onLoadProgress(int loaderId, Bundle bundle);
    }

    @Override // com.galnevik.common.internal.Destroyable
    public final void onDestroy() {
        // Releases the loaders and drops the reference; state and loader calls after this have no
        // loaders to use.
        this.mDisposableLoaders.onDestroy();
        this.mDisposableLoaders = null;
    }

    AsyncController(@NonNull Callbacks callbacks) {
        if (callbacks == null) {
            throw new IllegalArgumentException();
        }
        this.mCallbacks = callbacks;
        AsyncScheduler.Builder builder = AsyncScheduler.create(this.mInternalCallbacks);
        // The host adds its sequences to the builder here, before build creates the scheduler from
        // it.
        callbacks.initSequences(builder);
        this.mAsyncScheduler = builder.build();
        this.mPermissionsActionId = callbacks.getPermissionsActionId();
    }

    final void onCreate() {
        // Context and loader manager both come from the host's activity or fragment through Utils.
        Context context = Utils.getContext(this.mCallbacks.getFragmentActivity(), this.mCallbacks.getFragment());
        this.mDisposableLoaders = DisposableLoaders.create(context).withLoaderManager(Utils.getLoaderManager(this.mCallbacks.getFragmentActivity(), this.mCallbacks.getFragment())).withCallbacks(this.mInternalCallbacks).build();
    }

    final void onRestoreInstanceState(@Nullable Bundle bundle) {
        // Loaders restore first, then the scheduler reads back its saved running sequences.
        this.mDisposableLoaders.onRestoreInstanceState(bundle);
        this.mAsyncScheduler.onRestoreInstanceState(bundle);
    }

    final void onSaveInstanceState(@NonNull Bundle bundle) {
        this.mDisposableLoaders.onSaveInstanceState(bundle);
        this.mAsyncScheduler.onSaveInstanceState(bundle);
    }

    final void onRequestPermissionsResult(int sequenceId, @NonNull String[] permissions, @NonNull int[] grantResults) {
        this.mAsyncScheduler.onRequestPermissionsResult(sequenceId, permissions, grantResults);
    }

    final void onActivityResult(int sequenceId, int resultCode, @Nullable Intent intent) {
        this.mAsyncScheduler.onActivityResult(sequenceId, resultCode, intent);
    }

    final void onDialogResult(int sequenceId, int resultCode, @Nullable Bundle bundle) {
        this.mAsyncScheduler.onDialogResult(sequenceId, resultCode, bundle);
    }

    final void startSequence(int sequenceId, @Nullable Bundle bundle) {
        this.mAsyncScheduler.run(sequenceId, bundle);
    }

    /**
     * A finished loader re-enters the scheduler, which runs the waiting action again so that
     * handleLoader finds the stored result.
     */
    private void onLoadFinished(int sequenceId, @Nullable Bundle bundle) {
        this.mAsyncScheduler.onLoaderResult(sequenceId, bundle);
    }

    private void onLoadProgress(int loaderId, @Nullable Bundle bundle) {
        this.mCallbacks.onLoadProgress(loaderId, bundle);
    }

    private void onSequenceCompleted(int sequenceId, @Nullable Bundle bundle) {
        this.mCallbacks.onSequenceCompleted(sequenceId, bundle);
    }

    private void onSequenceFailed(int sequenceId, int actionId, @Nullable Bundle bundle) {
        this.mCallbacks.onSequenceFailed(sequenceId, actionId, bundle);
    }

    /**
     * Routing order matters: a loader mapping wins over the permissions id, and only unmatched ids
     * reach the host. Returning false leaves the action at the head of the queue until a result
     * arrives.
     */
    private boolean handleAction(int sequenceId, int actionId, @Nullable Bundle bundle) throws AsyncScheduler.AsyncSchedulerException {
        Class<? extends DisposableLoaders.BundleLoader> loaderClassById = this.mCallbacks.getLoaderClassById(actionId);
        if (loaderClassById != null) {
            return handleLoader(sequenceId, bundle, loaderClassById);
        }
        if (actionId == this.mPermissionsActionId) {
            return PermissionsManager.handleAction(this.mCallbacks.getFragmentActivity(), this.mCallbacks.getFragment(), sequenceId, actionId, bundle, this.mDisposableLoaders);
        }
        return this.mCallbacks.handleAction(sequenceId, actionId, bundle);
    }

    private boolean handleLoader(int sequenceId, @NonNull Bundle bundle, @NonNull Class<? extends DisposableLoaders.BundleLoader> loaderClass) {
        // First pass: there is no loader result, so the loader starts with the sequence's run
        // arguments, which the scheduler stored under BUNDLE_ARGUMENTS, and false pauses the
        // sequence. Second pass, after onLoadFinished: the result data is merged into the shared
        // state, where later actions can read it, and true advances the queue.
        Bundle loaderResult = bundle.getBundle(AsyncScheduler.BUNDLE_ON_LOADER_RESULT);
        if (loaderResult == null) {
            // No result yet: start the loader and wait for it
            this.mDisposableLoaders.load(sequenceId, loaderClass, bundle.getBundle("arguments"));
            return false;
        }
        bundle.putAll(loaderResult.getBundle(AsyncScheduler.BUNDLE_RESULT_DATA));
        return true;
    }

    /**
     * Holds the controller only weakly, so the scheduler and loaders do not keep it reachable;
     * once it is collected, every event is dropped.
     */
    private static final class InternalCallbacks implements AsyncScheduler.Callbacks, DisposableLoaders.Callbacks {
        private final WeakReference<AsyncController> mAsyncController;

        InternalCallbacks(@NonNull AsyncController asyncController) {
            this.mAsyncController = new WeakReference<>(asyncController);
        }

        @Override // com.galnevik.baseui.AsyncScheduler.Callbacks
        public final void onSequenceCompleted(int sequenceId, @Nullable Bundle bundle) {
            AsyncController asyncController = this.mAsyncController.get();
            if (asyncController == null) {
                return;
            }
            asyncController.onSequenceCompleted(sequenceId, bundle);
        }

        @Override // com.galnevik.baseui.AsyncScheduler.Callbacks
        public final void onSequenceFailed(int sequenceId, int actionId, @Nullable Bundle bundle) {
            AsyncController asyncController = this.mAsyncController.get();
            if (asyncController == null) {
                return;
            }
            asyncController.onSequenceFailed(sequenceId, actionId, bundle);
        }

        @Override // com.galnevik.baseui.AsyncScheduler.Callbacks
        public final boolean handleAction(int sequenceId, int actionId, @Nullable Bundle bundle) throws AsyncScheduler.AsyncSchedulerException {
            AsyncController asyncController = this.mAsyncController.get();
            // With the controller gone, the action counts as handled, so the scheduler moves on
            // instead of waiting for a result that will not come.
            return asyncController == null || asyncController.handleAction(sequenceId, actionId, bundle);
        }

        @Override // com.galnevik.baseui.DisposableLoaders.Callbacks
        public final void onLoadFinished(int sequenceId, @Nullable Bundle bundle) {
            AsyncController asyncController = this.mAsyncController.get();
            if (asyncController == null) {
                return;
            }
            asyncController.onLoadFinished(sequenceId, bundle);
        }

        @Override // com.galnevik.baseui.DisposableLoaders.Callbacks
        public final void onLoadProgress(int loaderId, @Nullable Bundle bundle) {
            AsyncController asyncController = this.mAsyncController.get();
            if (asyncController == null) {
                return;
            }
            asyncController.onLoadProgress(loaderId, bundle);
        }
    }
}

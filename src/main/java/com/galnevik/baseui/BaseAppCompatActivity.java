/*
 * Base activity that owns an AsyncController and drives it from the activity lifecycle, permission
 * results, activity results and dialog results. The controller calls back through a private
 * Callbacks object, which holds the activity only weakly and forwards each call to an overridable
 * hook. Subclasses describe sequences in initSequences, map action ids to loader classes, handle
 * actions and then start work with startSequence. Attached fragments are tracked weakly so their
 * instances can be put into saved state. Dialog results from BaseAlert reach the controller first
 * and then every added BaseFragment.
 */
package com.galnevik.baseui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("unused")
public abstract class BaseAppCompatActivity extends AppCompatActivity implements BaseAlert.Callbacks {

    private static final String TAG = BaseAppCompatActivity.class.getSimpleName();

    private static final boolean LOG_DEBUG = false;
    private static final Locale LOG_LOCALE = Locale.ENGLISH;

    /**
     * Declared before mAsyncController because the controller is constructed with it, and field
     * initializers run in declaration order.
     */
    private final Callbacks mCallbacks = new Callbacks(this);
    private final AsyncController mAsyncController = new AsyncController(mCallbacks);
    /**
     * Weak references in attach order, one per fragment; entries for collected fragments are
     * pruned on each attach.
     */
    private final List<WeakReference<Fragment>> mFragments = new ArrayList<>();

    /**
     * Hooks reached through Callbacks; by default they do nothing or return a neutral value (no
     * loader class, true from handleAction, NO_PERMISSIONS_ID).
     */
    protected void initSequences(AsyncScheduler.Builder builder) {
    }

    protected Class<? extends DisposableLoaders.BundleLoader> getLoaderClassById(int actionId) {
        return null;
    }

    protected boolean handleAction(int sequenceId, int actionId, Bundle data) throws AsyncScheduler.AsyncSchedulerException {
        return true;
    }

    protected void onSequenceCompleted(int sequenceId, Bundle data) {
    }

    protected void onSequenceFailed(int sequenceId, int actionId, Bundle data) {
    }

    /**
     * NO_PERMISSIONS_ID is also what Callbacks returns once the activity has been collected.
     */
    protected int getPermissionsActionId() {
        return AsyncController.NO_PERMISSIONS_ID;
    }

    @CallSuper
    protected void onLoadProgress(int loaderId, Bundle progress) {
    }

    /**
     * Hands the sequence id and arguments to the controller, which reports progress and outcome
     * through the Callbacks hooks.
     */
    protected final void startSequence(int sequenceId, Bundle args) {
        mAsyncController.startSequence(sequenceId, args);
    }

    /**
     * Adapter between the controller and the activity; each method reads the weak reference and,
     * if the activity is gone, does nothing or returns null, NO_PERMISSIONS_ID or true.
     */
    private static final class Callbacks implements AsyncController.Callbacks, View.OnFocusChangeListener {
        private final WeakReference<BaseAppCompatActivity> mBaseAppCompatActivity;

        private Callbacks(BaseAppCompatActivity baseAppCompatActivity) {
            mBaseAppCompatActivity = new WeakReference<>(baseAppCompatActivity);
        }

        @Override
        public final void initSequences(AsyncScheduler.Builder builder) {
            final BaseAppCompatActivity baseAppCompatActivity = mBaseAppCompatActivity.get();
            if (baseAppCompatActivity == null) return;
            baseAppCompatActivity.initSequences(builder);
        }

        @Override
        public final Class<? extends DisposableLoaders.BundleLoader> getLoaderClassById(int actionId) {
            final BaseAppCompatActivity baseAppCompatActivity = mBaseAppCompatActivity.get();
            if (baseAppCompatActivity == null) return null;
            return baseAppCompatActivity.getLoaderClassById(actionId);
        }

        @Override
        public final int getPermissionsActionId() {
            final BaseAppCompatActivity baseAppCompatActivity = mBaseAppCompatActivity.get();
            if (baseAppCompatActivity == null) return AsyncController.NO_PERMISSIONS_ID;
            return baseAppCompatActivity.getPermissionsActionId();
        }

        @Override
        public final void onLoadProgress(int loaderId, Bundle progress) {
            final BaseAppCompatActivity baseAppCompatActivity = mBaseAppCompatActivity.get();
            if (baseAppCompatActivity == null) return;
            baseAppCompatActivity.onLoadProgress(loaderId, progress);
        }

        @Override
        public final FragmentActivity getFragmentActivity() {
            // Returns null once the activity has been collected.
            return mBaseAppCompatActivity.get();
        }

        @Override
        public final Fragment getFragment() {
            // The owner here is an activity, so no fragment is reported.
            return null;
        }

        @Override
        public final void onSequenceCompleted(int sequenceId, Bundle data) {
            final BaseAppCompatActivity baseAppCompatActivity = mBaseAppCompatActivity.get();
            if (baseAppCompatActivity == null) return;
            baseAppCompatActivity.onSequenceCompleted(sequenceId, data);
        }

        @Override
        public final void onSequenceFailed(int sequenceId, int actionId, Bundle data) {
            final BaseAppCompatActivity baseAppCompatActivity = mBaseAppCompatActivity.get();
            if (baseAppCompatActivity == null) return;
            baseAppCompatActivity.onSequenceFailed(sequenceId, actionId, data);
        }

        @Override
        public final boolean handleAction(int sequenceId, int actionId, Bundle data) throws AsyncScheduler.AsyncSchedulerException {
            final BaseAppCompatActivity baseAppCompatActivity = mBaseAppCompatActivity.get();
            // A collected activity yields true without calling the hook, the same value the
            // default handleAction returns.
            return baseAppCompatActivity == null || baseAppCompatActivity.handleAction(sequenceId, actionId, data);
        }

        @Override
        @UiThread
        public final void onFocusChange(View v, boolean hasFocus) {
            final BaseAppCompatActivity baseAppCompatActivity = mBaseAppCompatActivity.get();
            if (baseAppCompatActivity == null) return;
            // Only gaining focus hides the keyboard; losing focus is ignored.
            if (hasFocus) {
                baseAppCompatActivity.onFocusReset();
            }
        }
    }

    @Override
    public final void onAttachFragment(Fragment fragment) {
        // Walks backwards so that removing index i does not shift entries not yet visited.
        // Example: with list [A, collected, B] and A attaching again, i=2 keeps B, i=1 drops the
        // collected entry and i=0 drops A; appending A then gives [B, A].
        for (int i = mFragments.size() - 1; i >= 0; i--) {
            final Fragment attached = mFragments.get(i).get();
            if (attached == null || attached == fragment) {
                mFragments.remove(i);
            }
        }
        final WeakReference<Fragment> ref = new WeakReference<>(fragment);
        mFragments.add(ref);
    }

    @Override
    @CallSuper
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controller is created after the superclass and destroyed before it in onDestroy, so
        // its life sits inside the activity's.
        mAsyncController.onCreate();
    }

    @Override
    @CallSuper
    protected void onDestroy() {
        mAsyncController.onDestroy();
        super.onDestroy();
    }

    @Override
    @CallSuper
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A null or empty bundle is not passed to the controller.
        if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
            mAsyncController.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    @CallSuper
    protected void onSaveInstanceState(Bundle outState) {
        // Controller state goes in first; then each fragment that is still added is stored with
        // putFragment, using its tag as the key, before super saves the rest.
        mAsyncController.onSaveInstanceState(outState);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        for (WeakReference<Fragment> fragmentRef : mFragments) {
            final Fragment fragment = fragmentRef.get();
            if (fragment != null && fragment.isAdded()) {
                fragmentManager.putFragment(outState, fragment.getTag(), fragment);
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    @CallSuper
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    @CallSuper
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mAsyncController.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    @CallSuper
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mAsyncController.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    @CallSuper
    public final void onDialogResult(int requestCode, int resultCode, Bundle data) {
        // The controller sees the result first; then every added BaseFragment gets it in attach
        // order, so receivers must tell their own results apart by requestCode.
        mAsyncController.onDialogResult(requestCode, resultCode, data);
        for (WeakReference<Fragment> fragmentRef : mFragments) {
            final Fragment fragment = fragmentRef.get();
            if (fragment != null && fragment.isAdded() && fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).onDialogResult(requestCode, resultCode, data);
            }
        }
    }

    @UiThread
    private void onFocusReset() {
        hideSoftKeyboard();
    }

    private void hideSoftKeyboard() {
        View view = getCurrentFocus();
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of the focused view, or of a newly created view when nothing has
        // focus; flag 0 asks for no special hiding behavior.
        manager.hideSoftInputFromWindow(view == null ? new View(this).getWindowToken() : view.getWindowToken(), 0);
    }
}

/*
 * Base activity that keeps weak references to every attached fragment and forwards lifecycle,
 * permission, activity and dialog results to an AsyncController and to BaseFragment instances. The
 * nested Callbacks object joins the two sides: it is the controller's callback target and the
 * fragment manager's back-stack listener, and it reaches the activity only through a weak
 * reference. onCreate registers the listener and starts the controller, and onDestroy undoes both
 * in reverse order. Whenever the back stack changes, the activity finds the fragment now on top.
 * If the fragment previously on top was popped and carries a "request_id" argument, its result is
 * passed to the new top fragment or to the root fragment.
 */
package com.galnevik.internal.baseui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Subclasses customise behaviour through the protected hook methods, which do nothing or return
 * neutral defaults here.
 */
@Keep
@KeepPublicProtectedClassMembers
@SuppressWarnings("SameReturnValue")
public abstract class BaseAppCompatActivity
        extends AppCompatActivity implements BaseAlert.Callbacks {

    private static final String TAG = "BaseAppCompatActivity";
    private static final boolean LOG_DEBUG = false;
    private static final Locale LOG_LOCALE = Locale.ENGLISH;

    /**
     * Bundle key under which the list index of the top fragment is saved and restored.
     */
    private static final String STATE_TOP_FRAGMENT_INDEX = "top_fragment";

    /**
     * Sentinel index meaning no BaseFragment matches the top back stack entry, including when the
     * back stack is empty.
     */
    private static final int NO_TOP_FRAGMENT = -1;
    /**
     * Field initializers run in declaration order, so mCallbacks must stay above mAsyncController,
     * which receives it; swapping them would hand the controller null.
     */
    private final Callbacks mCallbacks = new Callbacks(this);
    private final AsyncController mAsyncController = new AsyncController(mCallbacks);
    /**
     * Weak references keep this list from holding fragments alive; every reader must therefore
     * handle get() returning null.
     */
    private final List<WeakReference<Fragment>> mFragments = new ArrayList<>();
    /**
     * Non-null only between onCreate and onDestroy; onBackStackChanged and onSaveInstanceState use
     * it without a null check.
     */
    private FragmentManager mFragmentManager = null;
    /**
     * Position in mFragments of the BaseFragment whose back stack entry id matched the top entry
     * at the last back stack change.
     */
    private int mCurrentTopIndex = NO_TOP_FRAGMENT;

    @Override
    public final void onAttachFragment(final Fragment fragment) {
        // Entries are only ever appended, never removed or cleared. A list position therefore
        // stays valid for this instance, which the stored top index relies on; collected fragments
        // remain as empty references. A fragment attached again keeps its first entry.
        for (final WeakReference<Fragment> wRef : mFragments) {
            // Identity comparison, so a different fragment instance with the same tag still gets
            // its own entry.
            if (wRef.get() == fragment) {
                return;
            }
        }
        mFragments.add(new WeakReference<>(fragment));
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragmentManager = getSupportFragmentManager();
        // The same mCallbacks instance must be passed to removeOnBackStackChangedListener in
        // onDestroy, or the listener would stay registered.
        mFragmentManager.addOnBackStackChangedListener(mCallbacks);
        mAsyncController.onCreate();
    }

    @Override
    protected void onDestroy() {
        // Teardown mirrors onCreate in reverse: controller first, then the listener, and only
        // after that is the manager reference dropped.
        mAsyncController.onDestroy();
        mFragmentManager.removeOnBackStackChangedListener(mCallbacks);
        mFragmentManager = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A null or empty bundle leaves the current top index and the controller state untouched.
        if (savedInstanceState == null || savedInstanceState.isEmpty()) {
            return;
        }
        // If the key is absent, the current value is used as the default, so the index stays
        // unchanged.
        mCurrentTopIndex = savedInstanceState.getInt(STATE_TOP_FRAGMENT_INDEX, mCurrentTopIndex);
        mAsyncController.onRestoreInstanceState(savedInstanceState);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mAsyncController.onSaveInstanceState(outState);
        for (final WeakReference<Fragment> wRef : mFragments) {
            final Fragment fragment = wRef.get();
            // Collected fragments and fragments no longer added are skipped; each remaining
            // fragment is stored in outState keyed by its tag.
            if (fragment == null || !fragment.isAdded()) {
                continue;
            }
            mFragmentManager.putFragment(outState, fragment.getTag(), fragment);
        }
        outState.putInt(STATE_TOP_FRAGMENT_INDEX, mCurrentTopIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPostCreate(@Nullable final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public final void onRequestPermissionsResult(
            final int requestCode,
            @NonNull final String[] permissions,
            @NonNull final int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs after super, so the base class dispatch happens before the controller sees the
        // result.
        mAsyncController.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
        );
    }

    @Override
    public final void onActivityResult(
            final int requestCode,
            final int resultCode,
            final Intent data
    ) {
        super.onActivityResult(requestCode, resultCode, data);
        mAsyncController.onActivityResult(
                requestCode,
                resultCode,
                data
        );
    }

    @Override
    public final void onDialogResult(
            final int requestCode,
            final int resultCode,
            final Bundle resultData
    ) {
        // The controller is notified first. Then every added BaseFragment in attach order gets the
        // same result, whatever its requestCode.
        mAsyncController.onDialogResult(
                requestCode,
                resultCode,
                resultData
        );
        for (final WeakReference<Fragment> wRef : mFragments) {
            final Fragment fragment = wRef.get();
            if (fragment != null && fragment.isAdded() && fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).onDialogResult(
                        requestCode,
                        resultCode,
                        resultData
                );
            }
        }
    }

    /**
     * Distributes onClick event to all fragments
     *
     * @param view The view that caused the event
     */
    @CallSuper
    public void onClickWidget(final View view) {
        for (final WeakReference<Fragment> wRef : mFragments) {
            final Fragment fragment = wRef.get();
            // Unlike onDialogResult, there is no isAdded check here, so every BaseFragment still
            // referenced receives the view id.
            if (fragment != null && fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).onClickWidget(view.getId());
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    private void onBackStackChanged() {
        BaseFragment baseFragment = null;
        String tag = null;
        int currentTopIndex = NO_TOP_FRAGMENT;
        // With entries A (id 0) and B (id 1), the top entry is B. The loop picks the first
        // BaseFragment in attach order whose getBackStackEntry() returns 1. With an empty stack,
        // tag stays null and the index stays NO_TOP_FRAGMENT.
        if (mFragmentManager.getBackStackEntryCount() != 0) {
            final FragmentManager.BackStackEntry backStackEntry =
                    mFragmentManager.getBackStackEntryAt(mFragmentManager.getBackStackEntryCount() - 1);
            tag = backStackEntry.getName();
            for (int i = 0; i < mFragments.size(); i++) {
                final Fragment fragment = mFragments.get(i).get();
                if (fragment != null && fragment instanceof BaseFragment) {
                    final BaseFragment baseCandidate = (BaseFragment) fragment;
                    if (baseCandidate.getBackStackEntry() != backStackEntry.getId()) {
                        continue;
                    }
                    baseFragment = baseCandidate;
                    currentTopIndex = i;
                    break;
                }
            }
        }
        final int prevTopIndex = mCurrentTopIndex;
        // The stored index is updated before the hook runs, while prevTopIndex keeps the old top
        // for result delivery below.
        mCurrentTopIndex = currentTopIndex;
        onBackStackChanged(baseFragment, tag);
        if (baseFragment == null) {
            // The root fragment is only a fallback receiver for the result; the hook above has
            // already been called with null.
            baseFragment = getRootFragment();
        }
        // Guards against the sentinel and against an index restored from saved state that is past
        // the end of the current list.
        if (prevTopIndex == NO_TOP_FRAGMENT || prevTopIndex >= mFragments.size()) {
            return;
        }
        final WeakReference<Fragment> wRef = mFragments.get(prevTopIndex);
        if (wRef == null) {
            return;
        }
        final Fragment baseFragmentCandidate = wRef.get();
        if (baseFragmentCandidate == null || !(baseFragmentCandidate instanceof BaseFragment)) {
            return;
        }
        final BaseFragment dialogInitiator = (BaseFragment) baseFragmentCandidate;
        // Only a previous top fragment carrying a "request_id" argument delivers a result.
        if (!dialogInitiator.getArguments().containsKey("request_id")) {
            return;
        }
        // Delivery happens only once the previous top fragment is detached. A null getResultData()
        // becomes ALERT_RESULT_CANCELED (-1) with null data; any bundle becomes ALERT_RESULT_OK
        // (1) with that bundle.
        if (baseFragmentCandidate.isDetached() && baseFragment != null) {
            final Bundle resultData = dialogInitiator.getResultData();
            baseFragment.onDialogResult(
                    dialogInitiator.getArguments().getInt("request_id"),
                    resultData == null ? BaseAlert2.ALERT_RESULT_CANCELED : BaseAlert2.ALERT_RESULT_OK,
                    resultData
            );
        }
    }

    /**
     * Receives the top BaseFragment, or null if none matched, together with the name of the top
     * back stack entry, which is null when the stack is empty.
     */
    protected void onBackStackChanged(@Nullable final BaseFragment baseFragment, @Nullable final String tag) {
        // nothing to do here
    }

    @Nullable
    private BaseFragment getRootFragment() {
        BaseFragment baseFragment = null;
        for (final WeakReference<Fragment> wRef : mFragments) {
            final Fragment fragmentCandidate = wRef.get();
            if (fragmentCandidate == null || !fragmentCandidate.isAdded()) {
                continue;
            }
            if (fragmentCandidate instanceof BaseFragment) {
                baseFragment = (BaseFragment) fragmentCandidate;
                if (baseFragment.isRoot()) {
                    break;
                }
            }
        }
        return baseFragment;
    }

    /**
     * Maps a loader id to a loader class for the controller; null by default.
     */
    @Nullable
    protected Class<? extends DisposableLoaders.BundleLoader> getLoaderClassById(final int loaderId) {
        // nothing to do here
        return null;
    }

    /**
     * @return The permissions action id, -1 by default
     */
    protected int getPermissionsActionId() {
        // nothing to do here
        return AsyncController.NO_PERMISSIONS_ID;
    }

    protected void initSequences(final AsyncScheduler.Builder builder) {
    }

    protected void onSequenceCompleted(final int sequenceId, final Bundle resultData) {
    }

    protected void onSequenceFailed(final int sequenceId, final int subId, final Bundle resultData) {
    }

    protected void onLoadProgress(final int sequenceId, final Bundle resultData) {
    }

    /**
     * Returns true by default; Callbacks also returns true when the activity has been collected.
     */
    protected boolean handleAction(
            final int sequenceId,
            final int actionId,
            final Bundle resultData
    ) throws AsyncScheduler.AsyncSchedulerException {
        return true;
    }

    /**
     * Delegates to the controller, which reports progress, completion and failure back through the
     * hooks above via Callbacks.
     */
    protected final void startSequence(final int sequenceId, @Nullable final Bundle sequenceArgs) {
        mAsyncController.startSequence(sequenceId, sequenceArgs);
    }

    /**
     * Each method returns a neutral value when the activity has been collected: nothing, null,
     * NO_PERMISSIONS_ID or true. This way a callback arriving after destruction does not reach the
     * activity.
     */
    private static final class Callbacks
            implements AsyncController.Callbacks,
            FragmentManager.OnBackStackChangedListener {

        private final WeakReference<BaseAppCompatActivity> mBaseAppCompatActivity;

        private Callbacks(final BaseAppCompatActivity baseAppCompatActivity) {
            super();
            mBaseAppCompatActivity = new WeakReference<>(baseAppCompatActivity);
        }

        @Override
        public final void initSequences(final AsyncScheduler.Builder sequencesBuilder) {
            final BaseAppCompatActivity activity = mBaseAppCompatActivity.get();
            if (activity == null) {
                return;
            }
            activity.initSequences(sequencesBuilder);
        }

        @Override
        public final Class<? extends DisposableLoaders.BundleLoader> getLoaderClassById(final int actionId) {
            final BaseAppCompatActivity activity = mBaseAppCompatActivity.get();
            if (activity == null) {
                return null;
            }
            return activity.getLoaderClassById(actionId);
        }

        @Override
        public final int getPermissionsActionId() {
            final BaseAppCompatActivity activity = mBaseAppCompatActivity.get();
            if (activity == null) {
                return AsyncController.NO_PERMISSIONS_ID;
            }
            return activity.getPermissionsActionId();
        }

        @Override
        public final void onLoadProgress(final int sequenceId, final Bundle resultData) {
            final BaseAppCompatActivity activity = mBaseAppCompatActivity.get();
            if (activity == null) {
                return;
            }
            activity.onLoadProgress(sequenceId, resultData);
        }

        @Override
        public final FragmentActivity getFragmentActivity() {
            // May return null once the activity has been collected.
            return mBaseAppCompatActivity.get();
        }

        @Override
        public final void onSequenceCompleted(final int sequenceId, final Bundle resultData) {
            final BaseAppCompatActivity activity = mBaseAppCompatActivity.get();
            if (activity == null) {
                return;
            }
            activity.onSequenceCompleted(sequenceId, resultData);
        }

        @Override
        public final void onSequenceFailed(
                final int sequenceId,
                final int subId,
                final Bundle resultData
        ) {
            final BaseAppCompatActivity activity = mBaseAppCompatActivity.get();
            if (activity == null) {
                return;
            }
            activity.onSequenceFailed(sequenceId, subId, resultData);
        }

        @Override
        public final boolean handleAction(
                final int sequenceId,
                final int actionId,
                final Bundle resultData
        ) throws AsyncScheduler.AsyncSchedulerException {
            final BaseAppCompatActivity activity = mBaseAppCompatActivity.get();
            // Short-circuits, so handleAction on the activity runs only while it is still
            // reachable.
            return activity == null || activity.handleAction(
                    sequenceId,
                    actionId,
                    resultData
            );
        }

        @Override
        public final void onBackStackChanged() {
            final BaseAppCompatActivity activity = mBaseAppCompatActivity.get();
            if (activity == null) {
                return;
            }
            activity.onBackStackChanged();
        }

        @Override
        public final Fragment getFragment() {
            // Returns null here; the owning activity is exposed only through getFragmentActivity.
            return null;
        }
    }
}

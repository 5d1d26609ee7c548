/*
 * Base fragment that keeps caller arguments and its own state inside the arguments bundle. It
 * builds its view from an optional layout id and routes widget clicks to onClickWidget. It can
 * place itself into a container of an activity or of another fragment: with a back-stack name it
 * is added on top, and without one it replaces the container's contents. An AsyncController is
 * driven from the fragment lifecycle and result callbacks, and calls back through a private
 * Callbacks object that holds the fragment weakly. The instance is retained, and subclass state
 * written in onSaveState lands in the state bundle of the arguments.
 */
package com.galnevik.baseui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.IdRes;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galnevik.common.internal.Reflection;
import com.galnevik.common.internal.Utils;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Simple base implementation for fragments.
 * There are few main rules for using the framework:
 * - any implementation must always store state inside argument bundle object
 * - initialization should happen at onCreate(Bundle, Bundle)
 * - widgets creation should happen at onCreateWidgets()
 * - state should be stored at onSaveState() instead of overriding onSaveInstanceState()
 */
@SuppressWarnings("unused")
public abstract class BaseFragment extends Fragment {

    /**
     * Sentinel from getLayoutId meaning this class inflates no view.
     */
    private static final int NO_LAYOUT = -1;
    /**
     * Passed to setBackgroundResource, where 0 clears the background.
     */
    private static final int NO_BACKGROUND = 0;

    /**
     * Value of mBackStackEntry until open commits a transaction.
     */
    private static final int NO_BACK_STACK_ENTRY = -1;

    private static final String TAG = BaseFragment.class.getSimpleName();

    /**
     * Name of a static field looked up on the runtime class to supply the transaction tag.
     */
    private static final String TAG_FIELD_NAME = "TAG";

    private static final String KEY_STATE = "state";
    private static final String KEY_ARGUMENTS = "arguments";

    private static final boolean LOG_DEBUG = false;
    private static final Locale LOG_LOCALE = Locale.ENGLISH;

    /**
     * One shared listener with no state serves every instance.
     */
    private static final View.OnTouchListener TOUCH_LISTENER = new OpaqueTouchListener();

    private final Callbacks mCallbacks = new Callbacks(this);
    private final AsyncController mAsyncController = new AsyncController(mCallbacks);

    /**
     * Result of the last commit made by open; negative after replace, because that transaction is
     * not on the back stack.
     */
    private int mBackStackEntry = NO_BACK_STACK_ENTRY;
    /**
     * True from inflation in onCreateView until onDestroyView; stays false when getLayoutId
     * returns NO_LAYOUT.
     */
    private boolean mWidgetsAvailable = false;

    /**
     * Only when no arguments exist, an outer bundle holding an empty state bundle is installed
     * through super, bypassing the nesting in setArguments.
     */
    public BaseFragment() {
        if (getArguments() == null) {
            final Bundle args = new Bundle();
            args.putBundle(KEY_STATE, new Bundle());
            super.setArguments(args);
        }
        setRetainInstance(true);
    }

    public final int add(FragmentActivity srcActivity, @IdRes int id, String backStackName) {
        // A non-empty name is required because open treats an empty one as a request to replace.
        if (TextUtils.isEmpty(backStackName)) throw new IllegalArgumentException();
        return open(srcActivity, null, id, backStackName);
    }

    public final int add(Fragment srcFragment, @IdRes int id, String backStackName) {
        if (TextUtils.isEmpty(backStackName)) throw new IllegalArgumentException();
        return open(null, srcFragment, id, backStackName);
    }

    /**
     * Replaces whatever is in the container, without adding to the back stack.
     */
    public final int replace(FragmentActivity srcActivity, @IdRes int id) {
        return open(srcActivity, null, id, null);
    }

    public final int replace(Fragment srcFragment, @IdRes int id) {
        return open(null, srcFragment, id, null);
    }

    private int open(FragmentActivity srcActivity, Fragment srcFragment, @IdRes int id, String backStackName) {
        // The public callers pass exactly one non-null source, and the helper takes the fragment
        // manager from that source.
        final FragmentManager fragmentManager = Utils.getFragmentManager(srcActivity, srcFragment);
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        final String tag;
        // When the lookup finds a value, its string form becomes the tag; otherwise this class's
        // TAG, the simple name BaseFragment, is used.
        final Object staticField = Reflection.getStaticFieldOfClass(getClass(), TAG_FIELD_NAME);
        if (staticField != null) {
            tag = String.valueOf(staticField);
        } else {
            tag = TAG;
        }
        // With a back-stack name, this fragment is stacked over the current one so that back
        // returns to it; without one, the current contents are removed and no transition is used.
        if (!TextUtils.isEmpty(backStackName)) {
            transaction.add(id, this, tag).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(backStackName);
        } else {
            transaction.replace(id, this, tag).setTransition(FragmentTransaction.TRANSIT_NONE);
        }
        // commit runs asynchronously; the returned identifier is a back-stack entry only on the
        // add path and is negative otherwise.
        mBackStackEntry = transaction.commit();
        return mBackStackEntry;
    }

    public final int getBackStackEntry() {
        return mBackStackEntry;
    }

    /**
     * Caller bundles are nested under KEY_ARGUMENTS. The outer bundle and its state bundle are
     * never replaced by them.
     */
    @Override
    public final void setArguments(Bundle args) {
        // A restored outer bundle already carries the state bundle and is installed as it is.
        if (args != null && args.containsKey(KEY_STATE)) {
            super.setArguments(args);
            return;
        }
        // A null bundle is stored as well, which leaves onCreate with null args.
        getArguments().putBundle(KEY_ARGUMENTS, args);
    }

    @CallSuper
    public final BaseFragment withArguments(Bundle args) {
        setArguments(args);
        return this;
    }

    /**
     * Called from onCreate with the nested caller bundle, which may be null, and the state bundle
     * that onSaveState fills.
     */
    protected void onCreate(Bundle args, Bundle state) {
    }

    protected int getLayoutId() {
        return NO_LAYOUT;
    }

    protected int getBackgroundId() {
        return NO_BACKGROUND;
    }

    /**
     * listener is the shared Callbacks; setting it on a view sends that view's id to
     * onClickWidget.
     */
    protected void onCreateWidgets(View widgets, View.OnClickListener listener) {
    }

    /**
     * Receives the state bundle from the arguments rather than outState, so values written here
     * come back through onCreate.
     */
    protected void onSaveState(Bundle state) {
    }

    protected void onClickWidget(int id) {
    }

    protected void onDestroyWidgets() {
    }

    /**
     * Lets code outside the view callbacks check that widgets exist before touching them.
     */
    protected final boolean isWidgetsAvailable() {
        return mWidgetsAvailable;
    }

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

    protected int getPermissionsActionId() {
        return AsyncController.NO_PERMISSIONS_ID;
    }

    @CallSuper
    protected void onLoadProgress(int loaderId, Bundle progress) {
    }

    /**
     * Adapter between the controller and the fragment; once the fragment is gone, each method does
     * nothing or returns null, NO_PERMISSIONS_ID or true.
     */
    private static final class Callbacks implements AsyncController.Callbacks, View.OnClickListener {
        private final WeakReference<BaseFragment> mBaseFragment;

        private Callbacks(BaseFragment baseFragment) {
            mBaseFragment = new WeakReference<>(baseFragment);
        }

        @Override
        public final void initSequences(AsyncScheduler.Builder builder) {
            final BaseFragment baseFragment = mBaseFragment.get();
            if (baseFragment == null) return;
            baseFragment.initSequences(builder);
        }

        @Override
        public final Class<? extends DisposableLoaders.BundleLoader> getLoaderClassById(int actionId) {
            final BaseFragment baseFragment = mBaseFragment.get();
            if (baseFragment == null) return null;
            return baseFragment.getLoaderClassById(actionId);
        }

        @Override
        public final int getPermissionsActionId() {
            final BaseFragment baseFragment = mBaseFragment.get();
            if (baseFragment == null) return AsyncController.NO_PERMISSIONS_ID;
            return baseFragment.getPermissionsActionId();
        }

        @Override
        public final void onLoadProgress(int loaderId, Bundle progress) {
            final BaseFragment baseFragment = mBaseFragment.get();
            if (baseFragment == null) return;
            baseFragment.onLoadProgress(loaderId, progress);
        }

        @Override
        public final FragmentActivity getFragmentActivity() {
            final BaseFragment baseFragment = mBaseFragment.get();
            if (baseFragment == null) return null;
            // Also null while the fragment is not attached to an activity.
            return baseFragment.getActivity();
        }

        @Override
        public final Fragment getFragment() {
            return mBaseFragment.get();
        }

        @Override
        public final void onSequenceCompleted(int sequenceId, Bundle data) {
            final BaseFragment baseFragment = mBaseFragment.get();
            if (baseFragment == null) return;
            baseFragment.onSequenceCompleted(sequenceId, data);
        }

        @Override
        public final void onSequenceFailed(int sequenceId, int actionId, Bundle data) {
            final BaseFragment baseFragment = mBaseFragment.get();
            if (baseFragment == null) return;
            baseFragment.onSequenceFailed(sequenceId, actionId, data);
        }

        @Override
        public final boolean handleAction(int sequenceId, int actionId, Bundle data) throws AsyncScheduler.AsyncSchedulerException {
            final BaseFragment baseFragment = mBaseFragment.get();
            return baseFragment == null || baseFragment.handleAction(sequenceId, actionId, data);
        }

        @Override
        public final void onClick(View v) {
            final BaseFragment baseFragment = mBaseFragment.get();
            if (baseFragment == null) return;
            // Clicks are reported by view id only, so views need distinct ids to be told apart.
            if (v != null) {
                baseFragment.onClickWidget(v.getId());
            }
        }
    }

    @Override
    @CallSuper
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle state = getArguments().getBundle(KEY_STATE);
        // The controller is created before the subclass hook runs.
        mAsyncController.onCreate();
        onCreate(getArguments().getBundle(KEY_ARGUMENTS), state);
    }


    @Override
    @CallSuper
    public final void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Fragments have no onRestoreInstanceState, so the controller restores here, and only from
        // a non-empty bundle.
        if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
            mAsyncController.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    @CallSuper
    public final void onSaveInstanceState(Bundle outState) {
        // Subclass state goes into the arguments bundle, which is kept with the fragment; only
        // controller state goes into outState.
        onSaveState(getArguments().getBundle(KEY_STATE));
        mAsyncController.onSaveInstanceState(outState);
    }

    @Override
    @CallSuper
    public void onDestroy() {
        mAsyncController.onDestroy();
        super.onDestroy();
    }

    @Override
    @CallSuper
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final int id = getLayoutId();
        if (id == NO_LAYOUT) {
            // With no layout, the superclass result is returned, and the widget hooks and touch
            // listener are skipped.
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(id, container, false);
        // Set before onCreateWidgets so that the hook, and anything it calls, sees the widgets as
        // available.
        mWidgetsAvailable = true;
        onCreateWidgets(view, mCallbacks);
        view.setBackgroundResource(getBackgroundId());
        // Consuming every touch keeps touches from reaching fragments that add has stacked
        // underneath.
        view.setOnTouchListener(TOUCH_LISTENER);
        return view;
    }

    @Override
    @CallSuper
    public final void onDestroyView() {
        View view = getView();
        // onDestroyWidgets runs only when a view was created; the flag is cleared either way
        // before super.
        if (view != null) {
            onDestroyWidgets();
            view.setOnTouchListener(null);
        }
        mWidgetsAvailable = false;
        super.onDestroyView();
    }

    @Override
    @CallSuper
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mAsyncController.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    @CallSuper
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mAsyncController.onActivityResult(requestCode, resultCode, data);
    }

    @CallSuper
    public final void onDialogResult(int requestCode, int resultCode, Bundle data) {
        mAsyncController.onDialogResult(requestCode, resultCode, data);
    }

    /** Consumes every touch so that touches do not pass through to views below the fragment. */
    private static class OpaqueTouchListener implements View.OnTouchListener {
        @Override
        @MainThread
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }

    }

    protected final void startSequence(int sequenceId, Bundle args) {
        mAsyncController.startSequence(sequenceId, args);
    }
}

/*
 * Provides a retained fragment base that nests the caller's arguments and a persistent state
 * bundle inside its own arguments. It hands asynchronous sequence work to an AsyncController,
 * which calls back into the fragment through a Callbacks object holding only a weak reference.
 * add, replace and close commit or pop fragment transactions and record the resulting back stack
 * entry. Subclasses override no-op hooks for layout, widgets, sequences, loaders and results. The
 * framework lifecycle methods are final and fix the call order: controller first in onCreate,
 * restore then initial sequence in onViewStateRestored, and subclass state before controller state
 * when saving.
 */
package com.galnevik.internal.baseui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.galnevik.internal.common.Reflection;
import com.galnevik.internal.common.Utils;

import java.lang.ref.WeakReference;
import java.util.Locale;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public abstract class BaseFragment extends Fragment {

    private static final boolean LOG_DEBUG = false;

    /**
     * Name of a static field looked up by reflection on the concrete subclass; its value becomes
     * the transaction tag.
     */
    private static final String TAG_FIELD_NAME = "TAG";

    /**
     * Stored at the top level of the arguments, beside the state and nested argument bundles, and
     * only when open receives a request id other than -1.
     */
    public static final String KEY_REQUEST_ID = "request_id";

    /**
     * Holds the caller's own bundle passed to setArguments, so it can be replaced without touching
     * the other entries.
     */
    private static final String KEY_ARGUMENTS = "arguments";
    /**
     * Holds the bundle given to onSaveState and later to onCreate as state; because it sits inside
     * the arguments, it is kept whenever the arguments are.
     */
    private static final String KEY_STATE = "state";

    /**
     * Back stack name from add; replace never stores one, so an earlier value stays in place.
     */
    private static final String KEY_ARGS_STACK = "stack";

    private static final int NO_BACK_STACK_ENTRY = -1;
    private static final int NO_LAYOUT = -1;
    private static final int NO_INITIAL_SEQUENCE = -1;

    private static final int NO_REQUEST_ID = -1;
    /**
     * Passed to setBackgroundResource by default; a resource id of 0 removes the background.
     */
    private static final int NO_BACKGROUND = 0;

    private static final String TAG = BaseFragment.class.getSimpleName();

    private static final Locale LOG_LOCALE = Locale.ENGLISH;

    /**
     * Shared by every instance because it keeps no state.
     */
    private static final View.OnTouchListener TOUCH_LISTENER = new OpaqueTouchListener();

    /**
     * Serves both as the controller's callback target and as the click listener handed to
     * onCreateWidgets.
     */
    private final Callbacks mCallbacks = new Callbacks(this);

    private final AsyncController mAsyncController = new AsyncController(mCallbacks);

    /**
     * Result of commitAllowingStateLoss in open: the back stack entry id after add, a negative
     * number after replace.
     */
    private int mBackStackEntry = NO_BACK_STACK_ENTRY;
    /**
     * True only from a layout inflation in onCreateView until onDestroyView.
     */
    private boolean mWidgetsAvailable = false;
    /**
     * Set by close just before the back stack pop and read through getResultData by code in this
     * package.
     */
    private Bundle mResultData = null;

    /**
     * A new fragment has no arguments, so the outer bundle with an empty state bundle is installed
     * here. super.setArguments is called directly because the overridden setArguments would nest
     * the bundle under KEY_ARGUMENTS instead. setRetainInstance(true) keeps the instance, and with
     * it the controller, across configuration changes.
     */
    public BaseFragment() {
        if (getArguments() == null) {
            final Bundle attachments = new Bundle();
            attachments.putBundle(KEY_STATE, new Bundle());
            super.setArguments(attachments);

        }
        setRetainInstance(true);
    }

    /**
     * arguments is null when setArguments was never called; state is the KEY_STATE bundle that
     * onSaveState writes into.
     */
    protected void onCreate(Bundle arguments, Bundle state) {
        // Do nothing
    }

    protected void onDestroyWidgets() {
        // Do nothing
    }

    protected void onCreateWidgets(View fragment, View.OnClickListener onClickListener) {
        // Do nothing
    }

    /**
     * Runs only once the fragment has been created; earlier calls just store the bundle for
     * onCreate.
     */
    protected void onArgumentsChanged(@Nullable Bundle arguments) {
        // Do nothing
    }

    protected final boolean isWidgetsAvailable() {
        return mWidgetsAvailable;
    }

    protected int getBackgroundId() {
        return NO_BACKGROUND;
    }

    /**
     * Returning a real layout id turns on inflation, the widget hooks, the background and the
     * touch-consuming listener in onCreateView.
     */
    protected int getLayoutId() {
        return NO_LAYOUT;
    }

    protected final void startSequence(int sequenceId, Bundle arguments) {
        mAsyncController.startSequence(sequenceId, arguments);
    }

    /**
     * The default returns true for every action, as Callbacks also does once the fragment is gone.
     */
    protected boolean handleAction(int sequenceId, int actionId, Bundle message) throws AsyncScheduler.AsyncSchedulerException {
        return true;
    }

    protected void onClickWidget(int widgetId) {
        // Do nothing
    }

    protected void onSequenceFailed(int sequenceId, int errorCode, Bundle arguments) {
        // Do nothing
    }

    protected void initSequences(AsyncScheduler.Builder builder) {
        // Do nothing
    }

    protected void onSequenceCompleted(int sequenceId, Bundle result) {
        // Do nothing
    }

    protected Class<? extends DisposableLoaders.BundleLoader> getLoaderClassById(int actionId) {
        return null;
    }

    protected void onLoadProgress(int loaderId, Bundle params) {
        // Do nothing
    }

    protected void onSaveState(Bundle state) {
        // Do nothing
    }

    protected boolean isRoot() {
        return false;
    }

    /**
     * Any value other than -1 makes onViewStateRestored start this sequence, with
     * getInitialSequenceParams, each time view state is restored.
     */
    protected int getInitialSequenceId() {
        return NO_INITIAL_SEQUENCE;
    }

    protected Bundle getInitialSequenceParams() {
        return null;
    }

    protected int getPermissionsActionId() {
        return NO_REQUEST_ID;
    }

    @Nullable
    final Bundle getResultData() {
        return mResultData;
    }

    final int getBackStackEntry() {
        return mBackStackEntry;
    }

    /**
     * Requires a non-empty stack name and throws IllegalArgumentException otherwise, so open
     * always takes the add-with-back-stack path.
     */
    public final int add(@NonNull FragmentActivity activity, @IdRes int containerViewId, @NonNull String stackName, int requestId) {
        if (TextUtils.isEmpty(stackName)) {
            throw new IllegalArgumentException();
        }
        return open(activity, null, containerViewId, stackName, requestId);
    }

    public final int add(@NonNull Fragment parentFragment, @IdRes int containerViewId, @NonNull String stackName, int requestId) {
        if (TextUtils.isEmpty(stackName)) {
            throw new IllegalArgumentException();
        }
        return open(null, parentFragment, containerViewId, stackName, requestId);
    }

    /**
     * Passes no stack and no request id, so open replaces the container content without a back
     * stack entry.
     */
    public final int replace(FragmentActivity activity, @IdRes int containerViewId) {
        return open(activity, null, containerViewId, null, NO_REQUEST_ID);
    }

    public final int replace(Fragment parentFragment, @IdRes int containerViewId) {
        return open(null, parentFragment, containerViewId, null, NO_REQUEST_ID);
    }

    /**
     * Exactly one of activity or parentFragment is non-null, and Utils.getFragmentManager is given
     * both. Example: add(activity, id, "main", 7) stores request_id=7 and stack="main", adds with
     * TRANSIT_FRAGMENT_OPEN, and returns the new back stack entry id. commitAllowingStateLoss also
     * commits after the host has saved its state.
     */
    private int open(FragmentActivity activity, Fragment parentFragment, @IdRes int containerViewId, String stack, int requestId) {
        if (requestId != NO_REQUEST_ID) {
            getArguments().putInt(KEY_REQUEST_ID, requestId);
        }
        if (!TextUtils.isEmpty(stack)) {
            getArguments().putString(KEY_ARGS_STACK, stack);
        }
        final FragmentManager supportFragmentManager = Utils.getFragmentManager(activity, parentFragment);
        final FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
        // If the subclass declares a static TAG field, its string value becomes the tag; a null
        // lookup falls back to "BaseFragment".
        final Object fieldTag = Reflection.getStaticFieldOfClass(getClass(), TAG_FIELD_NAME);
        final String tag;
        if (fieldTag != null) {
            tag = String.valueOf(fieldTag);
        } else {
            tag = TAG;
        }

        if (!TextUtils.isEmpty(stack)) {
            fragmentTransaction.add(containerViewId, this, tag)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(stack);
        } else {
            fragmentTransaction.replace(containerViewId, this, tag)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }
        mBackStackEntry = fragmentTransaction.commitAllowingStateLoss();
        return mBackStackEntry;
    }

    /**
     * Returns without storing the result when no fragment manager is available. Otherwise it pops
     * the manager's top back stack entry, a pop that runs asynchronously.
     */
    public final void close(@NonNull Bundle resultData) {
        final FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) {
            // Fragment is not attached or LifeCycle is over. It can happen. Do nothing.
            return;
        }
        mResultData = resultData;
        fragmentManager.popBackStack();
    }

    /**
     * Calls super only for a saved outer bundle handed back on re-creation, recognised by its
     * KEY_STATE bundle. Otherwise the caller's bundle is nested under KEY_ARGUMENTS, so the state,
     * request id and stack name entries stay in place.
     */
    @Override
    public final void setArguments(Bundle bundle) {
        if (bundle != null && bundle.get(KEY_STATE) instanceof Bundle) {
            super.setArguments(bundle);
            return;
        }
        // A null bundle is stored too, which clears earlier caller arguments.
        getArguments().putBundle(KEY_ARGUMENTS, bundle);

        // Before creation the bundle is only stored; onCreate reads it from KEY_ARGUMENTS.
        if (!Reflection.isFragmentCreated(this)) {
            return;
        }
        onArgumentsChanged(bundle);
    }

    /**
     * Fluent form of setArguments, returning this for chaining with add or replace.
     */
    public final BaseFragment withArguments(Bundle bundle) {
        setArguments(bundle);
        return this;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The controller is set up before the subclass hook runs.
        mAsyncController.onCreate();

        final Bundle arguments = getArguments().getBundle(KEY_ARGUMENTS);
        final Bundle state = getArguments().getBundle(KEY_STATE);

        onCreate(arguments, state);

    }

    @Override
    public final void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Saved state is null on first creation, so the controller is restored only on re-creation
        // with a non-empty bundle.
        if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
            mAsyncController.onRestoreInstanceState(savedInstanceState);
        }
        final int initialSequenceId = getInitialSequenceId();
        if (initialSequenceId != NO_INITIAL_SEQUENCE) {
            startSequence(initialSequenceId, getInitialSequenceParams());
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // The subclass writes into the KEY_STATE bundle inside the arguments, not into outState;
        // only the controller writes into outState.
        onSaveState(getArguments().getBundle(KEY_STATE));
        mAsyncController.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // The controller is shut down before the framework's own teardown.
        mAsyncController.onDestroy();
        super.onDestroy();
    }

    @Override
    @Nullable
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view;
        final int layoutId = getLayoutId();
        if (layoutId != NO_LAYOUT) {
            view = inflater.inflate(layoutId, container, false);
            mWidgetsAvailable = true;
            onCreateWidgets(view, mCallbacks);
            // The background is applied after onCreateWidgets, so it overrides one set there on
            // the root view.
            view.setBackgroundResource(getBackgroundId());

            // Touches that reach the root view are consumed and do not pass to views below this
            // fragment.
            view.setOnTouchListener(TOUCH_LISTENER);
        } else {
            // Without a layout, the default Fragment.onCreateView returns null, and the widget
            // flag stays false.
            view = super.onCreateView(inflater, container, savedInstanceState);
        }

        return view;
    }

    @Override
    public final void onDestroyView() {
        // The view is null when no layout was inflated, so onDestroyWidgets runs only after
        // onCreateWidgets did.
        final View view = getView();
        if (view != null) {
            onDestroyWidgets();
            view.setOnTouchListener(null);
        }
        mWidgetsAvailable = false;
        super.onDestroyView();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The controller sees permission results after the framework handling.
        mAsyncController.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mAsyncController.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Not a framework callback; dialog code must call it to reach the controller.
     */
    public final void onDialogResult(int requestCode, int resultCode, Bundle data) {
        mAsyncController.onDialogResult(requestCode, resultCode, data);
    }

    /**
     * Each callback dereferences the weak reference first and, once the fragment is gone, returns
     * a default (null, -1 or true) or does nothing, so the controller never keeps the fragment
     * reachable through it.
     */
    private static final class Callbacks implements AsyncController.Callbacks, View.OnClickListener {

        private final WeakReference<BaseFragment> mBaseFragment;

        private Callbacks(BaseFragment baseFragment) {
            mBaseFragment = new WeakReference<>(baseFragment);
        }

        @Override
        public final void initSequences(AsyncScheduler.Builder builder) {
            final BaseFragment baseFragment = mBaseFragment.get();
            if (baseFragment == null) {
                return;
            }
            baseFragment.initSequences(builder);
        }

        @Override
        public final Class<? extends DisposableLoaders.BundleLoader> getLoaderClassById(int actionId) {
            final BaseFragment baseFragment = mBaseFragment.get();
            if (baseFragment == null) {
                return null;
            }
            return baseFragment.getLoaderClassById(actionId);
        }

        @Override
        public final int getPermissionsActionId() {
            final BaseFragment baseFragment = mBaseFragment.get();
            if (baseFragment == null) {
                return NO_REQUEST_ID;
            }
            return baseFragment.getPermissionsActionId();
        }

        @Override
        public final void onLoadProgress(int loaderId, Bundle params) {
            final BaseFragment baseFragment = mBaseFragment.get();
            if (baseFragment == null) {
                return;
            }
            baseFragment.onLoadProgress(loaderId, params);
        }

        @Override
        public final FragmentActivity getFragmentActivity() {
            final BaseFragment baseFragment = mBaseFragment.get();
            if (baseFragment == null) {
                return null;
            }
            return baseFragment.getActivity();
        }

        /**
         * May return null once the fragment has been collected.
         */
        @Override
        public final Fragment getFragment() {
            return mBaseFragment.get();
        }

        @Override
        public final void onSequenceCompleted(int sequenceId, Bundle result) {
            final BaseFragment baseFragment = mBaseFragment.get();
            if (baseFragment == null) {
                return;
            }
            baseFragment.onSequenceCompleted(sequenceId, result);
        }

        @Override
        public final void onSequenceFailed(int sequenceId, int errorCode, Bundle arguments) {
            final BaseFragment baseFragment = mBaseFragment.get();
            if (baseFragment == null) {
                return;
            }
            baseFragment.onSequenceFailed(sequenceId, errorCode, arguments);
        }

        @Override
        public final boolean handleAction(int sequenceId, int actionId, Bundle message) throws AsyncScheduler.AsyncSchedulerException {
            final BaseFragment baseFragment = mBaseFragment.get();
            if (baseFragment == null) {
                return true;
            }
            return baseFragment.handleAction(sequenceId, actionId, message);
        }

        /**
         * Maps a click to the view id only; a null view is ignored.
         */
        @Override
        public final void onClick(View v) {
            final BaseFragment baseFragment = mBaseFragment.get();
            if (baseFragment == null || v == null) {
                return;
            }
            baseFragment.onClickWidget(v.getId());
        }
    }

    private static class OpaqueTouchListener implements View.OnTouchListener {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes every event.
            return true;
        }
    }

}

/*
 * A retained fragment with no view that passes three kinds of events to the host activity, which
 * must implement Callbacks. Broadcasts and forwarded intents go through a registered receiver,
 * which queues them while no activity is attached. Cursor queries started by load() report back
 * through a loader callback that holds the fragment only weakly. A session countdown runs on a
 * shared scheduled pool and posts messages to a handler made in onCreate. Because the instance is
 * retained, onCreate and onDestroy bracket its whole lifetime, while onAttach and onDetach rebind
 * the receiver to each new activity.
 */
package com.galnevik.sellanor.gui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galnevik.sellanor.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A retained {@link Fragment} that delivers broadcasts, loader results and session timer ticks
 * to the {@link Callbacks} of the attached activity.
 * <p>
 * {@link HomeFragment} is retained so that its state survives configuration changes
 * of the activity.
 * <p>
 * {@link #onDestroy()} destroys all attached listeners, in other words - it is a
 * destructor of this class.
 */
public final class HomeFragment extends Fragment {
    static final String TAG = HomeFragment.class.getName();
    /**
     * Context of the attached activity; null after onDetach until the next attach.
     */
    private Context mContext = null;

    //Load
    private static final String EXTRA_URI = "com.sellanor.extras.URI";
    private static final String EXTRA_PROJECTION = "com.sellanor.extras.PROJECTION";
    private static final String EXTRA_SELECTION = "com.sellanor.extras.SELECTION";
    private static final String EXTRA_SELECTION_ARGS = "com.sellanor.extras.SELECTION_ARGS";
    private static final String EXTRA_SORT_ORDER = "com.sellanor.extras.SORT_ORDER";

    /**
     * Ids already given to the LoaderManager, each the hash code of a URI; load() uses them to
     * choose restart over init, and destroyLoader() uses them to destroy every loader.
     */
    private final ArrayList<Integer> mLoaderIds = new ArrayList<>();
    private LoaderCallbacks mLoaderCallbacks = null;

    //Handle
    // Session timer
    private static final ScheduledExecutorService SCHEDULED_EXECUTOR_SERVICE;
    static {
        // One pool shared by every instance and sized to the processor count; it runs the session
        // timer ticks off the thread that handles the messages.
        SCHEDULED_EXECUTOR_SERVICE = Executors.newScheduledThreadPool(
                Runtime.getRuntime().availableProcessors());
    }
    /**
     * Volatile because the timer reads the handler from a pool thread; it is set in createHandler
     * and nulled in destroyHandler.
     */
    private volatile Handler mSessionHandler;

    private HomeReceiver mBroadcastReceiver = null;

    // Session timer
    private UpdateSessionTimer mUpdateSessionTimer = null;

    private static final String ARG_INTENT = "intent";

    /**
     * Restored from the arguments in onCreate and set to true by a post delayed 5000 ms;
     * onCreateView only prints it.
     */
    private boolean mFlag = false;

    /**
     * Required empty public constructor.
     */
    public HomeFragment() { setRetainInstance(true); }

    /**
     * Deprecated in API level {@value Build.VERSION_CODES#M}; from then on
     * {@link #onAttach(Context)} does the internal attach.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        onAttachHoneycomb(activity);
        // From M on, the platform calls onAttach(Context), whose base implementation forwards
        // here, so returning keeps onAttachInternal from running twice; below M, this overload is
        // the only attach callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return;
        }
        onAttachInternal(activity);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onAttach(Context context) {
        // super.onAttach(context) calls back into onAttach(Activity) for an activity host, which
        // then returns early.
        onAttachMarshmallow(context);
        onAttachInternal(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private final void onAttachHoneycomb(final Activity activity) {
        super.onAttach(activity);
    }

    private final void onAttachMarshmallow(final Context context) {
        super.onAttach(context);
    }

    private final void onAttachInternal(final Context context) {
        mContext = context;
        // The receiver exists only after the first onCreate, so the first attach just stores the
        // context; each later attach rebinds the receiver, which throws if the new activity lacks
        // Callbacks and replays queued broadcasts to it.
        if (mBroadcastReceiver != null) {
            mBroadcastReceiver.onAttach(mContext);
        }
    }

    /**
     * Automatically clears field of this class, in other words - destroyer of internal links.
     */

    @Override
    public final void onDetach() {
        // Switching the receiver back to queueing keeps broadcasts that arrive while the activity
        // is being recreated.
        if (mBroadcastReceiver != null) {
            mBroadcastReceiver.onDetach();
        }
        mContext = null;
        super.onDetach();
    }

    /**
     * Automatically initiates fields of this class, in other words - constructor of internal links.
     */

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createLoader();
        // The context stored by onAttachInternal must implement Callbacks; the receiver registers
        // itself at once and calls onInit with the intent from the arguments.
        mBroadcastReceiver = new HomeReceiver(mContext, (Intent) getArguments().getParcelable(ARG_INTENT));
        createHandler();
        if (getArguments() == null) { return; }
        mFlag = getArguments().getBoolean("SOME_BOOL", mFlag);
        // The Handler binds to the looper of the thread running onCreate, so the flag changes on
        // that thread after 5000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mFlag = true;
            }
        },5000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        System.out.println("HomeFragment.onCreateView() - " + mFlag);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Puts the flag into the arguments bundle, which a retained instance keeps across
        // configuration changes.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        args.putBoolean("SOME_BOOL",mFlag);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onDestroy() {
        // Stopping the timer first ends tick messages before their handler is dropped; the
        // receiver's onDestroy relies on mCallbacks still being set, since onDestroy comes before
        // onDetach.
        stopSessionTimer();
        destroyHandler();
        destroyLoader();
        mBroadcastReceiver.onDestroy();
        mBroadcastReceiver = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        pauseHandler();
        super.onPause();
    }

    @Override
    public void onResume() {
        resumeHandler();
        super.onResume();
    }

    //Load

    /**
     * Returns the application context of the attached context.
     */
    private final Context getContextCompat() {
        // Needs an attached context; loaders get the application context so that a cursor loader
        // does not hold the activity.
        return mContext.getApplicationContext();
    }

    private final void createLoader() {
        // Returns early if the callbacks already exist, so repeated calls keep the existing
        // callbacks.
        if (mLoaderCallbacks != null) { return; }
        mLoaderCallbacks = new LoaderCallbacks(this);
        LoaderManager.enableDebugLogging(true);
    }

    private final void destroyLoader() {
        if (mLoaderCallbacks == null) { return;}
        // Clearing the weak reference first means any loader callback that arrives during teardown
        // finds no fragment and returns.
        mLoaderCallbacks.onDestroy();
        mLoaderCallbacks = null;
        final LoaderManager loaderManager = getLoaderManager();
        if (loaderManager != null) {
            for (int i = 0; i < mLoaderIds.size(); i++) {
                loaderManager.destroyLoader(mLoaderIds.get(i));
            }
        }
        mLoaderIds.clear();
    }

    /**
     * Bridges LoaderManager callbacks to the fragment through a weak reference and turns each
     * loader back into its URI string, which is the key the activity receives.
     */
    private static class LoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
        private final WeakReference<HomeFragment> mHomeFragment;

        private LoaderCallbacks(final HomeFragment fragment) {
            super();
            mHomeFragment = new WeakReference<>(fragment);
        }

        private final void onDestroy() {
            mHomeFragment.clear();
        }

        @Override
        public final Loader<Cursor> onCreateLoader(int id, final Bundle args) {
            final HomeFragment fragment = mHomeFragment.get();
            // Returning null tells the LoaderManager that no loader was created, which happens
            // once the fragment is gone.
            if (fragment == null) { return null; }
            final Context context = fragment.getContextCompat();
            if (context == null) { return null;}
            // Every query part comes from the bundle built in load(), keyed by the EXTRA_
            // constants.
            return new CursorLoader(context,
                    Uri.parse(args.getString(EXTRA_URI)),
                    args.getStringArray(EXTRA_PROJECTION),
                    args.getString(EXTRA_SELECTION),
                    args.getStringArray(EXTRA_SELECTION_ARGS),
                    args.getString(EXTRA_SORT_ORDER));
        }

        @Override
        public final void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
            final HomeFragment fragment = mHomeFragment.get();
            if (fragment == null) { return; }
            // The URI string tells the activity which load() call finished, because the loader id
            // is not passed on.
            fragment.onLoadFinished(((CursorLoader) loader).getUri().toString(), cursor);
        }

        @Override
        public final void onLoaderReset(final Loader<Cursor> loader) {
            final HomeFragment fragment = mHomeFragment.get();
            if (fragment == null) { return; }
            fragment.onLoaderReset(((CursorLoader) loader).getUri().toString());
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public final LoaderManager getLoaderManager() {
        return super.getLoaderManager();
    }

    /**
     * Does nothing while no activity is attached; results arrive later through
     * Callbacks.onLoadFinished with the same uri string.
     */
    final void load(final String uri, final String[] projection, final String selection,
                    final String[] selectionArgs, final String sortOrder) {
        if (getActivity() == null)
        { return; }
        final LoaderManager loaderManager = getLoaderManager();
        if (loaderManager == null)
        { return; }
        // The id depends on the URI alone, so loading the same URI again with another selection
        // restarts that loader, and URIs with equal hash codes share one id.
        final Integer id = uri.hashCode();
        final Bundle args = new Bundle();
        args.putString(EXTRA_URI, uri);
        args.putStringArray(EXTRA_PROJECTION, projection);
        args.putString(EXTRA_SELECTION, selection);
        args.putStringArray(EXTRA_SELECTION_ARGS, selectionArgs);
        args.putString(EXTRA_SORT_ORDER, sortOrder);
        if (mLoaderIds.contains(id)) {
            // restart loader, if was added in previous times
            loaderManager.restartLoader(id, args, mLoaderCallbacks);
        } else {
            // add and make new loader
            mLoaderIds.add(id);
            loaderManager.initLoader(id, args, mLoaderCallbacks);
        }
    }

    //Handle
    final void onNewIntent(final Intent intent) {
        // Sends the intent down the same path as broadcasts, so it is queued while no activity is
        // attached.
        if (mBroadcastReceiver == null) { return; }
        mBroadcastReceiver.onReceive(mContext, intent);
    }

    private final void onLoadFinished(final String uri, final Cursor cursor) {
        if (mBroadcastReceiver == null) { return; }
        if (mBroadcastReceiver.getCallbacks() == null) { return; }
        // Dropped when no activity is attached; unlike broadcasts, load results are not queued.
        mBroadcastReceiver.getCallbacks().onLoadFinished(uri, cursor);
    }

    private final void onLoaderReset(final String uri) {
        if (mBroadcastReceiver == null) { return; }
        if (mBroadcastReceiver.getCallbacks() == null) { return; }
        mBroadcastReceiver.getCallbacks().onLoaderReset(uri);
    }

    private final void createHandler() {
        if (mSessionHandler != null)
        { return; }
        // The handler uses the looper of the thread running onCreate, so timer messages sent from
        // pool threads reach the activity callbacks and stopSessionTimer on that thread.
        mSessionHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(final Message message) {
                switch (message.what) {
                    // Tick message: arg1 holds the remaining milliseconds and arg2 holds the tick
                    // flag as 1 or 0.
                    case 57:
                        if (mBroadcastReceiver == null)
                        { return true; }
                        if (mBroadcastReceiver.mCallbacks == null)
                        { return true; }
                        mBroadcastReceiver.mCallbacks.onSessionTimer(message.arg1, message.arg2 == 1);
                        return true;
                    // Expiry message; it may repeat until the cancel takes effect, and
                    // stopSessionTimer ignores repeats because it returns when no timer exists.
                    case 58:
                        stopSessionTimer();
                        return true;
                }
                // Returning false passes other message codes on to the handler's default handling.
                return false;
            }
        });
    }

    private final void destroyHandler() {
        if (mSessionHandler == null)
        { return; }
        mSessionHandler = null;
    }

    private final void pauseHandler() {
    }

    private final void resumeHandler() {
    }


    //Receiver
    private static final class HomeReceiver extends BroadcastReceiver {
        static final String TAG = HomeReceiver.class.getName();

        /**
         * Matches only broadcasts whose action is exactly this string.
         */
        private static final IntentFilter INTENT_FILTER = new IntentFilter("Service Action");

        /**
         * onAttach and onDetach keep exactly one of mCallbacks and mQueue non-null; after
         * onDestroy both are null, and onReceive only logs.
         */
        private Callbacks mCallbacks = null;
        /**
         * Thread-safe queue that holds broadcasts received while detached, in arrival order, until
         * onAttach replays them.
         */
        private Queue<Intent> mQueue = new LinkedBlockingQueue<>();

        /**
         * Registers this receiver and automatically calls {@link Callbacks#onInit(String, Bundle)}
         * with {@link Intent}'s properties.
         */
        HomeReceiver(final Context context, final Intent intent) {
            super();
            onAttach(context);
            // Registering with the application context keeps the registration alive across
            // activity recreation; onAttach has already checked that this object implements
            // Callbacks.
            final Context applicationContext = ((Context) mCallbacks).getApplicationContext();
            // From Android 13, a receiver registered at runtime must state whether other apps may
            // send to it; this one is not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                applicationContext.registerReceiver(this, INTENT_FILTER,
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                applicationContext.registerReceiver(this, INTENT_FILTER);
            }
            // Needs a non-null argument intent; its action and extras reach the activity once, at
            // creation.
            mCallbacks.onInit(intent.getAction(), intent.getExtras());
        }

        /**
         * Automatically calls {@link Callbacks#onReceive(String, Bundle)}, or queues the intent
         * while no callbacks are attached.
         */
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            // When detached, the intent is kept for the next onAttach; when attached, it is
            // delivered at once; any other state is only logged.
            if (mQueue != null && mCallbacks == null) {
                mQueue.offer(intent);
            }
            else
            if (mQueue == null && mCallbacks != null) {
                mCallbacks.onReceive(intent.getAction(), intent.getExtras());
            }
            else {
                Log.wtf(TAG, "One of [mQueue, mCallbacks] must be null, other - not null",
                        new IllegalStateException());
            }
        }

        final void onAttach(final Context context) {
            if (!(context instanceof Callbacks)) {
                throw new IllegalStateException("Activity must implement receiver's callbacks.");
            }
            mCallbacks = (Callbacks) context;
            // Replays queued broadcasts in order before switching to direct delivery; poll returns
            // null once the queue is empty.
            while (mQueue != null) {
                final Intent intent = mQueue.poll();
                if (intent == null) { break; }
                mCallbacks.onReceive(intent.getAction(), intent.getExtras());
            }
            mQueue = null;
        }

        final void onDetach() {
            // Broadcasts from now until the next onAttach are queued, not lost.
            mCallbacks = null;
            mQueue = new LinkedBlockingQueue<>();
        }

        /**
         * Automatically calls {@link Context#unregisterReceiver(BroadcastReceiver)},
         * {@link Callbacks#onDone()} and sets {@link #mCallbacks} to {@code null}.
         */
        final void onDestroy() {
            ((Context) mCallbacks).getApplicationContext().unregisterReceiver(this);
            // Tells the activity that the fragment is finished; it goes through mCallbacks, so an
            // activity must be attached.
            mCallbacks.onDone();
            mCallbacks = null;
        }

        private final Callbacks getCallbacks() {
            return mCallbacks;
        }
    }

    /**
     * Contract that the host activity must implement; HomeReceiver.onAttach throws
     * IllegalStateException when it does not.
     */
    interface Callbacks {
        void onInit(final String action, final Bundle extras);
        void onReceive(final String action, final Bundle extras);
        void onSessionTimer(final int remainingMillis, final boolean tick);
        void onLoadFinished(final String uri, final Cursor cursor);
        void onLoaderReset(final String uri);
        void onDone();
    }

    // Session timer
    public final void startSessionTimer() {
        if (mUpdateSessionTimer != null) {
            return;
        }
        // Needs an attached activity whose application is the app's Application class, and must
        // run after onCreate, because the timer constructor rejects a null handler.
        long startTimeSession = ((Application) getActivity().getApplication()).getPreferences().getStartSessionTime();
        long now = System.currentTimeMillis();
        // On the first start, startTimeSession stays 0 in this call, so timeInSession is the whole
        // epoch value and the cap below gives a full 1,200,000 ms countdown.
        if (startTimeSession == 0) {
            ((Application) getActivity().getApplication()).getPreferences().setStartSessionTime(now);
        }
        long timeInSession = now - startTimeSession;
        // timeLeft holds the elapsed time, reset to 0 above 1,200,000 ms; a session started
        // 300,000 ms ago gives timeLeft 300,000 and a 900,000 ms countdown.
        long timeLeft = timeInSession > 1200000 ? 0 : timeInSession;
        mUpdateSessionTimer = new UpdateSessionTimer(mSessionHandler, SCHEDULED_EXECUTOR_SERVICE, 1200000 - timeLeft);
    }

    public final void stopSessionTimer() {
        if (mUpdateSessionTimer == null) {
            return;
        }
        // Cancels the repeating task and drops its handler, so no further tick messages are
        // posted.
        mUpdateSessionTimer.onDestroy();
        mUpdateSessionTimer = null;
        System.out.println("HomeFragment.stopSessionTimer()");
    }

    /**
     * Runs every 100 ms on the shared pool; it advances a millisecond counter and posts a tick
     * message, or an expiry message once the counter passes the budget.
     */
    private static final class UpdateSessionTimer implements Runnable {
        private volatile Handler mHandler;

        private static final TimeUnit TIME_UNIT = TimeUnit.MILLISECONDS;
        private static final long INITIAL_DELAY = 0L;
        private static final long PERIOD = 100L;

        /**
         * Kept so that onDestroy can cancel the repeating run; the cast only narrows the generic
         * type.
         */
        private final ScheduledFuture<Void> mScheduledFuture;

        private final long mRemainingMillis;
        private boolean mTick = false;
        /**
         * Elapsed milliseconds; it starts at -1, so the first run posts remainingMillis minus 99.
         */
        private int mCounter = -1;

        /**
         * Required public constructor for do initial things.
         */
        @SuppressWarnings("unchecked")
        public UpdateSessionTimer(final Handler handler,
                                  final ScheduledExecutorService scheduledExecutorService,
                                  final long remainingMillis) {
            super();
            if (handler == null || scheduledExecutorService == null) {
                throw new IllegalArgumentException("Arguments cannot be a null");
            }
            mHandler = handler;
            mRemainingMillis = remainingMillis;
            // Runs at once, with no initial delay, then at a fixed 100 ms rate until cancelled.
            mScheduledFuture = (ScheduledFuture<Void>) scheduledExecutorService.scheduleAtFixedRate(
                    this, INITIAL_DELAY, PERIOD, TIME_UNIT);
        }

        final void onDestroy() {
            // cancel(true) interrupts a run in progress; run() checks the interrupt flag and the
            // handler between steps and stops before sending.
            mScheduledFuture.cancel(true);
            mHandler = null;
        }

        @Override
        public final void run() {
            if (Thread.currentThread().isInterrupted() || mHandler == null) {
                return;
            }
            // True while the counter's position within each 1000 ms is below 500: 399 gives true,
            // 599 gives false and 1099 true again, so the flag flips about every half second.
            mTick = (mCounter % 1000) < 500;
            if (Thread.currentThread().isInterrupted() || mHandler == null) {
                return;
            }
            mCounter += PERIOD;
            // Reads the volatile field once, so the check and the send below use the same handler
            // even if onDestroy clears it meanwhile.
            final Handler handler = mHandler;
            if (Thread.currentThread().isInterrupted() || handler == null) {
                return;
            }
            // With a 900,000 ms budget, expiry is first posted when the counter reaches 900,099;
            // until then, arg1 is the budget minus the counter.
            if (mCounter > mRemainingMillis) {
                Message.obtain(handler, 58).sendToTarget();
            } else {
                Message.obtain(handler, 57, (int) (mRemainingMillis - mCounter), mTick ? 1 : 0).sendToTarget();
            }
        }
    }

    /**
     * Creates standard instance of {@link Fragment} with the given {@code intent} as argument
     * and adds it to {@code fragmentManager}.
     */
    static final HomeFragment newInstance(final FragmentManager fragmentManager, final Intent intent) {
        final HomeFragment fragment = new HomeFragment();
        final Bundle args = new Bundle();
        args.putParcelable(ARG_INTENT, intent);
        fragment.setArguments(args);
        // Added without a container, so the fragment has no view; commit is asynchronous, so
        // onAttach and onCreate run after this returns.
        fragmentManager.beginTransaction().add(fragment, HomeFragment.TAG).commit();
        return fragment;
    }
}

/*
 * Holds process-wide services, created once in onCreate, and decides when to put up an ad through
 * a splash screen. onCreate builds the dependency component, analytics, ad worker, preferences,
 * notifications and billing. It then registers a receiver that lets the ad worker reload when an
 * app-open ad is loaded, and attaches a lifecycle observer whose start event calls isTimeRunOut
 * and, on true, mayShowAd. Static fields expose the context, component and ad prefetcher to
 * callers without an Application reference, so they stay null until onCreate has run. Trackers are
 * created lazily per TrackerName and cached.
 */
package com.galnevik.sellanor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.android.billingclient.api.SkuDetails;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galnevik.common.billing.BillingNetwork;
import com.galnevik.common.billing.SellaNorBillingClient;
import com.galnevik.sellanor.ads.AdPrefetcher;
import com.galnevik.sellanor.adv.AdWorker;
import com.galnevik.sellanor.di.AppComponent;
import com.galnevik.sellanor.di.DaggerAppComponent;
import com.galnevik.sellanor.gui.SplashActivity;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Hosts application-global instances.
 */
public final class Application extends MultiDexApplication {
    /**
     * Durations in seconds, matching the seconds that isTimeRunOut derives from millisecond
     * timestamps; Time_4Hours is 14400 and Time_10Minuts is 600.
     */
    public static final long Time_4Hours = 3600 * 4;
    public static final long Time_10Minuts = 60 * 10;
    public static final long Time_3Minuts = 60 * 3;
    public static final long Time_1Minuts = 60;
    private static Context mContext;
    private static AppComponent appComponent;
    private final Handler mHandler = new Handler();
    private final Runnable mKillTask = new Runnable() {
        @Override
        public void run() {
        }
    };
    private AdWorker mAdWorker = null;
    private FirebaseAnalytics mFirebaseAnalytics = null;
    private PreferencesManager mPreferencesManager = null;
    private NotificationsManager mNotificationsManager = null;
    private AppEventsLogger mAppEventLogger;
    private BillingNetwork billingNetwork = null;
    public Map<String, SkuDetails> skuDetails = null;

    private static final int KILL_DELAY = 400;
    private static AdPrefetcher adPrefetcher;
    /**
     * Static flag set by mayShowAd just before it starts the splash screen; while it is true,
     * further calls still load or fetch ads but open no new splash screen.
     */
    public static boolean isShowingAd = false;
    public static final String APP_OPEN_AD_LOADED_ACTION = "app_open_ad_loaded";

    private AppLifeCycleObserver appLifeCycleObserver;

    public static AppComponent getAppComponent() {
        return appComponent;
    }

    private AppComponent createAppComponent() {
        return DaggerAppComponent.builder().setContext(this).build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        appComponent = createAppComponent();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The ad worker must exist before the receiver below is registered, because that
        // receiver's onReceive calls it.
        mAdWorker = new AdWorker(this);
        mPreferencesManager = new PreferencesManager(this);
        mNotificationsManager = new NotificationsManager(mPreferencesManager, this);
        AppEventsLogger.activateApp(this);
        mAppEventLogger = AppEventsLogger.newLogger(this);
        SellaNorBillingClient.initialize(this);
        AppOpenAdLoadedReceiver receiver = new AppOpenAdLoadedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(APP_OPEN_AD_LOADED_ACTION);
        // The three-argument form with RECEIVER_NOT_EXPORTED exists only from API 33 and keeps
        // broadcasts from other apps from reaching the receiver; older versions fall back to the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        adPrefetcher = new AdPrefetcher(this);
        // Attached last because ON_START can reach mayShowAd, which needs adPrefetcher and
        // mAdWorker already set.
        appLifeCycleObserver = new AppLifeCycleObserver(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(appLifeCycleObserver);
    }

    @Override
    public final void onTrimMemory(final int level) {
        super.onTrimMemory(level);

        // TRIM_MEMORY_UI_HIDDEN arrives when the app's UI leaves the screen, so the preferences
        // are written out at that point.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            mPreferencesManager.save();

            mHandler.postDelayed(mKillTask, KILL_DELAY);
        }
    }

    public final PreferencesManager getPreferences() {
        return mPreferencesManager;
    }

    public final NotificationsManager getNotifications() {
        return mNotificationsManager;
    }

    public final FirebaseAnalytics getFirebaseAnalytics() {
        return mFirebaseAnalytics;
    }

    public final AppEventsLogger getAppEventsLogger() {
        return this.mAppEventLogger;
    }

    public static final Context getContext() {
        return mContext;
    }

    public final AdWorker getRewardInterstitialWorker() {
        return mAdWorker;
    }

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * trackerName only matters on the first call for a given id; later calls return the cached
     * tracker whatever name they pass. Synchronization keeps two threads from both creating a
     * tracker for the same id.
     */
    synchronized public Tracker getTracker(TrackerName trackerId, String trackerName) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = analytics.newTracker(trackerName);
            mTrackers.put(trackerId, t);
            t.enableAutoActivityTracking(true);
            t.enableAdvertisingIdCollection(true);

        }
        return mTrackers.get(trackerId);
    }

    /**
     * Creates the tracker, named after its id, on the first request.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        return getTracker(trackerId, trackerId.name());
    }

    /**
     * Returns without sending for a null activity; otherwise sends the event through APP_TRACKER,
     * which is created under that name on first use.
     */
    public static void sendEvent(Activity activity, String category, String action, String label) {
        if (activity == null) return;
        Tracker mTracker = ((Application) activity.getApplication()).getTracker(
                Application.TrackerName.APP_TRACKER);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    public SellaNorBillingClient getSellaNorBillingClient() {
        return SellaNorBillingClient.getInstance();
    }

    /**
     * Each call wraps the current static prefetcher in a fresh weak reference, whose get returns
     * null before onCreate has run.
     */
    public static WeakReference<AdPrefetcher> getAdPrefetcher() {
        return new WeakReference<>(adPrefetcher);
    }



    /**
     * First refreshes the ad source: if the prefetcher loaded within the last 4 hours the ad
     * worker loads; otherwise the prefetcher starts a fetch, unless one is already running, in
     * which case the ad worker loads instead. Then, only when no ad is being shown, it sets
     * isShowingAd and opens the splash screen, passing launchMain as the launch_main extra.
     */
    public void mayShowAd(Boolean launchMain) {
        if (adPrefetcher.wasLoadTimeLessThanNHoursAgo(4)) {
            mAdWorker.loadAd();
        } else {
            Log.d("AdPrefetcher", "4 howrs test");
            if (!adPrefetcher.isLoading()) {
                adPrefetcher.fetchAd(this);
            } else {
                mAdWorker.loadAd();
            }
        }

        if (!isShowingAd) {
            Log.d("AdPrefetcher", "Will show ad.");

            // Utilize an intent to show the Splash Screen.
            isShowingAd = true;
            Intent i = new Intent(
                    this, SplashActivity.class);
            i.putExtra("launch_main", launchMain);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context rather than from an activity.
            i.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK);

            // Create a new activity for the SplashActivity to be shown.
            startActivity(i);
        }

    }

    /**
     * Receives APP_OPEN_AD_LOADED_ACTION broadcasts and lets the ad worker reload if it needs to.
     */
    private class AppOpenAdLoadedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("Application", "open ad loaded");
            mAdWorker.reloadIfNeeded();
        }
    }

    /**
     * Returns whether enough time has passed to show an ad. Premium users always get false. A
     * time_out stored within the last 10 minutes also gives false: stored 5 minutes ago, spent is
     * 300 seconds, which is not above 600. Otherwise the result is true when time_launch was never
     * stored, or when it is at least 4 hours old: a launch 5 hours ago gives elapsed 18000, which
     * is at least 14400.
     */
    public static boolean isTimeRunOut(Context context) {
        // The writers of these keys use the "store" file.
        SharedPreferences prefs = context.getSharedPreferences("store", MODE_PRIVATE);
        if (prefs.getBoolean("ispremium", false)) return false;
        // -1 marks a key that was never written.
        long timelaunch = prefs.getLong("time_launch", -1);
        long timeout = prefs.getLong("time_out", -1);
        Date timeleft = new Date(System.currentTimeMillis());
        if (timeout != -1) {
            Date outTime = new Date(timeout);
            long spent = (timeleft.getTime() - outTime.getTime()) / (1000);
            if (spent <= Time_10Minuts) return false;
        }
        // With no launch time, startTime falls back to now and elapsed is 0, but the -1 check
        // below still returns true.
        Date startTime = timelaunch != -1 ? new Date(timelaunch) : timeleft;
        long elapsed = (timeleft.getTime() - startTime.getTime()) / (1000);

        return timelaunch == -1 || (elapsed >= Time_4Hours);
    }

}

package com.galnevik.sellanor.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.sellanor.sellanor.R;
import com.galnevik.sellanor.Application;

/**
 * Loads one app-open ad ahead of the splash and keeps it until it is shown. An ad older than four
 * hours counts as stale.
 */
public class AdPrefetcher {
    private static final String TAG = "AdPrefetcher";
    private static final long HOUR_MILLIS = 3600000L;
    private static final long AD_LIFETIME_HOURS = 4;

    private final Context appContext;
    private AppOpenAd appOpenAd = null;
    private long loadTime = 0;
    /**
     * True from fetchAd until the load ends either way, so a waiting screen can react to the end.
     */
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);

    private final AppOpenAd.AppOpenAdLoadCallback loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
        @Override
        public void onAdLoaded(AppOpenAd ad) {
            Log.d(TAG, "Ad was loaded.");
            appOpenAd = ad;
            loadTime = System.currentTimeMillis();
            loading.postValue(false);
            Intent intent = new Intent(Application.APP_OPEN_AD_LOADED_ACTION);
            intent.setPackage(appContext.getPackageName());
            appContext.sendBroadcast(intent);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            Log.d(TAG, loadAdError.getMessage());
            appOpenAd = null;
            loading.postValue(false);
        }
    };

    public AdPrefetcher(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Starts a load, unless a fresh ad is already held: that one is kept for the next splash.
     */
    public void fetchAd(Context context) {
        if (isAdAvailable()) {
            return;
        }
        loading.setValue(true);
        AdRequest adRequest = new AdRequest.Builder().build();
        AppOpenAd.load(context, context.getString(R.string.ad_id_app_open), adRequest, loadCallback);
    }

    public boolean isLoading() {
        return Boolean.TRUE.equals(loading.getValue());
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        return System.currentTimeMillis() - loadTime < numHours * HOUR_MILLIS;
    }

    public boolean isAdAvailable() {
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(AD_LIFETIME_HOURS);
    }

    /**
     * Shows the held ad once; onDone runs when it is closed or could not be shown.
     */
    public void show(Activity activity, Runnable onDone) {
        AppOpenAd ad = appOpenAd;
        appOpenAd = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                onDone.run();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Log.d(TAG, adError.getMessage());
                onDone.run();
            }
        });
        ad.show(activity);
    }
}

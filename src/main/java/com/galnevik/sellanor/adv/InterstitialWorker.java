/*
 * Keeps one interstitial ad ready and shows it on request. The constructor initialises MobileAds
 * and starts the first load with this class as the load callback, so onAdLoaded stores the ad and
 * attaches the content callback that clears it. show displays the held ad, or starts a new load
 * and returns false when none is ready. A dismissed ad starts the next load, while a load failure
 * is only logged.
 */
package com.galnevik.sellanor.adv;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.sellanor.sellanor.R;

import java.util.Locale;

/**
 * Loads an interstitial.
 */
public final class InterstitialWorker extends InterstitialAdLoadCallback {
    private static final String TAG = "InterstitialWorker";
    /**
     * Load failures are written at this level through Log.println.
     */
    private static final int LOG_LEVEL = Log.WARN;
    /**
     * Taken once at class load, so later changes to the device locale do not affect the log
     * format.
     */
    private static final Locale DEFAULT_LOCALE = Locale.getDefault();
    private final Context appContext;
    private InterstitialAd mInterstitialAd;

    public InterstitialWorker(Context context) {
        appContext = context;
        MobileAds.initialize(context, initializationStatus -> {
        });
        loadAd();
    }

    public void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(appContext, appContext.getString(R.string.ad_unit_id_interstitial), adRequest, this);
    }

    /**
     * Each path drops mInterstitialAd so the same ad is not shown twice; only dismissal starts a
     * new load.
     */
    private final FullScreenContentCallback fullScreenContentCallback =
            new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when ad is shown.
                    mInterstitialAd = null;
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when ad fails to show.
                    mInterstitialAd = null;
                    Log.d("InterstitialWorker", "The ad failed to show:" + adError.getMessage());
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when ad is dismissed.
                    mInterstitialAd = null;
                    loadAd();
                    Log.d("InterstitialWorker", "The ad was dismissed.");
                }
            };

    @Override
    public void onAdLoaded(InterstitialAd interstitialAd) {
        // The mInterstitialAd reference will be null until an ad is loaded.
        mInterstitialAd = interstitialAd;
        mInterstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
        Log.i(TAG, "onAdLoaded");
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        String errorMessage = "unknown error";

        // Codes outside these four keep the message "unknown error"; the numeric code is logged in
        // every case.
        switch (loadAdError.getCode()) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorMessage = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorMessage = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorMessage = "Network error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorMessage = "No fill";
                break;
        }

        Log.println(LOG_LEVEL, TAG, String.format(DEFAULT_LOCALE, "Can't load ad! Error message: %s; error code: %d.", errorMessage, loadAdError.getCode()));
    }

    /**
     * Returns true when an ad was passed to show; false means none was ready and a load has been
     * started.
     */
    public final boolean show(Activity context) {
        if (mInterstitialAd != null) {
            mInterstitialAd.show(context);
            return true;
        } else {
            loadAd();
            return false;
        }
    }
}

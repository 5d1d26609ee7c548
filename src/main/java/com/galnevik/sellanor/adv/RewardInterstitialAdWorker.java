/*
 * Loads a rewarded interstitial ad, publishes through LiveData whether one is ready, and shows it
 * with a caller action that runs when the reward is earned. The load callback stores each new ad
 * and attaches the full-screen callback, whose dismissal handler either reloads or, if the user
 * closed the ad before the reward, asks in a dialog whether to retry. showRewardAd records the
 * activity weakly along with the action, and reloadAd clears both, so each show carries its own
 * action. When showRewardAd returns false nothing is shown and the action is not run.
 */
package com.galnevik.sellanor.adv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.sellanor.sellanor.R;

import java.lang.ref.WeakReference;

public class RewardInterstitialAdWorker {
    private static final String TAG = "RewardInterstitial";
    private Context appContext;
    private RewardedInterstitialAd rewardedInterstitialAd;
    private WeakReference<Activity> activityContext;
    /**
     * Set by the reward listener so the dismissal handler knows the action already ran; reset by
     * reloadAd.
     */
    private boolean isEarned = false;
    /**
     * True once an ad has loaded; false after a failed load or whenever the current ad is used up.
     */
    private MutableLiveData<Boolean> isAdAvailableData = new MutableLiveData<>();
    /**
     * Action for the show in progress; null between shows.
     */
    Runnable startVpn = null;

    private final RewardedInterstitialAdLoadCallback rewardedInterstitialAdLoadCallback =
            new RewardedInterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(RewardedInterstitialAd ad) {
                    rewardedInterstitialAd = ad;
                    // Attached to each newly loaded ad so its show and dismissal events reach the
                    // handler below.
                    rewardedInterstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
                    isAdAvailableData.postValue(true);
                    Log.d(TAG, "Ad was loaded.");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Log.d(TAG, loadAdError.getMessage());
                    isAdAvailableData.postValue(false);
                    // With no ad held, showRewardAd returns false until a later load succeeds.
                    rewardedInterstitialAd = null;
                }
            };

    private final FullScreenContentCallback fullScreenContentCallback =
            new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    Log.d(TAG, "onAdShowedFullScreenContent");
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // reloadAd drops the stored action, so a failed show does not run it here.
                    reloadAd();
                    Log.d(TAG, "The ad failed to show:" + adError.getMessage());
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Reward earned or activity gone: run the start callback unless the reward
                    // already ran it, and fetch a fresh ad.
                    // Otherwise the user closed the ad early and is asked in a dialog, which needs
                    // a live activity.
                    if (isEarned || activityContext.get() == null) {
                        if (!isEarned) {
                            startVpn.run();
                        }
                        reloadAd();
                        Log.d("InterstitialWorker", "The ad was dismissed.");
                    } else {
                        // The used ad is cleared and a new load is started before the dialog
                        // opens, so Retry can use the replacement if it has loaded; the activity
                        // and action stay set for the dialog buttons.
                        rewardedInterstitialAd = null;
                        isAdAvailableData.postValue(false);
                        loadAd();
                        AlertDialog dialog = new AlertDialog.Builder(activityContext.get())
                                .setTitle(R.string.reward_ad_dlg_title)
                                .setPositiveButton(R.string.error_dlg_positive_btn_txt,
                                        (dialogInterface, which) -> {
                                            // Retry shows the replacement ad; with none loaded yet it
                                            // runs the action, as callers do when no ad is available.
                                            if (!showRewardAd(activityContext.get(), startVpn)) {
                                                startVpn.run();
                                                reloadAd();
                                            }
                                        })
                                .setNegativeButton(android.R.string.cancel, (dialogInterface, which) -> reloadAd())
                                .setCancelable(false)
                                .create();
                        dialog.show();
                        // AlertDialog creates its buttons only when shown, so getButton must come
                        // after dialog.show().
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);

                    }
                }
            };


    /**
     * The context is kept for every later load; MobileAds is initialised with an empty completion
     * listener and the first load starts at once.
     */
    public RewardInterstitialAdWorker(Context context) {
        appContext = context;
        MobileAds.initialize(context,
                initializationStatus -> {
                });
        loadAd();
    }

    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad unit id comes from a string resource.
        RewardedInterstitialAd.load(appContext, appContext.getString(R.string.ad_id_rewarded_interstitial), adRequest, rewardedInterstitialAdLoadCallback);
    }

    /**
     * Called only from callbacks after a show, when activityContext has been set.
     */
    private void reloadAd() {
        isEarned = false;
        startVpn = null;
        activityContext.clear();
        rewardedInterstitialAd = null;
        isAdAvailableData.postValue(false);
        loadAd();
    }

    public boolean showRewardAd(Activity activity, Runnable startVpn) {
        if (rewardedInterstitialAd == null) {
            return false;
        } else {
            // A weak reference keeps the worker from holding the activity alive; the dismissal
            // handler checks it for null.
            activityContext = new WeakReference<>(activity);
            this.startVpn = startVpn;
            // The reward listener runs the action at reward time, before dismissal, and sets
            // isEarned so the dismissal handler does not run it again.
            rewardedInterstitialAd.show(activity, item -> {
                Log.i(TAG, "rewardIte amount:" + item.getAmount());
                isEarned = true;
                startVpn.run();
            });
            return true;
        }
    }

    public LiveData<Boolean> isAdAvailable() {
        return isAdAvailableData;
    }
}

/*
 * Manages one rewarded ad with an interstitial fallback, and shows them before running an action
 * the caller supplies. loadAd starts a rewarded load. Its callback stores the ad, clears
 * isAdLoading, posts availability to isAdAvailableData and, while showRewardAd is waiting, posts
 * the outcome to loadRewardAdResult. showRewardAd either shows the held ad at once or, when a load
 * is pending, shows a progress dialog and waits for that result or a timeout before falling back
 * to an interstitial. Dismissal callbacks run the stored action and reset state through reloadAd;
 * when no interstitial can load or show, an app dialog's close listener runs the action instead.
 */
package com.galnevik.sellanor.adv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.caltefen.appresources.OurAppDialog;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.sellanor.sellanor.R;
import com.galnevik.sellanor.Application;
import com.galnevik.sellanor.gui.ProcessingDialog;
import com.galnevik.common.billing.SingleLiveEvent;

import java.lang.ref.WeakReference;

public class AdWorker {
    /**
     * Set by the reward listener during a show; the rewarded dismissal callback uses it to choose
     * between running the action and offering a retry, and reloadAd clears it.
     */
    private boolean isEarned = false;
    private static final String TAG = "RewardInterstitial";
    private RewardedAd rewardedAd;
    private WeakReference<Activity> activityContext;
    private InterstitialAd interstitialAd;
    /**
     * Static, so every instance shares it; it starts at class load and is refreshed by reloadAd,
     * and reloadIfNeeded compares it with the current time.
     */
    public static long lastLoadTime = System.currentTimeMillis();
    private MutableLiveData<Boolean> isAdAvailableData = new MutableLiveData<>();
    /**
     * Action stored by showRewardAd to run once an ad flow ends; reloadAd sets it back to null.
     */
    Runnable vpnAction = null;
    /**
     * When false, dismissing the rewarded ad only reloads, and that callback does not run the
     * action.
     */
    boolean isActAfterClose = false;
    /**
     * True from loadAd until a rewarded load callback fires; while true, reloadAd returns early
     * and showRewardAd waits instead of returning false.
     */
    public boolean isAdLoading = false;
    boolean isFailedToLoad = false;
    private ProcessingDialog processingDialog = null;
    private String interruptedActionMessage = "";

    /**
     * Both branches clear isAdLoading and post the outcome to loadRewardAdResult if a caller is
     * waiting. On failure an interstitial is preloaded when none is held, so a later fallback can
     * show it without a new load.
     */
    private final RewardedAdLoadCallback rewardedAdLoadCallback =
            new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(RewardedAd ad) {
                    ((Application) appContext.getApplicationContext()).getFirebaseAnalytics().logEvent("adreward_load_success", null);
                    rewardedAd = ad;
                    rewardedAd.setFullScreenContentCallback(fullScreenContentCallback);
                    isAdAvailableData.postValue(true);
                    Log.d(TAG, "Ad was loaded.");
                    isAdLoading = false;
                    isFailedToLoad = false;
                    if (loadRewardAdResult != null)
                        loadRewardAdResult.postValue(true);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    Bundle bundle = new Bundle();

                    // getCause may be null, so the literal "null" is logged in its place.
                    bundle.putString("cause", adError.getCause() == null ? "null" : adError.getCause().toString());
                    bundle.putString("code", String.valueOf(adError.getCode()));
                    bundle.putString("message", adError.getMessage());
                    ((Application) appContext.getApplicationContext()).getFirebaseAnalytics().logEvent("adreward_load_error", bundle);
                    Log.d(TAG, adError.getMessage());
                    isAdAvailableData.postValue(false);

                    rewardedAd = null;
                    isAdLoading = false;
                    isFailedToLoad = true;
                    if (loadRewardAdResult != null)
                        loadRewardAdResult.postValue(false);
                    if (interstitialAd == null)
                        loadInterstitialAd();
                }
            };

    /**
     * Preloads an interstitial into interstitialAd without showing it; loadAndShowInterstitialAd
     * later shows the held one.
     */
    private final InterstitialAdLoadCallback interstitialAdLoadCallback =
            new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    ((Application) appContext.getApplicationContext()).getFirebaseAnalytics().logEvent("interstitial_ad_load_success", null);
                    interstitialAd = ad;
                    interstitialAd.setFullScreenContentCallback(fullScreenInterstitialContentCallback);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Bundle bundle = new Bundle();
                    bundle.putString("cause", loadAdError.getCause() == null ? "null" : loadAdError.getCause().toString());
                    bundle.putString("code", String.valueOf(loadAdError.getCode()));
                    bundle.putString("message", loadAdError.getMessage());
                    ((Application) appContext.getApplicationContext()).getFirebaseAnalytics().logEvent("interstitial_ad_load_error", bundle);
                    Log.d(TAG, loadAdError.getMessage());
                    interstitialAd = null;
                }
            };

    /**
     * Used when no interstitial is held: the loaded ad is shown at once on the current activity if
     * that activity is still alive, and it is not stored, so a later call loads again. On failure
     * the app dialog takes its place.
     */
    private final InterstitialAdLoadCallback interstitialAdLoadAndShowCallback =
            new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    ((Application) appContext.getApplicationContext()).getFirebaseAnalytics().logEvent("interstitial_ad_load_success", null);
                    ad.setFullScreenContentCallback(fullScreenInterstitialContentCallback);
                    if (activityContext != null)
                        if(activityContext.get() != null)
                            ad.show(activityContext.get());
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Bundle bundle = new Bundle();
                    bundle.putString("cause", loadAdError.getCause() == null ? "null" : loadAdError.getCause().toString());
                    bundle.putString("code", String.valueOf(loadAdError.getCode()));
                    bundle.putString("message", loadAdError.getMessage());
                    ((Application) appContext.getApplicationContext()).getFirebaseAnalytics().logEvent("interstitial_ad_load_error", bundle);
                    Log.d(TAG, loadAdError.getMessage());
                    Activity activity = activityContext.get();
                    if (activity != null)
                        showOurAppDialog(activity);
                }
            };

    /**
     * Attached to every rewarded ad this class loads.
     */
    private final FullScreenContentCallback fullScreenContentCallback =
            new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when ad is shown.
                    Log.d(TAG, "onAdShowedFullScreenContent");
                }

                // A failed show resets state and starts a new load; the stored action is not run.
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when ad fails to show.
                    reloadAd();
                    Log.d(TAG, "The ad failed to show:" + adError.getMessage());

                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when ad is dismissed.
                    if(isActAfterClose) {
                        // With no activity left there is nowhere to show the retry dialog, so the
                        // action runs as if the reward had been earned.
                        if(isEarned || activityContext.get() == null) {
                            vpnAction.run();
                            reloadAd();
                        } else {
                            // Not earned: drop the ad, start a fresh load and ask the user. The
                            // positive button shows the ad again, or the interstitial fallback if
                            // no rewarded ad is held or loading. While
                            // that load is pending, the negative button's reloadAd returns without
                            // resetting state.
                            rewardedAd = null;
                            loadAd();
                            AlertDialog retryDialog = new AlertDialog.Builder(activityContext.get())
                                    .setTitle(interruptedActionMessage)
                                    .setPositiveButton(R.string.error_dlg_positive_btn_txt, (dialogInterface, l) -> {
                                        // loadAd just above sets isAdLoading, so this call
                                        // normally waits for that load rather than returning
                                        // false.
                                        if(!showRewardAd(activityContext.get(), vpnAction, true, interruptedActionMessage))
                                            loadAndShowInterstitialAd();
                                    })
                                    .setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> reloadAd())
                                    .setCancelable(false)
                                    .create();
                            retryDialog.show();
                            // The buttons are styled only after show, because that is when the
                            // dialog has built them.
                            retryDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                            retryDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                            // Returning here skips the dismissal log; vpnAction and the activity
                            // reference stay set until a button is pressed.
                            return;
                        }
                    } else reloadAd();

                    Log.d("InterstitialWorker", "The ad was dismissed.");
                }
            };

    /**
     * Attached to every interstitial this class loads. Dropping interstitialAd on failure or
     * dismissal means the next fallback loads a fresh one.
     */
    private final FullScreenContentCallback fullScreenInterstitialContentCallback =
            new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when ad is shown.
                    Log.d(TAG, "onAdShowedFullScreenContent");
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when ad fails to show.
                    interstitialAd = null;
                    Activity activity = activityContext.get();
                    if (activity != null)
                        showOurAppDialog(activity);
                    Log.d(TAG, "The ad failed to show:" + adError.getMessage());
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when ad is dismissed.
                    interstitialAd = null;
                    // The action runs after any dismissed interstitial, whether or not a reward
                    // was earned; the rewarded ad is not reloaded here.
                    vpnAction.run();
                }
            };
    private Context appContext;
    /**
     * Created by each showRewardAd call and set back to null once its result is handled or the
     * wait times out; load callbacks post to it only while it is non-null.
     */
    private SingleLiveEvent<Boolean> loadRewardAdResult = null;
    /**
     * True only while showRewardAd's observer waits for a pending load; the timeout acts only
     * while it is still set.
     */
    private boolean isWaitingForAdToLoad = false;

    /**
     * MobileAds is initialised with an empty completion listener; no ad is requested until loadAd
     * or reloadIfNeeded is called.
     */
    public AdWorker(Context context) {
        appContext = context;
        MobileAds.initialize(context, initializationStatus -> {
        });
    }

    /**
     * isAdLoading is set after the request is made; the load callback clears it and posts the
     * outcome.
     */
    public void loadAd() {
        ((Application) appContext.getApplicationContext()).getFirebaseAnalytics().logEvent("adreward_load", null);
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(appContext, appContext.getString(R.string.ad_id_rewarded),
                adRequest, rewardedAdLoadCallback);
        isAdLoading = true;
        isFailedToLoad = false;
    }

    /**
     * Shows the held interstitial at once or loads one with the load-and-show callback; both paths
     * rely on activityContext, which showRewardAd sets.
     */
    public void loadAndShowInterstitialAd() {
        if(interstitialAd == null) {
            ((Application) appContext.getApplicationContext()).getFirebaseAnalytics().logEvent("interstitial_ad_load", null);
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(appContext, appContext.getString(R.string.ad_unit_id_interstitial), adRequest,
                    interstitialAdLoadAndShowCallback);
        } else interstitialAd.show(activityContext.get());
    }

    /**
     * Preload only; the result lands in interstitialAd through interstitialAdLoadCallback.
     */
    public void loadInterstitialAd() {
        ((Application) appContext.getApplicationContext()).getFirebaseAnalytics().logEvent("interstitial_ad_load", null);
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(appContext,appContext.getString(R.string.ad_unit_id_interstitial),adRequest, interstitialAdLoadCallback);
    }

    /**
     * Resets per-show state and starts a new rewarded load. While a load is pending it returns
     * with no change, so vpnAction, isEarned and the activity reference survive a call made
     * mid-load.
     */
    private void reloadAd() {
        Log.d(TAG, "reloadAd");
        if(isAdLoading)
            return;
        isEarned = false;
        vpnAction = null;
        isActAfterClose  = false;
        // activityContext stays null until the first showRewardAd call.
        if (activityContext != null)
            activityContext.clear();
        rewardedAd = null;
        isAdAvailableData.postValue(false);
        loadAd();
        // Records when the request began, not when the ad arrived.
        lastLoadTime = System.currentTimeMillis();
    }

    /**
     * Example: with lastLoadTime at t, a call at t + 14,400,001 ms reloads even though an ad is
     * held; reloadAd itself still skips while a load is pending.
     */
    public void reloadIfNeeded() {
        boolean isAdLoaded = isAdLoaded();
        // A loaded ad is considered stale after 4 hours
        boolean isLoadTimeExpired = System.currentTimeMillis() > (lastLoadTime + 14400000L);
        boolean isReloadNeeded = !isAdLoaded || isLoadTimeExpired;
        if(isReloadNeeded)
            reloadAd();
    }

    public boolean isAdLoaded(){
        return rewardedAd != null;
    }

    /**
     * The activity must be an AppCompatActivity, because the dialog uses its support fragment
     * manager. On close, a stored action is run and state is reset; with no action stored, closing
     * only logs.
     */
    private void showOurAppDialog(Activity context) {
        OurAppDialog ourAppDialog = OurAppDialog.Companion.show(((AppCompatActivity) context).getSupportFragmentManager());
        ((Application) appContext.getApplicationContext()).getFirebaseAnalytics().logEvent("app_wall_show", null);
        ourAppDialog.setListener(() -> {
            ((Application) appContext.getApplicationContext()).getFirebaseAnalytics().logEvent("closed_our_app_dialog", null);
            if(vpnAction != null){
                vpnAction.run();
                reloadAd();
            }
        });
    }

    /**
     * Returns true when an ad is shown or a wait for the pending load has begun. It returns false
     * only when no ad is held and none is loading, leaving the fallback to the caller. The
     * activity is held weakly so the callbacks can reach it without keeping it alive; the waiting
     * path casts it to AppCompatActivity.
     */
    public boolean showRewardAd(Activity context, Runnable vpnAction, boolean isActAfterClose, String interruptedActionMessage) {
        activityContext = new WeakReference<>(context);
        this.isActAfterClose = isActAfterClose;

        // A fresh event for each call; the timeout below compares against this instance to tell
        // whether its wait is still current.
        loadRewardAdResult = new SingleLiveEvent<>();
        this.interruptedActionMessage = interruptedActionMessage;

        if(rewardedAd == null) {
            if(isAdLoading) {
                AppCompatActivity activity = (AppCompatActivity) context;
                showWaitingProgress(activity, true);

                isWaitingForAdToLoad = true;
                this.vpnAction = vpnAction;

                // Fires once with the outcome of the pending load: it removes itself, hides the
                // progress dialog, then shows the rewarded ad or falls back to an interstitial.
                Observer<Boolean> loadObserver = new Observer<Boolean>() {
                    @Override
                    public void onChanged(Boolean isAdLoaded) {
                        Log.d(TAG,"rewardTest: loadObserver received");
                        loadRewardAdResult.removeObserver(this);
                        isWaitingForAdToLoad = false;
                        showWaitingProgress((AppCompatActivity) context, false);
                        if (isAdLoaded) {
                            Log.d(TAG,"rewardTest: loadObserver isAdLoaded == true");
                            // The load reported success but no ad is held now, so the interstitial
                            // is used instead.
                            if(rewardedAd == null) {
                                Log.d(TAG,"rewardTest: loadObserver rewardedAd == null");
                                loadAndShowInterstitialAd();
                            } else {
                                Log.d(TAG, "rewardTest: loadObserver rewardedAd != null");
                                rewardedAd.show(context, rewardItem -> {
                                    ((Application) appContext.getApplicationContext()).getFirebaseAnalytics().logEvent("adreward_show", null);
                                    Log.i(TAG, "rewardTest: amount:" + rewardItem.getAmount());
                                    isEarned = true;
                                });
                            }
                        } else {
                            Log.d(TAG,"rewardTest: loadObserver isAdLoaded == false");
                            loadAndShowInterstitialAd();
                        }

                        // Ends the wait, so the timeout below sees a different value and returns.
                        loadRewardAdResult = null;
                    }
                };
                loadRewardAdResult.observe(activity, loadObserver);

                // Captured so the timeout can tell whether this wait is still current; a later
                // showRewardAd call or the observer's null assignment makes it return early.
                final SingleLiveEvent<Boolean> waitEvent = loadRewardAdResult;
                // After 20,000 ms without a result, the observer is detached and an interstitial
                // is shown instead, but only if the activity is at least RESUMED.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if(loadRewardAdResult != waitEvent)
                        return;
                    Log.d(TAG,"rewardTest: loading waiter 10 sec run out");
                    showWaitingProgress((AppCompatActivity) context, false);
                    if(isWaitingForAdToLoad) {
                        Log.d(TAG,"rewardTest: loading waiter isWaitingForAdToLoad == true");
                        ((Application)appContext.getApplicationContext()).getFirebaseAnalytics().logEvent("adreward_error", null);
                        if(loadRewardAdResult != null)
                            loadRewardAdResult.removeObserver(loadObserver);
                        if(activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                            loadAndShowInterstitialAd();
                        loadRewardAdResult = null;
                    }
                }, 20_000);

                return true;
            } else return false;
        }
        // Showing uses up the ready ad; after dismissal, reloadAd starts the next load.
        isAdLoading = false;
        this.vpnAction = vpnAction;
            rewardedAd.show(context, rewardItem -> {
                ((Application) appContext.getApplicationContext()).getFirebaseAnalytics().logEvent("adreward_show", null);
                Log.i(TAG, "rewardIte amount:" + rewardItem.getAmount());
                isEarned = true;
            });

        return true;
    }

    /**
     * Read-only view: true after a successful load, false after a failed load or a reset in
     * reloadAd.
     */
    public LiveData<Boolean> isAdAvailable(){
        return isAdAvailableData;
    }

    /**
     * One dialog instance is created and reused, and it is added only when not already added.
     * Committing and dismissing with state loss allowed lets this run from delayed callbacks after
     * the activity's state is saved.
     */
    private void showWaitingProgress(AppCompatActivity activity, boolean isShow) {
        if(isShow) {
            if(processingDialog == null) {
                Log.d("Billing","statusUpdateTest: Show processing dialog");
                processingDialog = new ProcessingDialog();
                Bundle bundle = new Bundle();
                bundle.putString("message", activity.getString(R.string.ad_loading));
                processingDialog.setArguments(bundle);
            }
            if(!processingDialog.isAdded()) {
                FragmentManager fm = activity.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(processingDialog, "ProcessingDialog");
                ft.commitAllowingStateLoss();
            }
        } else {
            if(processingDialog != null) {
                Log.d("Billing","statusUpdateTest: Hide waiting dialog");
                processingDialog.dismissAllowingStateLoss();
            }
        }
    }
}

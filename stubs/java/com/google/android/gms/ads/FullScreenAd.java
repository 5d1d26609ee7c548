// Stand-in for what Google Mobile Ads' full-screen formats share: the real SDK gets ads from ad
// servers, which aren't reachable here. Here every load answers an ad while the device has a
// network (without one it fails with a network error, as the SDK's does), and showing one reports
// shown, then the reward for the rewarded kinds, then dismissed; each is posted on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public abstract class FullScreenAd {
    private static final String TAG = "MobileAds";

    private final String adUnitId;
    private FullScreenContentCallback callback;

    protected FullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    protected static <AdT extends FullScreenAd> void deliver(Context context, AdT ad, AdLoadCallback<AdT> loadCallback) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            Log.i(TAG, "no ad for " + ((FullScreenAd) ad).adUnitId + ": no network");
            new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdFailedToLoad(
                    new LoadAdError(AdRequest.ERROR_CODE_NETWORK_ERROR, "Network error", "com.google.android.gms.ads", null)));
            return;
        }
        Log.i(TAG, "loaded an ad for " + ((FullScreenAd) ad).adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(ad));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /**
     * The reward is one unit: the amount is set per ad unit on the ad server.
     */
    protected void present(OnUserEarnedRewardListener rewardListener) {
        Log.i(TAG, "showing the ad for " + adUnitId);
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
            }
        });
        if (rewardListener != null) {
            main.post(() -> rewardListener.onUserEarnedReward(() -> 1));
        }
        main.post(() -> {
            if (callback != null) {
                callback.onAdDismissedFullScreenContent();
            }
        });
    }
}

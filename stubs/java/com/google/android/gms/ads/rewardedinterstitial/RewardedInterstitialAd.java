// Stand-in for Google Mobile Ads' rewarded interstitial ad (see FullScreenAd).
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/**
 * Unlike the SDK, every reward is one unit and the activity is ignored.
 */
public class RewardedInterstitialAd extends FullScreenAd {

    private RewardedInterstitialAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            RewardedInterstitialAdLoadCallback loadCallback) {
        deliver(context, new RewardedInterstitialAd(adUnitId), loadCallback);
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        present(listener);
    }
}

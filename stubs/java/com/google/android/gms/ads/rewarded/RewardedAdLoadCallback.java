// Stand-in for Google Mobile Ads' rewarded-ad load callback (see FullScreenAd).
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class RewardedAdLoadCallback extends AdLoadCallback<RewardedAd> {
}

// Stand-in for Google Mobile Ads' load error (see FullScreenAd: here a load fails only offline).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain, AdError cause) {
        super(code, message, domain, cause);
    }
}

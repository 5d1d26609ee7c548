// Stand-in for Google Mobile Ads' initialization status (see MobileAds); the app reads nothing from it.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}

// Stand-in for Google Cloud Messaging: the real SDK talks to the Play services app, which isn't
// here; the app only takes the instance and the scope name (tokens come from InstanceID).
package com.google.android.gms.gcm;

import android.content.Context;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }
}

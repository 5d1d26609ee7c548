// Stand-in for Firebase Cloud Messaging's token source: the real SDK gets the token from Google's
// servers, which aren't reachable here; this one answers the installation id, which is kept per
// install (a real token starts with it too).
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;

public class FirebaseMessaging {

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging();
    }

    public Task<String> getToken() {
        return FirebaseInstallations.getInstance().getId();
    }
}

// Stand-in for Firebase Cloud Messaging's service: the real one receives messages from Google's
// servers, which aren't reachable here; the app overrides these callbacks, and a test can call
// them with a message it builds.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

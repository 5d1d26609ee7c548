/*
 * Sends a GCM receive broadcast, takes the service intent the receiver started, runs
 * GcmIntentService on it synchronously and checks the notification text.
 */
package com.galnevik.sellanor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    @Test
    public void aGcmMessageGoesThroughTheReceiverAndServiceToANotification() {
        Context app = RuntimeEnvironment.getApplication();
        // Seeds a "token" value in the "store" preferences before the broadcast, as the push
        // receiver tests do.
        app.getSharedPreferences("store", Context.MODE_PRIVATE).edit().putString("token", "t1").commit();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("product", "Hi").putExtra("pic", "x/ic_notify_sellanor.png").putExtra("disconnect", "0"));
        // Idling delivers the broadcast, so the receiver has run before the service check.
        shadowOf(Looper.getMainLooper()).idle();

        // The receiver is expected to start a service; the intent it recorded carries the message
        // extras on.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // handleIntent runs the IntentService work on the test thread, so the notification exists
        // right after it.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Hi", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}

/*
 * Feeds push messages into FCMMMessageReceiver and checks what each produces. A message that
 * carries disconnect "0" is expected to show its text, and tapping it should lead to the
 * NotifyDialog while the push token reaches the server. A message without that key is expected to
 * stop a running OpenVPNService, and its tap opens the message's link. A message without a picture
 * must still notify. The helper receive builds a fresh service instance for each message and
 * drains the main looper, so all the checks run after the work it posts.
 */
package com.galnevik.sellanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.galnevik.sellanor.core.OpenVPNService;
import com.galnevik.sellanor.core.ProfileManager;
import com.galnevik.sellanor.core.VpnProfile;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FCMMMessageReceiverTest {
    @Rule
    public StubServerRule api = new StubServerRule();
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void aDataMessageNotifiesItsTapShowsNotifyDialogAndThePushTokenIsRegistered() {
        AppHost host = new AppHost();
        StubServerRule.register(host);
        // Arguments alternate between key and value; disconnect is "0" here, whereas the second
        // test leaves the key out and gets the VPN stopped.
        receive("product", "Hi", "pic", "x/ic_notify_sellanor.png", "promo", "x/ic_gift_black.png", "disconnect", "0");
        assertEquals("Hi", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The tap opens the main screen, which shows the promo once the server's keys are in; the
        // auth on the way registers the push token.
        app.startActivity(shadowOf(notification().contentIntent).getSavedIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Both conditions must hold together, because the dialog and the token registration
        // complete independently of each other.
        host.until(() -> notifyDialog(host) != null && pushToken() != null, 300);
        assertNotNull(notifyDialog(host));
        // The token the server received must equal the one stored under registration_id in the "n"
        // preferences.
        assertEquals(app.getSharedPreferences("n", Context.MODE_PRIVATE).getString("registration_id", null), pushToken());
    }

    @Test
    public void aMessageWithoutDisconnectStopsTheVpnAndItsLinkIsTheTap() {
        // Seeds a "token" value in the "store" preferences before the message arrives.
        app.getSharedPreferences("store", Context.MODE_PRIVATE).edit().putString("token", "t1").commit();
        // A real OpenVPNService is built, its profile is registered with ProfileManager, and it is
        // then started. A non-null management object afterwards shows the engine is running.
        OpenVPNService engine = Robolectric.buildService(OpenVPNService.class).create().get();
        VpnProfile profile = new VpnProfile();
        profile.mServerName = "127.0.0.1";
        profile.mServerPort = "1194";
        ProfileManager.getInstance(app).addProfile(profile);
        engine.onStartCommand(profile.getStartServiceIntent(app), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(engine.getManagement());

        // Without a disconnect key, the message should stop the VPN; the link becomes the tap's
        // target.
        receive("product", "Sale", "pic", "x/ic_notify_sellanor.png", "link", "https://shop.example/sale");

        // Management returning to null shows that the message stopped the engine.
        assertNull(engine.getManagement());
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://shop.example/sale", tap.getDataString());
    }

    @Test
    public void aMessageWithoutAPictureStillNotifies() {
        app.getSharedPreferences("store", Context.MODE_PRIVATE).edit().putString("token", "t1").commit();
        receive("product", "Hi", "disconnect", "0");
        assertEquals("Hi", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private void receive(String... keysAndValues) {
        Bundle data = new Bundle();
        // Strings are read in pairs; an odd count makes keysAndValues[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) data.putString(keysAndValues[i], keysAndValues[i + 1]);
        Robolectric.buildService(FCMMMessageReceiver.class).create().get().onMessageReceived(new RemoteMessage(data));
        // Idling runs whatever onMessageReceived posted to the main thread, such as posting the
        // notification.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification() {
        // Takes the first posted notification, and throws IndexOutOfBoundsException if none was
        // posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
    }

    private android.app.Fragment notifyDialog(AppHost host) {
        return host.top() == null ? null : host.top().getFragmentManager().findFragmentByTag("NotifyDialog");
    }

    private String pushToken() {
        // device() stays null until the app has authenticated with the stub server, so this
        // returns null until then.
        return api.device() == null ? null : api.device().pushToken;
    }
}

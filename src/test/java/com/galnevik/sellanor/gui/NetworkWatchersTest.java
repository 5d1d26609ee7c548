/*
 * Drives the main screen's network and airplane-mode receivers in Robolectric by changing system
 * state and then sending the matching broadcast, because the receivers act on the broadcast and
 * not on the state change alone. Each helper writes the setting or the active network first,
 * broadcasts, and then steps the host by 50 so the intent is delivered before the assertions read
 * the notification manager, the dialog or the icon. One test toggles airplane mode and watches
 * notification 2341 go and come back, then checks that Wi-Fi swaps the icon drawable. The other
 * starts offline and checks that the alert's retry brings up a new activity.
 */
package com.galnevik.sellanor.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galnevik.sellanor.AppHost;
import com.galnevik.sellanor.StubServerRule;
import com.sellanor.sellanor.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

/** MainFragment's connectivity and airplane-mode receivers, and its internet check. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NetworkWatchersTest {
    /**
     * JUnit builds this rule again for every test. openMain takes the host and brings the app up
     * on its main screen.
     */
    @Rule
    public StubServerRule api = new StubServerRule();
    private final Context app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();

    @Test
    public void airplaneModeTakesNotProtectedAwayAndBackAndWifiShowsItsIcon() {
        // The shadow is taken before openMain, so the same manager is read before and after the
        // airplane-mode broadcasts.
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        api.openMain(host);
        // This is the baseline. The notification must exist under normal connectivity, so the
        // later null can only come from airplane mode.
        assertNotNull(notifications.getNotification(2341));

        // Turning airplane mode back off must restore the same notification id, not just any
        // notification.
        airplaneMode(1);
        assertNull(notifications.getNotification(2341));
        airplaneMode(0);
        assertNotNull(notifications.getNotification(2341));

        // host.top() is the activity in front. The drawable is matched by the resource id it was
        // created from, not by its pixels.
        ImageView wifiIcon = host.top().findViewById(R.id.unsafe_wifi_ico);
        assertEquals(R.drawable.ic_action_3g_unsafe, shadowOf(wifiIcon.getDrawable()).getCreatedFromResId());
        // This is a connected TYPE_WIFI network with subtype 0. After the broadcast, the receiver
        // must switch this same ImageView to the Wi-Fi drawable.
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED));
        assertEquals(R.drawable.ic_action_wifi_unsafe, shadowOf(wifiIcon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void offlineBringsTheNoInternetAlertAndItsRetryOnlineReloadsTheScreen() {
        // Clearing the active network before openMain means the first internet check already finds
        // no connection and raises the alert.
        network(null);
        api.openMain(host);
        // getLatestDialog returns the last dialog shown, and the cast holds only because the alert
        // is an androidx AlertDialog.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.nia_message), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());

        // The activity is kept so the reload can be detected by identity: a reloaded screen is a
        // different Activity instance.
        Activity offline = host.top();
        // Connectivity has to be restored before the retry tap, otherwise the retry would find no
        // network again.
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                true, NetworkInfo.State.CONNECTED));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // runFor(500) gives the retry and the new activity's start time to run before the identity
        // check.
        host.runFor(500);
        assertNotSame(offline, host.top());
    }

    /**
     * The value is written unchanged into AIRPLANE_MODE_ON, where 1 means on and 0 means off.
     */
    private void airplaneMode(int on) {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on);
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        host.step(50);
    }

    /**
     * Passing null means there is no active network, which is the offline case.
     */
    private void network(NetworkInfo active) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(active);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.step(50);
    }
}

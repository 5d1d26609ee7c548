/*
 * Opens the main screen with VPN permission already granted and checks the ongoing "not protected"
 * notification, id 2341. Its first action is labelled connect. Firing that action and choosing
 * continue in the ads dialog should connect the VPN, remove the notification and show the
 * connected layout. After the test, the VPN is stopped.
 */
package com.galnevik.sellanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.galnevik.sellanor.gui.MainActivity;
import com.sellanor.sellanor.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NotificationsManagerTest {
    @Rule
    public StubServerRule api = new StubServerRule();
    private final AppHost host = new AppHost();

    @After
    public void vpnStopped() {
        // The engine and the session timer would outlive the test.
        host.stopVpn();
    }

    @Test
    public void notProtectedWhileDisconnectedItsConnectActionConnectsAndItGoes() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // A null prepare result means VpnService.prepare needs no consent screen.
        ShadowVpnService.setPrepareResult(null); // the user allowed the VPN before
        api.openMain(host);

        Notification notProtected = notifications.getNotification(2341);
        assertEquals(app.getString(R.string.state_text_not_protected),
                notProtected.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((notProtected.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The connect button is the notification's first action.
        Notification.Action connect = notProtected.actions[0];
        assertEquals(app.getString(R.string.netBtn_connect_text), connect.title.toString());

        // Starts the activity saved in the action's pending intent.
        app.startActivity(shadowOf(connect.actionIntent).getSavedIntent());
        // Waits for a dialog that has a continue button, at most 200 of the host's steps.
        host.until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.continue_btn) != null, 200);
        ShadowDialog.getLatestDialog().findViewById(R.id.continue_btn).performClick(); // continue with ads
        // The notification disappearing is the sign that the connection went through.
        host.until(() -> notifications.getNotification(2341) == null, 200);

        assertNull(notifications.getNotification(2341));
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.connection_connect_container).getVisibility());
        // The stored connection status must read true once connected.
        assertTrue(MainActivity.readConnectionStatus(app));
    }
}

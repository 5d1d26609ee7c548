/*
 * Follows one account through a series of server quota changes while the main screen polls. Each
 * change is made on the ApiServer.Account object, and the test then waits with screen.until for
 * the labels or the Restriction Alert dialog to reflect it. The steps depend on order because each
 * starts from the state the last one left: free quota, a restriction while disconnected, lifting
 * it and connecting with ads, a restriction while connected, the alert's paywall button, and
 * finally a stopped server.
 */
package com.galnevik.sellanor.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.sellanor.sellanor.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class QuotaPollingTest {
    @Rule
    public final MainScreen screen = new MainScreen();

    private String label(int id) {
        return screen.text(id).getText().toString();
    }

    /**
     * The title is read from restrict_dlg_title inside the dialog that the rule finds under the
     * name "Restriction Alert".
     */
    private String alertTitle() {
        return ((TextView) screen.dialog("Restriction Alert").findViewById(R.id.restrict_dlg_title)).getText().toString();
    }

    /**
     * The plan, access and data labels follow the server's quota every 10 s; a restriction shows
     * its alert, whose button opens the paywall, and closes the VPN or leaves it closed; a failed
     * poll moves the app off the host it used (it drops the stored one).
     */
    @Test
    public void mainScreenFollowsTheQuota() {
        ApiServer.Account account = screen.register();
        screen.launch();
        screen.until("quota", () -> "500 MB".equals(label(R.id.vpn_data_val)));
        assertEquals("Free", label(R.id.vpn_plan_val));
        assertEquals("20:00", label(R.id.vpn_access_val));
        // restrictType 1 arrives while disconnected and must show "Limit reached".
        account.restrictType = 1;
        screen.until("restriction alert while disconnected", () -> screen.dialog("Restriction Alert") != null);
        // Running for 3000 more shows that the restriction does not lead to a connection.
        screen.host.runFor(3000);
        assertFalse(screen.connected());
        assertEquals("Limit reached", alertTitle());
        screen.dialog("Restriction Alert").cancel();

        // The restriction is lifted and the data lowered at the same time, so the "450 MB" label
        // proves a fresh poll was read.
        account.restrictType = 0;
        account.freeMegabytes = 450;
        screen.until("restriction lifted", () -> "450 MB".equals(label(R.id.vpn_data_val)));
        screen.connectWithAds();

        // Both fields are changed together. Waiting for "400 MB" first confirms that the poll
        // carrying restrictType 2 has arrived.
        account.freeMegabytes = 400;
        account.restrictType = 2;
        screen.until("next quota", () -> "400 MB".equals(label(R.id.vpn_data_val)));
        screen.until("restriction alert", () -> screen.dialog("Restriction Alert") != null);
        assertEquals("Session ended", alertTitle());
        // The dialog is kept so its button can be tapped after the disconnect and the "00:00 left"
        // label.
        Dialog alert = screen.dialog("Restriction Alert");
        screen.until("disconnected", () -> !screen.connected());
        screen.until("0 left", () -> "00:00 left".equals(label(R.id.vpn_access_val)));

        alert.findViewById(R.id.restrict_dlg_pos_button).performClick();
        // started returns the next activity intent, which must target PaywallActivity with "from"
        // set to "restriction".
        Intent paywall = screen.started();
        assertNotNull(paywall);
        assertEquals(PaywallActivity.class.getName(), paywall.getComponent().getClassName());
        assertEquals("restriction", paywall.getStringExtra("from"));

        // Stopping the server makes the next poll fail. The app then removes the "opt" key from
        // its store.
        screen.stopServer();
        screen.until("host dropped after a failed poll", () -> !screen.store().contains("opt"));
        // Once the stored host is dropped, getTunOpt returns the base URL asserted here.
        assertEquals("https://api.service.example/v3/android/", ((MainActivity) screen.top()).urlOptionResolver.getTunOpt());
    }
}

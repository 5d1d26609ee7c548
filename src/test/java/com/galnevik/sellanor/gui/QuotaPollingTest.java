package com.galnevik.sellanor.gui;

import static org.junit.Assert.assertEquals;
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
     * The plan, access and data labels follow the server's quota every 10 s; a restriction closes
     * the VPN and shows its alert, whose button opens the paywall; a failed poll moves the app off
     * the host it used (it drops the stored one).
     */
    @Test
    public void mainScreenFollowsTheQuota() {
        ApiServer.Account account = screen.register();
        screen.launch();
        screen.until("quota", () -> "500 MB".equals(label(R.id.vpn_data_val)));
        assertEquals("Free", label(R.id.vpn_plan_val));
        assertEquals("20:00", label(R.id.vpn_access_val));
        screen.connectWithAds();

        account.freeMegabytes = 400;
        account.restrictType = 2;
        screen.until("next quota", () -> "400 MB".equals(label(R.id.vpn_data_val)));
        screen.until("restriction alert", () -> screen.dialog("Restriction Alert") != null);
        Dialog alert = screen.dialog("Restriction Alert");
        assertEquals("Session ended", ((TextView) alert.findViewById(R.id.restrict_dlg_title)).getText().toString());
        screen.until("disconnected", () -> !screen.connected());
        screen.until("0 left", () -> "00:00 left".equals(label(R.id.vpn_access_val)));

        alert.findViewById(R.id.restrict_dlg_pos_button).performClick();
        Intent paywall = screen.started();
        assertNotNull(paywall);
        assertEquals(PaywallActivity.class.getName(), paywall.getComponent().getClassName());
        assertEquals("restriction", paywall.getStringExtra("from"));

        screen.stopServer();
        screen.until("host dropped after a failed poll", () -> !screen.store().contains("opt"));
        assertEquals("https://api.service.example/v3/android/", ((MainActivity) screen.top()).urlOptionResolver.getTunOpt());
    }
}

/*
 * Checks that a free user's connected session counts down on the main screen and on the profile
 * screen, and that the analytics calls on the way were logged. StubServerRule and AppHost are used
 * directly: openMain starts the app as a returning user with keys in place, then taps on connect
 * and on continue with ads connect. Each access label is read before and after running the host
 * clock. The default time zone is changed for the test and restored afterwards, when the VPN is
 * also stopped.
 */
package com.galnevik.sellanor.gui;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.galnevik.sellanor.AppHost;
import com.galnevik.sellanor.StubServerRule;
import com.sellanor.sellanor.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HomeFragmentTest {
    // 20 minutes a session, counted down in any time zone (the test runs in one with a half hour)
    private static final String COUNTDOWN = "1\\d[: ]\\d\\d\\.\\d left";
    @Rule
    public StubServerRule api = new StubServerRule();
    private final AppHost host = new AppHost();
    /**
     * The zone in force before the test, put back in vpnStopped so the change does not reach later
     * tests.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void vpnStopped() {
        // The engine and the session timer would outlive the test.
        host.stopVpn();
        TimeZone.setDefault(zone);
    }

    @Test
    public void theFreePlanCountsDownOnTheMainAndProfileScreensWhileConnected() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // A null prepare result means VpnService.prepare asks for no consent screen, so connecting
        // goes straight on.
        ShadowVpnService.setPrepareResult(null);
        api.openMain(host);
        host.top().findViewById(R.id.click_acceptor).performClick();
        host.until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.continue_btn) != null, 200);
        ShadowDialog.getLatestDialog().findViewById(R.id.continue_btn).performClick(); // continue with ads
        TextView access = host.top().findViewById(R.id.vpn_access_val);
        // The label shows the countdown only once connected. After 300 ms more of host time it
        // must differ, which proves it ticks.
        host.until(() -> access.getText().toString().matches(COUNTDOWN), 600);
        String before = access.getText().toString();
        host.runFor(300);
        assertTrue(before, before.matches(COUNTDOWN));
        assertNotEquals(before, access.getText().toString());

        // The plan row opens the profile screen, whose access value must tick in the same way.
        host.top().findViewById(R.id.vpn_plan_lbls_container).performClick();
        host.runFor(300);
        TextView profileAccess = host.top().findViewById(R.id.profile_vpn_access_val);
        before = profileAccess.getText().toString();
        host.runFor(300);
        assertTrue(before, before.matches(COUNTDOWN));
        assertNotEquals(before, profileAccess.getText().toString());

        // the analytics calls on the way reached their stand-ins, and the connect went on
        assertTrue(logged("FirebaseAnalytics", "event successfull_connection"));
        assertTrue(logged("GoogleAnalytics", "&ea=connected"));
        assertTrue(logged("AppEventsLogger", "app activated"));
    }

    private static boolean logged(String tag, String text) {
        // True when any message logged under the tag contains the text.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }
}

/*
 * Drives the support form opened from the profile. A message that is too short is refused on the
 * spot with a dialog. One that is long enough is stored by the server and acknowledged with a
 * toast. After the server stops, the same send shows the failure toast. The server's
 * supportRequests list confirms that the request arrived with the device token, the email and the
 * message.
 */
package com.galnevik.sellanor.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.sellanor.sellanor.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SupportRequestFragmentTest {
    @Rule
    public final MainScreen screen = new MainScreen();

    /**
     * A message under 50 characters is refused with a dialog; a valid one reaches the server, and
     * one that can't reach it is reported as failed.
     */
    @Test
    public void sendsASupportRequestFromTheProfile() {
        screen.register();
        screen.launch();
        // The profile is opened straight away, without waiting for the quota labels first.
        screen.click(R.id.vpn_plan_lbls_container);
        screen.screen(ProfileFragment.TAG).findViewById(R.id.support_req_btn).performClick();
        // step(50) lets the transaction add the "support" fragment before it is looked up.
        screen.host.step(50);
        View support = screen.screen("support");
        ((EditText) support.findViewById(R.id.sup_req_email)).setText("user@example.com");
        ((EditText) support.findViewById(R.id.sup_req_msg)).setText("It does not connect.");
        support.findViewById(R.id.sup_req_send_btn).performClick();
        // The refusal is asserted without until, so validation runs on the tap, before any request
        // is made.
        assertTrue(screen.dialogShows("Please enter valid email and at least 50 symbols message"));
        screen.ok();

        // This message is 67 characters long, which clears the 50-character minimum.
        String message = "It does not connect from the hotel network since yesterday evening.";
        ((EditText) support.findViewById(R.id.sup_req_msg)).setText(message);
        support.findViewById(R.id.sup_req_send_btn).performClick();
        screen.until("request kept", () -> !screen.server.supportRequests().isEmpty());
        // The request is compared as a whole value, built with the token the rule holds for this
        // device.
        assertEquals(new ApiServer.SupportRequest(screen.token, "user@example.com", message),
                screen.server.supportRequests().get(0));
        screen.until("sent toast", () -> "Your message has been sent".equals(ShadowToast.getTextOfLatestToast()));

        screen.stopServer();
        // The same valid form is sent again. With the server stopped, the request fails.
        support.findViewById(R.id.sup_req_send_btn).performClick();
        // The failure text is read from resources rather than written out, so it matches whatever
        // the app shows.
        String failed = support.getContext().getString(R.string.error_request_msg);
        screen.until("failure toast", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
    }
}

/*
 * Tests the profile screen reached from the main screen's plan labels, using the MainScreen rule
 * to register, launch, wait and read dialogs. openProfile first waits for the quota to fill the
 * data label, so the profile shows values that have already loaded, then opens the profile and
 * returns its view. The free-user test walks upgrade-by-code through both refusal dialogs to
 * success, then checks that the main screen turns Premium and connects without the ads dialog. The
 * subscriber test installs a subscribed store and gets a six-digit device code once the server
 * marks the account premium.
 */
package com.galnevik.sellanor.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.SubscribedStore;
import com.galnevik.common.billing.SellaNorBillingClient;
import com.sellanor.sellanor.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ProfileFragmentTest {
    /**
     * The rule is built for each test, so every test registers and launches on its own.
     */
    @Rule
    public final MainScreen screen = new MainScreen();

    @After
    public void stop() {
        // This runs even after a failed test, so the store installed by the subscriber test does
        // not carry into other tests.
        SubscribedStore.restore();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Every id is checked on its own and the failure names its resource entry. Only VISIBLE counts
     * as shown, so INVISIBLE and GONE both count as hidden.
     */
    private static void assertShown(View root, boolean shown, int... ids) {
        for (int id : ids)
            assertEquals(root.getResources().getResourceEntryName(id), shown, root.findViewById(id).getVisibility() == View.VISIBLE);
    }

    private View openProfile() {
        screen.until("quota", () -> !screen.text(R.id.vpn_data_val).getText().toString().isEmpty());
        screen.click(R.id.vpn_plan_lbls_container);
        return screen.screen(ProfileFragment.TAG);
    }

    /**
     * A free user's profile shows the main screen's plan with the upgrade buttons; upgrading by
     * code refuses an empty or wrong code in a dialog and, with another device's code, makes the
     * account premium: the next quota says so and connecting needs no ad.
     */
    @Test
    public void freeUserUpgradesWithAnotherDevicesCode() throws Exception {
        // The account is registered on the server before launch, so the app's first requests find
        // it.
        screen.register();
        screen.launch();
        View profile = openProfile();
        assertEquals("Free", text(profile, R.id.profile_vpn_plan_val));
        assertEquals("20:00", text(profile, R.id.profile_vpn_access_val));
        assertEquals("500 MB", text(profile, R.id.profile_vpn_data_val));
        assertShown(profile, true, R.id.upgrade_btn, R.id.free_mb_btn, R.id.upgrade_options_btn, R.id.support_req_btn);
        assertShown(profile, false, R.id.connect_more_devs_btn);

        profile.findViewById(R.id.upgrade_options_btn).performClick();
        // step(50) lets the fragment transaction run, so the "upgradeoptions" screen can be found.
        screen.host.step(50);
        View options = screen.screen("upgradeoptions");
        // With the field empty, the refusal is asserted without waiting, so it comes on the tap
        // itself.
        options.findViewById(R.id.upgrade_opt_connect_btn).performClick();
        assertTrue(screen.dialogShows("The request failed. Please try again."));
        screen.ok();
        ((EditText) options.findViewById(R.id.supreq_email)).setText("000000");
        options.findViewById(R.id.upgrade_opt_connect_btn).performClick();
        screen.until("wrong code", () -> screen.dialogShows("The code is wrong or has expired"));
        screen.ok();
        ((EditText) options.findViewById(R.id.supreq_email)).setText(screen.codeOfAnotherDevice());
        options.findViewById(R.id.upgrade_opt_connect_btn).performClick();
        screen.until("upgraded", () -> screen.dialogShows("Your account has been upgraded."));
        screen.ok();
        // The flow is back on the profile once the top activity no longer has
        // upgrade_opt_connect_btn.
        screen.until("back on the profile", () -> screen.top().findViewById(R.id.upgrade_opt_connect_btn) == null);

        // The Premium label only changes on a later quota poll, so the test waits for it.
        screen.until("premium quota", () -> "Premium".equals(screen.text(R.id.vpn_plan_val).getText().toString()));
        ((MainActivity) screen.top()).getSupportFragmentManager().popBackStackImmediate();
        screen.click(R.id.click_acceptor);
        screen.until("connected", screen::connected);
        // The absence of the "Continue with ads" dialog shows the connect needed no ad.
        assertFalse(screen.dialogShows("Continue with ads"));
    }

    /**
     * With a Play subscription the profile offers "connect more devices" and support only; the
     * device code is refused while the server has no premium for the account, then shown.
     */
    @Test
    public void subscriberGetsACodeForAnotherDevice() {
        // The store is installed and the client initialized before launch, so billing already
        // reports the subscription when the profile is built.
        SubscribedStore.install();
        SellaNorBillingClient.initialize(screen.app);
        ApiServer.Account account = screen.register();
        screen.launch();
        View profile = openProfile();
        assertShown(profile, true, R.id.connect_more_devs_btn, R.id.support_req_btn);
        assertShown(profile, false, R.id.upgrade_btn, R.id.free_mb_btn, R.id.upgrade_options_btn);

        profile.findViewById(R.id.connect_more_devs_btn).performClick();
        screen.host.step(50);
        View newDevice = screen.screen("newdevice");
        newDevice.findViewById(R.id.new_dev_get_code_btn).performClick();
        screen.until("refused", () -> screen.dialogShows("Only a premium account can add a device"));
        screen.ok();
        // After the refusal, the code area stays hidden.
        assertShown(newDevice, false, R.id.code_response);

        // The server reads the premium flag on the next request, so the second tap gets a code.
        account.premium = true;
        newDevice.findViewById(R.id.new_dev_get_code_btn).performClick();
        screen.until("code", () -> newDevice.findViewById(R.id.code_response).getVisibility() == View.VISIBLE);
        // The code must be exactly six digits.
        assertTrue(text(newDevice, R.id.new_dev_code_val).matches("\\d{6}"));
        assertShown(newDevice, true, R.id.new_dev_note);
        assertShown(newDevice, false, R.id.new_dev_get_code_btn);
    }
}

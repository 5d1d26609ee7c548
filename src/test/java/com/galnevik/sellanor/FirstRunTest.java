/*
 * Runs whole app starts through AppHost against StubServerRule. Helpers wait on conditions with a
 * screen dump on failure, read the visible texts and click views by id. The first test goes
 * through the onboarding, the paywall, the main screen, the key import, the ads dialog, the VPN
 * consent, then connecting and disconnecting, and expects a relaunch to go straight to the main
 * screen. The second test jumps the pager to its last page before leaving the onboarding, then
 * backdates the stored launch and timeout by five hours and expects the onboarding to stay hidden.
 */
package com.galnevik.sellanor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.galnevik.sellanor.gui.MainActivity;
import com.sellanor.sellanor.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

/** A new user's first start, from the splash to a connected VPN and back, then a second start. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FirstRunTest {

    @Rule
    public StubServerRule api = new StubServerRule();
    private final AppHost host = new AppHost();

    private void until(String what, BooleanSupplier condition) {
        // The failure message appends host.screen(), so a timeout shows what was on screen; waits
        // allow at most 600 of the host's steps.
        assertTrue(what + "\n" + host.screen(), host.until(condition, 600));
    }

    private boolean shows(String text) {
        // Gathers every text under the top window's decor view into a fresh list, then checks for
        // an exact match.
        return host.top() != null && AppHost.texts(host.top().getWindow().getDecorView(), new java.util.ArrayList<>()).contains(text);
    }

    private void click(int id) {
        View view = host.top().findViewById(id);
        // A missing view fails with the current screen dump rather than with a
        // NullPointerException.
        assertNotNull(host.screen(), view);
        view.performClick();
        // The 50 steps after the click let the app handle it before the next check.
        host.step(50);
    }

    @Test
    public void firstStartReachesAConnectedVpnAndASecondStartGoesStraightToMain() {
        host.launch();
        until("onboarding", () -> host.top().findViewById(R.id.nextStepBtn) != null);
        // Three slides; each waits 2500 on the host's clock before tapping next.
        for (int slide = 0; slide < 3; slide++) {
            host.runFor(2500);
            click(R.id.nextStepBtn);
        }
        until("paywall with the store's prices", () -> shows("29.99 $ every 6 months"));
        click(R.id.paywall_closeBtn);

        until("main screen with the server the stand-in lists first", () -> shows("Germany"));
        Activity main = host.top();
        assertTrue(main instanceof MainActivity);
        until("its keys imported", () -> new File(main.getFilesDir(), "config-tls.ovpn").exists());

        click(R.id.click_acceptor); // a free user: continue with ads, the reward ad runs, then the VPN consent
        // The latest dialog's continue button is the "continue with ads" choice.
        ShadowDialog.getLatestDialog().findViewById(R.id.continue_btn).performClick();
        // host.answer is retried until the consent request appears and is answered with RESULT_OK.
        until("the VPN consent", () -> host.answer(Activity.RESULT_OK));
        until("connected", () -> shows("Connected through"));

        // A second tap on the same view disconnects.
        click(R.id.click_acceptor);
        until("disconnected", () -> shows("Connect through"));

        // Finishing main must leave no activity before the relaunch, so the second start is a
        // fresh one.
        main.finish();
        until("every activity finished", () -> host.top() == null);
        host.launch();
        until("second start: straight to main", () -> host.top() instanceof MainActivity);
    }

    @Test
    public void onboardingLeftFromASwipedLastPageIsNotShownAgain() {
        host.launch();
        until("onboarding", () -> host.top().findViewById(R.id.video_pager) != null);
        ((ViewPager) host.top().findViewById(R.id.video_pager)).setCurrentItem(2); // swiped to the last page
        host.runFor(2500);
        click(R.id.nextStepBtn);
        until("paywall", () -> shows("29.99 $ every 6 months"));
        click(R.id.paywall_closeBtn);
        until("main screen", () -> host.top() instanceof MainActivity);
        host.top().finish();
        until("every activity finished", () -> host.top() == null);
        // five hours later, when a start shows the onboarding to whoever hasn't seen it
        RuntimeEnvironment.getApplication().getSharedPreferences("store", Context.MODE_PRIVATE).edit()
                .putLong("time_launch", System.currentTimeMillis() - 5 * 3600_000L)
                .putLong("time_out", System.currentTimeMillis() - 5 * 3600_000L).commit();
        host.launch();
        // Either the main screen or the paywall counts, as long as the onboarding is skipped.
        until("past the splash without the onboarding", () -> host.top() instanceof MainActivity || shows("29.99 $ every 6 months"));
    }
}

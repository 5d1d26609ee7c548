/*
 * Drives three dialog flows of the main screen. The first covers the offline alert, the connect
 * options and the app wall. The second covers the rating dialog after repeated disconnects, and
 * the third a promo dialog opened by a push intent. Each test registers a device through
 * MainScreen and launches MainActivity, then polls with until() or steps the host a fixed number
 * of milliseconds. Dialogs are read through ShadowDialog or the fragment manager, and started
 * intents through Robolectric's shadows. The static skuDetails set by the first test is cleared
 * after each test.
 */
package com.galnevik.sellanor.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galnevik.common.billing.BillingViewModel;
import com.galnevik.common.billing.SellaNorBillingClient;
import com.sellanor.sellanor.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DialogsTest {
    @Rule
    public final MainScreen screen = new MainScreen();

    /**
     * BillingViewModel.skuDetails is static, so it is reset here to keep a value set in one test
     * from carrying into another.
     */
    @After
    public void stop() {
        BillingViewModel.skuDetails = null;
    }

    /**
     * Offline: the no-internet alert retries (and shows again) and is cancelled; a free user's tap
     * on connect offers the paywall or ads, and with no ad to show the app wall stands in: its
     * close button comes after the 9 s countdown, and closing it connects.
     */
    @Test
    public void offlineConnectGoesThroughTheOptionsAndTheAppWall() {
        screen.register();
        // Reports a Wi-Fi network in the DISCONNECTED state as the active one, which the app takes
        // as no internet.
        shadowOf((ConnectivityManager) screen.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.DISCONNECTED));
        // What the splash leaves for the paywall: the store's subscriptions.
        BillingViewModel.skuDetails = SellaNorBillingClient.getInstance().subsWithSkuDetails.getValue();
        screen.launch();

        screen.until("no internet alert", () -> screen.dialog("No Internet Alert") != null);
        Dialog alert = screen.dialog("No Internet Alert");
        ((androidx.appcompat.app.AlertDialog) alert).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button retries. Waiting for a different alert instance under the same tag
        // shows the old one went and a new one came up.
        screen.until("alert again", () -> screen.dialog("No Internet Alert") != null && screen.dialog("No Internet Alert") != alert);
        // cancel() takes the dialog's cancel path, unlike the button, and after a step no alert
        // under the tag shows.
        screen.dialog("No Internet Alert").cancel();
        screen.host.step(50);
        assertNull(screen.dialog("No Internet Alert"));

        // A free user's tap on connect opens the options dialog. free_trial_btn starts the paywall
        // with "from" set to "to_connect", and the options dialog is still the one shown when
        // continue_btn is clicked.
        screen.click(R.id.click_acceptor);
        assertTrue(screen.dialogShows("Get Premium without ads"));
        screen.dialog().findViewById(R.id.free_trial_btn).performClick();
        // started() takes the intent off the shadow's queue, so each started screen is read only
        // once.
        Intent paywall = screen.started();
        assertEquals(PaywallActivity.class.getName(), paywall.getComponent().getClassName());
        assertEquals("to_connect", paywall.getStringExtra("from"));
        screen.dialog().findViewById(R.id.continue_btn).performClick();
        screen.host.step(50);

        View wall = screen.dialog("OurAppDialog").getWindow().getDecorView();
        TextView counter = wall.findViewById(R.id.counter);
        View close = wall.findViewById(R.id.close);
        long shown = System.currentTimeMillis();
        // The countdown starts at 9, and the close button stays hidden while it runs.
        assertEquals("9", counter.getText().toString());
        // The countdown's delay runs on the coroutines' own clock (real time).
        screen.host.runFor(5000);
        assertEquals(View.VISIBLE, counter.getVisibility());
        assertFalse(close.getVisibility() == View.VISIBLE);
        // The screen pauses and resumes (a notification's tap brings it back): one countdown goes on.
        screen.app.startActivity(new Intent(screen.app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        screen.host.step(50);
        screen.until("close button", () -> close.getVisibility() == View.VISIBLE);
        long waited = System.currentTimeMillis() - shown;
        // The bound is 8500 ms rather than 9000 because the countdown began before shown was
        // taken.
        assertTrue(waited + " ms", waited > 8500);
        assertEquals(View.GONE, counter.getVisibility());
        // Only closing the wall connects: while it shows, the main screen reports no connection.
        assertFalse(screen.connected());
        close.performClick();
        screen.until("connected", screen::connected);
        assertNull(screen.dialog("OurAppDialog"));
    }

    /** The rate dialog comes with the sixth disconnect, not before; five stars open the store. */
    @Test
    public void rateDialogOnTheSixthDisconnect() {
        // A premium user gets no options dialog, so each tap on connect connects at once. The test
        // first waits for the plan label to read Premium, so the app has taken up the account
        // change.
        screen.register().premium = true;
        MainActivity main = screen.launch();
        screen.until("premium", () -> "Premium".equals(screen.text(R.id.vpn_plan_val).getText().toString()));
        for (int i = 1; i <= 6; i++) {
            screen.click(R.id.click_acceptor);
            screen.until("connected", screen::connected);
            screen.click(R.id.click_acceptor);
            screen.until("disconnected", () -> !screen.connected());
            // After each connect and disconnect the fragment must be absent for rounds 1 to 5 and
            // present for round 6. The message names the round.
            assertEquals("disconnect " + i, i == 6, main.getFragmentManager().findFragmentByTag("RatingDialogFragment") != null);
        }
        DialogFragment rate = (DialogFragment) main.getFragmentManager().findFragmentByTag("RatingDialogFragment");
        ((RatingBar) rate.getDialog().findViewById(R.id.rating_bar)).setRating(5);
        Intent store = screen.started();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + screen.app.getPackageName(), store.getDataString());
        screen.host.step(50);
        assertNull(main.getFragmentManager().findFragmentByTag("RatingDialogFragment"));
    }

    /**
     * A push's tap while the main screen shows reaches that screen (singleTop), which shows the promo:
     * NotifyDialog's upgrade opens the paywall and the promo goes.
     */
    @Test
    public void notifyDialogFromAPushOpensThePaywall() throws IOException {
        screen.register();
        // A small file under the name the push extra refers to. It only has to exist, so the test
        // can later see it deleted.
        File promo = new File(screen.app.getFilesDir(), "promo_1.jpg");
        try (FileOutputStream out = new FileOutputStream(promo)) {
            out.write(new byte[] {1, 2, 3});
        }
        MainActivity main = screen.launch();
        // The intent a push's tap sends carries id 7, the promo file's name and OK_BTN false.
        // assertSame below checks that no new MainActivity came on top.
        screen.app.startActivity(new Intent(screen.app, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("notifid", 7).putExtra("promo", promo.getName()).putExtra("OK_BTN", false));
        screen.until("notify dialog", () -> main.getFragmentManager().findFragmentByTag("NotifyDialog") != null);
        assertSame(main, screen.top());
        DialogFragment notify = (DialogFragment) main.getFragmentManager().findFragmentByTag("NotifyDialog");
        AlertDialog dialog = (AlertDialog) notify.getDialog();
        Button upgrade = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Upgrade", upgrade.getText().toString());
        // Idling the main looper after the click lets the paywall start. The promo file is then
        // deleted and the NotifyDialog fragment removed.
        upgrade.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent paywall = screen.started();
        assertNotNull(paywall);
        assertEquals(PaywallActivity.class.getName(), paywall.getComponent().getClassName());
        screen.until("promo deleted", () -> !promo.exists());
        assertNull(main.getFragmentManager().findFragmentByTag("NotifyDialog"));
    }
}

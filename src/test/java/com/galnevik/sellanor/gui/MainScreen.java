package com.galnevik.sellanor.gui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.galnevik.sellanor.AppHost;
import com.galnevik.sellanor.StubServerRule;
import com.sellanor.sellanor.R;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;

/**
 * What the main screen's tests share: the API server stand-in, a device that it registered through
 * the app's own auth (as the splash leaves it), and the app hosted from MainActivity.
 */
final class MainScreen extends ExternalResource {
    final AppHost host = new AppHost();
    final Context app = RuntimeEnvironment.getApplication();
    ApiServer server;
    String token;
    private MainActivity main;
    private boolean serverStopped;

    @Override
    protected void before() throws Exception {
        // The user granted the VPN permission before (VpnService.prepare gives no consent screen).
        ShadowVpnService.setPrepareResult(null);
        server = StubServerRule.start();
    }

    SharedPreferences store() {
        return app.getSharedPreferences("store", Context.MODE_PRIVATE);
    }

    /** A new device: the app's auth request, as the splash sends it; the token lands in "store". */
    ApiServer.Account register() {
        token = StubServerRule.register(host);
        return server.device(token).account;
    }

    /** MainActivity with the intent SplashActivity.openMain sends; waits for the keys of a server. */
    MainActivity launch() {
        return launch(new Intent(app, MainActivity.class).putExtra("p", false));
    }

    MainActivity launch(Intent intent) {
        host.launch(intent);
        main = (MainActivity) host.top();
        until("keys", () -> new File(app.getFilesDir(), MainFragment.CONFIG_VPN).exists());
        return main;
    }

    @Override
    protected void after() {
        if (main != null)
            main.quotaProvider.stop("test end");
        if (!serverStopped)
            server.stop();
    }

    void stopServer() {
        server.stop();
        serverStopped = true;
    }

    boolean connected() {
        return top() != null && "Connected through".equals(text(R.id.connect_through_lbl).getText().toString());
    }

    /** A free user's tap on connect: the options dialog, then "continue with ads". */
    void connectWithAds() {
        click(R.id.click_acceptor);
        until("options dialog", () -> dialogShows("Continue with ads"));
        dialog().findViewById(R.id.continue_btn).performClick();
        until("connected", this::connected);
    }

    void until(String what, BooleanSupplier condition) {
        assertTrue(what + "\n" + host.screen(), host.until(condition, 500));
    }

    Activity top() {
        return host.top();
    }

    TextView text(int id) {
        return top().findViewById(id);
    }

    void click(int id) {
        View view = top().findViewById(id);
        assertNotNull(host.screen(), view);
        assertTrue("not clickable\n" + host.screen(), view.performClick());
        host.step(50);
    }

    /** The view of the screen opened on top of the main one under the tag. */
    View screen(String tag) {
        Fragment fragment = ((MainActivity) top()).getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + "\n" + host.screen(), fragment);
        return fragment.getView();
    }

    /** Presses the positive button of the dialog shown last. */
    void ok() {
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.step(50);
    }

    /** A union code from another device of a premium account; that device talks to the server itself. */
    String codeOfAnotherDevice() throws Exception {
        String base = "https://localhost:" + server.port() + "/v3/android/";
        String other = new JSONObject(get(base + "reg?token=")).getString("token");
        server.device(other).account.premium = true;
        return String.valueOf(new JSONObject(get(base + "gen-unioncode?token=" + other)).getInt("code"));
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The dialog shown last, if it still shows. */
    Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    boolean dialogShows(String text) {
        Dialog dialog = dialog();
        return dialog != null && AppHost.texts(dialog.getWindow().getDecorView(), new ArrayList<>()).contains(text);
    }

    /** The dialog fragment under the tag, if its dialog shows. */
    Dialog dialog(String tag) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
        Dialog dialog = f instanceof DialogFragment ? ((DialogFragment) f).getDialog() : null;
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Takes the next screen the app started before the host starts it. */
    Intent started() {
        ShadowActivity.IntentForResult forResult = shadowOf(top()).getNextStartedActivityForResult();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return forResult != null ? forResult.intent : next;
    }
}

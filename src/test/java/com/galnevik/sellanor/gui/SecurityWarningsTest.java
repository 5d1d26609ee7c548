/*
 * Builds a device state that raises the main screen's warning icons, then opens and applies each
 * warning in turn. install adds packages to the shadow package manager, the active network is set
 * to Wi-Fi named "Home", and the account is made premium before launch. applyWarning opens the
 * warning behind an icon, checks its title, taps apply, waits for the VPN to connect, checks that
 * the icon stops being clickable, and disconnects again. Each call therefore starts from a
 * disconnected screen.
 */
package com.galnevik.sellanor.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import com.sellanor.sellanor.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SecurityWarningsTest {
    @Rule
    public final MainScreen screen = new MainScreen();

    /**
     * Only the package names and requested permissions are set. With no permissions passed,
     * requestedPermissions is an empty array.
     */
    private void install(String name, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.requestedPermissions = permissions;
        shadowOf(screen.app.getPackageManager()).installPackage(info);
    }

    /** Opens the warning behind the icon, checks its text, and applies it: the VPN connects. */
    private void applyWarning(int icon, String tag, int textId, String text, int applyId) {
        screen.click(icon);
        View warning = screen.screen(tag);
        assertEquals(text, ((TextView) warning.findViewById(textId)).getText().toString());
        warning.findViewById(applyId).performClick();
        screen.until("connected", screen::connected);
        // While connected, the warning icon must not accept clicks.
        assertFalse(screen.top().findViewById(icon).isClickable());
        // Tapping click_acceptor disconnects. The next call's icon click relies on waiting here
        // until the screen is disconnected.
        screen.click(R.id.click_acceptor);
        screen.until("disconnected", () -> !screen.connected());
    }

    /** On Wi-Fi "Home" with a chat app installed: each warning names what is unsafe, and Apply connects. */
    @Test
    public void warningsNameTheRiskAndApplyConnects() {
        // One package requests INTERNET and the other requests nothing.
        install("com.example.chat", Manifest.permission.INTERNET);
        install("com.example.notes");
        shadowOf((ConnectivityManager) screen.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Home");
        shadowOf((WifiManager) screen.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Premium is set on the returned account before launch. The label wait below ensures the
        // quota has loaded before the icons are read.
        screen.register().premium = true;
        screen.launch();
        screen.until("premium", () -> "Premium".equals(screen.text(R.id.vpn_plan_val).getText().toString()));
        // The apps icon's text is read only after the screen has loaded the premium quota.
        assertEquals("2", screen.text(R.id.unsafe_apps_ico).getText().toString());

        applyWarning(R.id.unsafe_apps_ico, "unsafeapps", R.id.fragment_unsafeapps_title, "2", R.id.fragment_unsafeapps_apply_btn);
        // The Wi-Fi title is read from an id named fragment_unsafeapps_title_text. Its text starts
        // with a space and contains the SSID set above.
        applyWarning(R.id.unsafe_wifi_ico, "unsafewifi", R.id.fragment_unsafeapps_title_text, " Home is not safe",
                R.id.fragment_unsafewifi_apply_btn);
        applyWarning(R.id.bloced_sites_ico, "blockedsites", R.id.fragment_blockedsites_title_text,
                "Some sites may be blocked", R.id.fragment_blockedsites_apply_btn);
    }
}

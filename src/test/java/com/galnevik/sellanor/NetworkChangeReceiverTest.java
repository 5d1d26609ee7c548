/*
 * Simulates Wi-Fi changes through Robolectric's connectivity and Wi-Fi shadows, sends a
 * connectivity broadcast after each change, and checks notification 1. An open network raises the
 * warning, an encrypted one clears it, and a connected VPN suppresses it.
 */
package com.galnevik.sellanor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.galnevik.sellanor.gui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    /**
     * -1 means no network has been added yet, so none has to be removed.
     */
    private int networkId = -1;

    @Test
    public void anOpenWifiBringsTheWarningAndAnEncryptedOneTakesItAway() {
        offline();
        // "[ESS]" carries no WPA or WEP marker, so the network counts as open.
        join("Cafe", "[ESS]");
        assertNotNull(wifiWarning());

        // The WPA2 marker makes this network encrypted.
        join("Home", "[WPA2-PSK-CCMP][ESS]");
        assertNull(wifiWarning());
    }

    @Test
    public void noWarningWhileTheVpnIsConnected() {
        offline();
        // Marks the VPN as connected before joining the open network.
        MainActivity.writeConnectionStatus(app, true);
        join("Cafe", "[ESS]");
        assertNull(wifiWarning());
    }

    /** Wi-Fi off: the receiver's state then is as at the start of a process. */
    private void offline() {
        // A null active network is the offline state the tests start from.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        connectivityChanged();
    }

    private void join(String ssid, String capabilities) {
        // Reports an active Wi-Fi connection that is connected.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // The previous network is removed, so exactly one configuration is present.
        if (networkId != -1) wifi.removeNetwork(networkId);
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration keeps the SSID in double quotes, while ScanResult holds it bare.
        config.SSID = "\"" + ssid + "\"";
        // CURRENT marks this configuration as the one in use.
        config.status = WifiConfiguration.Status.CURRENT;
        networkId = wifi.addNetwork(config);
        ScanResult scan = new ScanResult();
        scan.SSID = ssid;
        scan.capabilities = capabilities;
        // The single scan result's capabilities tell the receiver whether this network is
        // encrypted.
        shadowOf(wifi).setScanResults(Collections.singletonList(scan));
        connectivityChanged();
    }

    private void connectivityChanged() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling delivers the broadcast before the notification check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private android.app.Notification wifiWarning() {
        // Returns null when no notification with id 1 is posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }
}

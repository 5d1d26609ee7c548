/*
 * Reacts to connectivity broadcasts by checking whether the active Wi-Fi network is unencrypted
 * and, if so, showing a Wi-Fi warning through the app's notifications manager. Non-Wi-Fi and
 * disconnected states hide the warning. The last handled SSID is saved through MainActivity's
 * helpers, so a repeated broadcast for the same network returns early. The static CONNECTED flag
 * is shared by all receiver instances in the process; it toggles on each unencrypted result, so
 * the warning is shown on one such pass and skipped on the next.
 */
package com.galnevik.sellanor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.galnevik.sellanor.gui.MainActivity;

import java.util.List;

public class NetworkChangeReceiver extends BroadcastReceiver {
    public static final String UNENCRYPTED_WIFI_CONN = "unenccon";

    /**
     * Reset to false whenever the active network is not Wi-Fi or the Wi-Fi network is not
     * connected.
     */
    private static boolean CONNECTED = false;
    @Override
    public void onReceive(final Context context, final Intent intent) {

        NotificationsManager notifications = ((Application)context.getApplicationContext()).getNotifications();
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            if (activeNetwork.isConnected()) {

                final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                List<ScanResult> scanResults = wifiManager.getScanResults();

                WifiConfiguration conf_ap = null;

                WifiInfo wi = wifiManager.getConnectionInfo();
                if(wi != null){
                    List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
                    String ssid = null;
                    for(WifiConfiguration wc : configs){
                        // Configured SSIDs are stored in quotes, and this strips the first and
                        // last characters, so "\"Cafe\"" becomes Cafe. If no configuration
                        // matches, ssid keeps the last one iterated and conf_ap stays null. If
                        // there are no configurations, ssid stays null.
                        ssid = wc.SSID.substring(1, wc.SSID.length()-1);
                        if ((wc.status == WifiConfiguration.Status.CURRENT) || wi.getSSID().equals(wc.SSID)) {
                            conf_ap = wc;
                            break;
                        }
                    }
                    String oldSSID = MainActivity.readWiFiSSID(context);
                    // Only a change of network is evaluated. The new SSID is saved before the
                    // conf_ap check, so a change is recorded even when the method then returns at
                    // the else branch.
                    if(ssid == null || ssid.equals(oldSSID)){
                        return;
                    }else{
                        MainActivity.writeWiFiSSID(context, ssid);
                    }
                    if (conf_ap != null) {
                        Log.i("WIFI_INFO", conf_ap.toString());
                    } else {
                        return;
                    }
                    // A network missing from the scan results counts as unencrypted
                    boolean isEncrypted = false;
                    // The first scan result whose SSID equals the unquoted name decides
                    // encryption.
                    for (ScanResult sr:scanResults){
                        if(sr.SSID.equals(ssid)){
                            // Only a capabilities string containing "WPA", "RSN" or "SAE" counts as encrypted.
                            isEncrypted = (sr.capabilities.contains("WPA") || sr.capabilities.contains("RSN")
                                    || sr.capabilities.contains("SAE"));
                            break;
                        }
                    }

                    if(!isEncrypted){
                        if(!CONNECTED){

                           // When MainActivity.readConnectionStatus returns true, the warning is
                           // skipped, but CONNECTED still becomes true.
                           if(!MainActivity.readConnectionStatus(context)){
                               notifications.showWifiState();
                           }
                            CONNECTED = true;
                        }else{

                            CONNECTED = false;
                        }
                    }else {
                        // For an encrypted network the warning is hidden and CONNECTED is left as
                        // it was.
                        notifications.hideWifiState();
                    }
                }
            }else{
                CONNECTED = false;
                Log.d("WifiReceiver", "Don't have Wifi Connection");
                notifications.hideWifiState();
            }
        } else {
            notifications.hideWifiState();
            CONNECTED = false;
        }
    }
}

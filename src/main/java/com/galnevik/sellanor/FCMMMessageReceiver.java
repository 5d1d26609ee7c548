/*
 * Handles incoming Firebase data messages. It copies their fields into notification parameters,
 * broadcasts a VPN stop request when the "disconnect" field is anything other than "0", and posts
 * a notification only if a non-empty "token" string is stored in the "store" preferences.
 */
package com.galnevik.sellanor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FCMMMessageReceiver extends FirebaseMessagingService {

    /**
     * The stop request is only a broadcast with action "com.galnevik.sellanor.core.stopvpn" and a
     * boolean "status" extra set to true; whichever receiver is registered for that action does
     * the actual work.
     */
    private void stopVpn(){
        Log.i("FCMHelper", "Sending termination intent");

        Intent cmd = new Intent();
        cmd.setAction("com.galnevik.sellanor.core.stopvpn");
        cmd.putExtra("status", true);
        sendBroadcast(cmd);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i("FCMHelper", "New msg received");



        Map<String,String> dataMessage = remoteMessage.getData();
        String packageName = getPackageName();

        PackageManager pm = getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        ComponentName componentName = intent.getComponent();
        String activityName =  componentName.getClassName();

        NotificationUtils.NotificationsParams params = new NotificationUtils.NotificationsParams();
        params.link = dataMessage.get("link");
        params.message =  dataMessage.get("product");
        params.lageIcon = dataMessage.get("pic");
        // A missing "disconnect" key gives null, which never equals "0", so disconnect is true in
        // that case. For example, {"disconnect":"0"} gives false, while a message without the key
        // gives true.
        params.disconnect = !"0".equals(dataMessage.get("disconnect"));
        params.type = dataMessage.get("type");

        // The VPN stop runs before the token check, so it happens even when no notification is
        // shown.
        if (params.disconnect) {
            stopVpn();
        }

        if (dataMessage.containsKey("promo")){
            params.promo = dataMessage.get("promo");
        }
        if (dataMessage.containsKey("okbtn")){
            // Only the exact value "1" turns the OK button on; any other value turns it off.
            params.okBtn = dataMessage.get("okbtn").equals("1");
        }
        String token = getSharedPreferences("store", Context.MODE_PRIVATE).getString("token", "");

        if(token.isEmpty()) {
            return;
        }

        NotificationUtils notificationUtils = new NotificationUtils(this);
        notificationUtils.generateNotification(params);
    }
    /**
     * A refreshed token is neither stored nor sent to the backend here.
     */
    @Override
    public void onNewToken(String s) {

    }
}

/*
 * Processes forwarded push intents on the IntentService worker thread. It turns the extras bundle
 * into notification parameters and stops the running VPN through a bound OpenVPNService when
 * "disconnect" is not "0". It then shows a notification only if a non-empty "token" is stored in
 * the "store" preferences. The notifications manager is fetched from the Application in onCreate
 * and released in onDestroy.
 */
package com.galnevik.sellanor;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.galnevik.sellanor.core.OpenVPNService;

/**
 * This {@code IntentService} receives the GCM message intents forwarded by
 * {@code GcmBroadcastReceiver}.
 */

public class GcmIntentService extends IntentService {

    private static final String TAG = "sellaNor_GcmSevice";

    public GcmIntentService() {
        super("GcmIntentService");
    }
    private NotificationsManager mNotifications = null;

    public void onCreate() {

        super.onCreate();
        // The cast requires the process's application object to be this package's Application
        // class.
        mNotifications = ((Application)getApplication()).getNotifications();


    }
    @Override
    public void onDestroy() {

        mNotifications = null;

        super.onDestroy();
    }

    private NotificationManager mNotificationManager;


    /**
     * Maps bundle keys to parameters as follows: "link" to link, "product" to message, "pic" to
     * the large icon path, "type" to type, plus "promo" and "okbtn" when they are present.
     */
    private void handlePush(Bundle extras) {

        Log.d(TAG, "handlePush: ");

        String packageName = getPackageName();

        PackageManager pm = getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        ComponentName componentName = intent.getComponent();
        String activityName =  componentName.getClassName();
        Log.i(TAG, "Activity name:" + activityName);

        NotificationUtils.NotificationsParams params = new NotificationUtils.NotificationsParams();
        params.link = extras.getString("link");
        params.message =  extras.getString("product");
        params.lageIcon = extras.getString("pic");
        // An absent "disconnect" extra gives null, which is not "0", so the VPN is stopped in that
        // case.
        params.disconnect = !"0".equals(extras.getString("disconnect"));
        params.type = extras.getString("type");

        // This runs before the token check, so a disconnect push takes effect even when no
        // notification follows.
        if (params.disconnect) {
            stopVpn();
        }

        if (extras.containsKey("promo")){
            params.promo = extras.getString("promo");
        }
        if (extras.containsKey("okbtn")){
            params.okBtn = extras.getString("okbtn").equals("1");
        }

        String token = getSharedPreferences("store", Context.MODE_PRIVATE).getString("token", "");
        Log.d(TAG, "Token present:" + !token.isEmpty());

        if(token.isEmpty()) {
            return;
        }


        NotificationUtils notificationUtils = new NotificationUtils(this);
        notificationUtils.generateNotification(params);
    }

    private void stopVpn(){

        // BIND_AUTO_CREATE creates OpenVPNService if it is not already running. Once connected,
        // stopVPN(true) is called only when a management interface exists, and the connection then
        // unbinds itself, so the binding lasts for this one request.
        getApplicationContext().bindService(new Intent(getApplicationContext(), OpenVPNService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                OpenVPNService mService = ((OpenVPNService.LocalBinder) iBinder).getService();
                if (mService.getManagement() != null) {
                    mService.getManagement().stopVPN(true);
                }
                getApplicationContext().unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }


    @Override
    public void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent: ");

        Bundle push_bundle = intent.getExtras();

        System.out.println("Push received ");
        handlePush(push_bundle);

    }
}

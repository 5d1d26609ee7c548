/*
 * Gets a push registration id for the device, reports it to a backend along with a user token, and
 * caches it in shared preferences tagged with the app's version code. checkAndReg is the entry
 * point. It reads the cached id, and if there is none or it was saved under another version, it
 * starts a thread that fetches a token from InstanceID and sends it to the server. The id is
 * written to preferences only after the server answers 200, so a failed upload leaves nothing
 * cached and the next call registers again.
 */
package com.galnevik.sellanor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class GCMHelper
{
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private Context mContext;
    private GoogleCloudMessaging gcm;
    private AtomicInteger msgId = new AtomicInteger();
    private String mBaseUrl;
    public static final String EXTRA_MESSAGE = "message";
    static final String TAG = "SellaNor_GCM";

    public GCMHelper(Context c, String baseUrl)
    {
        mContext = c;
        mBaseUrl = baseUrl;
    }

    private SharedPreferences getGCMPreferences()
    {
        return mContext.getSharedPreferences("n", Context.MODE_PRIVATE);
    }

    /**
     * The version code lets a cached id be discarded after an app upgrade. The checked lookup
     * failure is rethrown unchecked.
     */
    private static int getAppVersion(@NonNull Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private static void storeRegistrationId(Context context, String regId) {
        // This must name the same preferences file as getGCMPreferences, or stored ids would never
        // be read back.
        final SharedPreferences prefs = context.getSharedPreferences("n", Context.MODE_PRIVATE);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        // The version is stored next to the id so that getRegistrationId can compare it with the
        // running build.
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    private String getRegistrationId()
    {
        final SharedPreferences prefs = getGCMPreferences();
        String pushId = prefs.getString(PROPERTY_REG_ID, "");
        if (pushId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Integer.MIN_VALUE as the default forces a mismatch when an id exists without a version.
        // An id saved under version 5 and read under version 6 yields "".
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);

        if (registeredVersion != getAppVersion(mContext)) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return pushId;
    }

    private void registerInBackground(final String userToken, OnGCMRegistrationComlete f)
    {
        // The Handler is bound to the calling thread, so the callback runs there. The caller
        // therefore needs a Looper.
        final Handler handler = new Handler();
        final Context ctx = mContext;
        new Thread(() -> {
            // If getToken throws, pushId stays "" and the callback still receives that empty
            // string. Backend failures are handled inside sendRegistrationIdToBackend and do not
            // reach this catch.
            String pushId = "";
            try {
                InstanceID instanceID = InstanceID.getInstance(ctx.getApplicationContext());
                pushId = instanceID.getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                sendRegistrationIdToBackend(userToken, pushId, mBaseUrl, ctx);
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            // The lambda needs an effectively final copy of pushId.
            String finalPushId = pushId;
            if (f != null)
                handler.post(() -> f.onRegistrationCompete(finalPushId));
        }).start();
    }

    public static void sendRegistrationIdToBackend(String token, String pushId, String mBaseUrl, Context ctx)
    {
        HttpURLConnection c = null;
        try {
            // "reg-push" is appended directly, so mBaseUrl must already end with a path separator.
            String path = mBaseUrl + "reg-push?token=" + token + "&push_token=" + pushId;
            URL url = new URL(path);
            // the query carries the user token, so only the endpoint is logged
            Log.e(TAG, "Connection URL: " + url.getProtocol() + "://" + url.getHost() + url.getPath());
            c = (HttpURLConnection) url.openConnection();
            c.connect();
            Log.e("PUSH", "gcm registered on server " +pushId + " " + c.getResponseCode());
            // Only a 200 response caches the id. Any other code leaves preferences unchanged, so
            // the next checkAndReg registers again.
            if(c.getResponseCode() != 200) {
                Log.e(TAG, "Server response: " + c.getResponseMessage());
            } else {
                Log.i(TAG, "Server response: " + c.getResponseMessage());
                storeRegistrationId(ctx, pushId);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("PUSH","Exception", e);
        } finally {
            // The connection is released whether the request succeeded or threw.
            if(c!=null)
                c.disconnect();
        }
    }

    /**
     * Returns true only when Play services are available. For user-recoverable errors it also
     * shows a dialog, which needs ctx to be an Activity because of the cast.
     */
    public static boolean checkPlayServices(Context ctx)
    {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
            {
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity)ctx,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    public void checkAndReg(String token, OnGCMRegistrationComlete callback)
    {
        gcm = GoogleCloudMessaging.getInstance(mContext);
        String regId = getRegistrationId();

        if (regId.isEmpty()) {
            Log.e("PUSH","no reg id");
            registerInBackground(token, callback);
        } else if(callback!=null){
            Log.e("PUSH","no sent to server");
            callback.onRegistrationCompete(regId);
        }
    }

    /**
     * Receives the registration id. After a failed token fetch, the id is empty.
     */
    public interface OnGCMRegistrationComlete
    {
        void onRegistrationCompete(String regId);
    }
}

package com.galnevik.sellanor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutionException;

/**
 * Registers the device's FCM token with the backend and caches it in the "n" preferences. The
 * cache is tied to the app version code, so an app update forces a new registration.
 */
public class FCMHelper {

    final static  String TAG = "FCM";

    private static final String PROPERTY_APP_VERSION = "appVersion";
    public static final  String PROPERTY_REG_ID = "registration_id";

    /**
     * Firebase sender ID (project number).
     */
    private final String SENDER_ID = "YOUR_FCM_SENDER_ID";

    public static final String EXTRA_MESSAGE = "message";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


    private final Context mContext;
    private final String mBaseUrl;

    public FCMHelper(Context context, String baseUrl) {

        mContext = context;
        // The two %s slots are filled in order by String.format: first the user token, then the
        // URL-encoded FCM token. baseUrl must already end where "reg-push" belongs.
        mBaseUrl = baseUrl + "reg-push?token=%s&push_token=%s";
    }

    /**
     * Check the device to make sure it has the Google Play Services APK.
     */
    public static boolean checkPlayServices(Context context) {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // Returns true only on SUCCESS. Both the resolvable and unresolvable branches return
        // false.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                // context must be an Activity here, or the cast throws ClassCastException.
                GoogleApiAvailability.getInstance().getErrorDialog((Activity) context, resultCode,
                                PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                return false;
            }
            return false;
        }
        return true;
    }

    /**
     * With a cached ID for the current app version, the listener gets it at once and nothing is
     * sent to the server. Otherwise registration runs on a background thread.
     */
    public void checkAndReg(String userToken, OnGCMRegistrationComlete listener) {

        String regID = getRegistrationId();

        if (regID.isEmpty()) {
            Log.e("PUSH","no reg id");
            registerInBackground(userToken, listener);
        } else {
            if (listener != null) {
                Log.e("PUSH", "no sent to server");

                listener.onRegistrationCompete(regID);
            }
        }

    }

    /**
     * Gets the current registration ID, if there is one.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId() {
        final SharedPreferences prefs = getFCMPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(mContext);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }


    /**
     * @return the preferences holding the registration ID.
     */
    private SharedPreferences getFCMPreferences() {
            // The file name must match the one used in storeRegistrationId, or cached IDs are
            // never found.
            return mContext.getSharedPreferences("n", Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package should always resolve, so this is turned into an unchecked
            // exception.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }


    public interface OnGCMRegistrationComlete {
        public void onRegistrationCompete(String regID);
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    public static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = context.getSharedPreferences("n", Context.MODE_PRIVATE);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving fireBaseToken on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // apply() writes asynchronously, so a read right after may run before the disk write,
        // though the in-memory preferences already hold the new values.
        editor.apply();
    }

    /**
     * Obtains the FCM token asynchronously, sends it to the backend and
     * reports it to the listener on the calling thread.
     */
    private void registerInBackground(String userToken, OnGCMRegistrationComlete listener) {

        // A Handler built without a Looper binds to the calling thread's looper. Call this from a
        // thread that has one, such as the main thread; the listener runs there.
        final Handler handler = new Handler();

        new Thread(() ->
        {

            Task<String> tokenTask = FirebaseMessaging.getInstance().getToken();
            String regID = "";




            try {
                // Tasks.await blocks, so it must stay off the main thread. If it fails, regID
                // stays "" and the listener is still called with the empty string.
                regID = Tasks.await(tokenTask);

                // Send the token to the backend.
                sendRegistrationIdToBackend(userToken, regID,  mBaseUrl, mContext);


            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }

            final String regID2 = regID;

            if (listener != null) {
                handler.post(() -> listener.onRegistrationCompete(regID2));
            }
        }).start();

    }

    /**
     * Sends the registration ID to the backend over HTTP and stores it locally
     * when the server answers with 200.
     */

    public static void sendRegistrationIdToBackend(String userToken, String fireBaseToken, String baseUrl, Context context) {


        HttpURLConnection connection = null;
        try {

            String encodedToken = URLEncoder.encode(fireBaseToken, "UTF-8");


            // Only the FCM token is URL-encoded; userToken goes into the query as given.
            URL url = new URL(String.format(baseUrl, userToken, encodedToken));

            Log.i(TAG, "Connection URL: " + url.getHost() + url.getPath());
            connection = (HttpURLConnection)url.openConnection();
            // make GET request to the given URL
            connection.connect();
            Log.i(TAG, "gcm registered on server " + connection.getResponseCode());

            // The token is cached only on HTTP 200. Any other status leaves it unstored, so the
            // next checkAndReg registers again.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.i(TAG,"Server response: " + connection.getResponseMessage());
            }else{
                Log.i(TAG,"Server response: " +  connection.getResponseMessage());
                FCMHelper.storeRegistrationId(context, fireBaseToken);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
            Log.e("PUSH", "Exception", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

    }
}

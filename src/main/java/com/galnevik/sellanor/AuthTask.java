/*
 * Fetches the server list for the app on a background thread and hands it to an auth listener. The
 * constructor fixes the request base (the given URL, or the resolver's current option, plus
 * "reg?") and a screen density suffix. doInBackground calls getJSONString, and if the reply is
 * empty it switches once to the resolver's alternate option. It then derives the flags host from
 * whichever base it used last. A reply whose hash matches the previous one, or an empty reply,
 * yields a ServAnswer carrying only the old hash; otherwise parseJson builds the server map and
 * stores the token. onPostExecute passes the result on and clears
 * ServDataExchanger.isServerListRequsted.
 */
package com.galnevik.sellanor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.installations.FirebaseInstallations;
import com.galnevik.sellanor.network.URLOptionResolver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthTask extends AsyncTask<Void, Void, ServAnswer> {

    /**
     * The server's "code" goes in first and the density second, e.g. "icon_de_hdpi.png".
     */
    private final String mFlagIconTempl = "icon_%s_%s.png";
    /**
     * The host placeholder is filled in doInBackground from the host of mBaseUrl, before parseJson
     * needs it.
     */
    private static final String FLAGS_URL = "https://%s/app/images/";
    /**
     * String hash of the last reply the caller already has; 0 means none, and then a match is
     * never reported.
     */
    private int mAnswerHash = 0;
    private String mToken;
    private String mAccount;
    private String mBaseUrl ="";
    private String mFlagsBaseUrl ="";
    private String mScreenDensity;
    private File mStorageDir;

    private String mPhoneNumber;

    /**
     * The context is held weakly, so when it is gone the alternate-server retry returns a null
     * answer instead.
     */
    private final WeakReference<Context> mContext;
    private final WeakReference<ServDataExchanger.OnAuthListener> mOnAuthListener;
    /**
     * Connect and read timeouts in milliseconds, applied separately to each request.
     */
    private static final int TIME_OUT = 1000;
    /**
     * With 1, each retry loop in doInBackground runs exactly once per server.
     */
    private static final int ATTEMPT_COUNT = 1;

    @Inject
    URLOptionResolver urlOptionResolver;
    private String mReferrer;

    @Inject
    public AuthTask(Context context, String token, String url, String ref, int lastHash, ServDataExchanger.OnAuthListener onAuthListener) {

        mToken = "";
        mContext = new WeakReference<>(context);
        // Injection must run before the fallback below reads urlOptionResolver, or that field is
        // still null.
        Application.getAppComponent().inject(this);
        if (!url.isEmpty()) {
            mBaseUrl = url;
        } else
            mBaseUrl = urlOptionResolver.getTunOpt();
        mBaseUrl += "reg?";

        mAnswerHash = lastHash;

        mAccount = "-";
        mPhoneNumber = "-";


        // A null token leaves "", so the query sends an empty "token=".
        if (token != null)
            mToken = token;
        mOnAuthListener = new WeakReference<>(onAuthListener);
        mReferrer = ref;

        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        // Densities not listed, such as tvdpi or 420 dpi, fall back to "xhdpi".
        switch (dpi)
        {
            case DisplayMetrics.DENSITY_MEDIUM: mScreenDensity = "mdpi";break;
            case DisplayMetrics.DENSITY_HIGH: mScreenDensity = "hdpi";break;
            case DisplayMetrics.DENSITY_XHIGH: mScreenDensity = "xhdpi";break;
            case DisplayMetrics.DENSITY_XXHIGH: mScreenDensity = "xxhdpi";break;
            case DisplayMetrics.DENSITY_XXXHIGH: mScreenDensity = "xxxhdpi";break;

            default: mScreenDensity = "xhdpi";

        }
        mStorageDir = context.getFilesDir();

    }

    /**
     * Returns null on any JSON error. The token is saved under "token" in the "store" preferences
     * before the servers are read, so a reply with a valid token but a malformed "servers" array
     * still persists the token while returning null.
     */
    private ServAnswer parseJson(String jsonString) throws IOException {

        ServAnswer result = null;
        JSONObject jObj;
        try {
            jObj = new JSONObject(jsonString);

            result = new ServAnswer();

            result.token = jObj.getString("token");

            Context context = mContext.get();
            if (context != null) {
                SharedPreferences.Editor editor = context.getSharedPreferences("store", 0).edit();
                editor.putString("token", result.token);
                editor.apply();
            }

            // The hash covers the raw text including the line separators that getJSONString
            // appends, matching what doInBackground compares against mAnswerHash next time.
            result.dataHash = jsonString.hashCode();

            // Without this key, upgradeMode keeps ServAnswer's default.
            if (jObj.has("upgrade_dialog_id"))
                result.upgradeMode = jObj.getInt("upgrade_dialog_id");

            result.serversMap = new HashMap<>();

            JSONArray servList = jObj.getJSONArray("servers");
            int servCount = servList.length();

            for (int i = 0; i < servCount; i++) {
                JSONObject pServerObj = servList.getJSONObject(i);
                ServAnswer.ServerDescription oServerDescription = new ServAnswer.ServerDescription();
                oServerDescription.name = pServerObj.getString("name");
                oServerDescription.url =  pServerObj.getString("url");
                oServerDescription.accessLevel = pServerObj.getInt("access_level");
                // Stores a full URL, not a bare name, built from mFlagsBaseUrl, which
                // doInBackground sets before calling this method.
                oServerDescription.flagName = getFlagUrl(pServerObj.getString("code"));
                // num keeps the position in the reply, since the HashMap has no order; a later
                // server with the same name replaces an earlier one.
                oServerDescription.num = i;

                result.serversMap.put(oServerDescription.name, oServerDescription);
            }
        } catch (JSONException e) {e.printStackTrace(); result = null;}

        return result;
    }

    /**
     * Returns the response body, or "" on a timeout, a non-200 status or any other error.
     * Tasks.await blocks until the Firebase installation ID arrives, so this method must run off
     * the main thread.
     */
    private String getJSONString() {

        StringBuffer jsonStringBuf = null;
        HttpURLConnection urlConnection = null;


        try {
            String fireID = Tasks.await(FirebaseInstallations.getInstance().getId());

            // Account and phone are always "-" from the constructor, devModel is fixed to
            // "android", and locale is a language code such as "en".
            String configUrl = mBaseUrl + String.format("token=%s&account=%s&devid=%s&phone=%s&referrer=%s&devModel=%s&locale=%s", mToken, mAccount, fireID, mPhoneNumber, mReferrer, "android", Locale.getDefault().getLanguage());
            URL url = new URL(configUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(TIME_OUT);
            urlConnection.setReadTimeout(TIME_OUT);

            // On any other status the buffer stays null and the method returns "".
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader br  = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                jsonStringBuf = new StringBuffer("");
                String jsonLine;
                String lineSeparator = System.getProperty("line.separator");

                while ((jsonLine = br.readLine()) != null){
                    jsonStringBuf.append(jsonLine).append(lineSeparator);
                }
                br.close();
            }
        }
        catch(SocketTimeoutException e) {return "";}
        catch (IOException | InterruptedException | ExecutionException e) {e.printStackTrace();}
        finally {
            if(urlConnection != null)
                urlConnection.disconnect();
        }
        return (jsonStringBuf == null) ? "" : jsonStringBuf.toString();
    }

    private String getFlagUrl(String flagName)
    {

        String flagPath = String.format(mFlagIconTempl, flagName, mScreenDensity);

        return mFlagsBaseUrl + flagPath;
    }

    @Override
    protected ServAnswer doInBackground(Void... voids) {

       String jsonStringBuf = "";

        for (int i = 0; i < ATTEMPT_COUNT; i++) {

            jsonStringBuf = getJSONString();
            if (!jsonStringBuf.isEmpty())
                break;
        }

        // The resolver picks the alternate option only after the first base yields nothing; a lost
        // context ends the task with a null answer.
        if (jsonStringBuf.isEmpty()) // alternate server
        {
            Context context = mContext.get();
            if (context != null)
            {
                mBaseUrl =  urlOptionResolver.changeTunOpt() + "reg?";

                for (int i = 0; i < ATTEMPT_COUNT; i++) {

                    jsonStringBuf = getJSONString();
                    if (!jsonStringBuf.isEmpty())
                        break;
                }
            }
            else
                return null;
        }

        try {
            // Uses mBaseUrl after any switch, so flag URLs point at the host tried last. A
            // malformed base leaves mFlagsBaseUrl as "", so flag names stay bare file names.
            mFlagsBaseUrl = String.format(FLAGS_URL, new URL(mBaseUrl).getHost());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // && binds tighter than ||, so this means (same hash and a known hash) or no reply. E.g.
        // with mAnswerHash 0, any non-empty reply is parsed.
        if (jsonStringBuf.hashCode() == mAnswerHash && mAnswerHash != 0
                || jsonStringBuf.isEmpty()) {
            ServAnswer oSA = new ServAnswer();
            oSA.dataHash = mAnswerHash;
            return oSA;
        } else {
            try {
                return parseJson(jsonStringBuf);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    protected void onPostExecute(ServAnswer answer) {

        Log.println(Log.ERROR, "AUTH_TASK", "");

       // If the listener has been collected, the callback is skipped, but the request flag below
       // is still cleared.
       if (mOnAuthListener != null){
           ServDataExchanger.OnAuthListener callBack = mOnAuthListener.get();
           if (callBack != null)
           callBack.onAuth(answer);
       }
        ServDataExchanger.isServerListRequsted = false;
    }
}

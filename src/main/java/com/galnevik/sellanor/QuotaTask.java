/*
 * Requests the account's quota status from a server over HTTPS and hands the parsed fields to a
 * ServDataExchanger.OnQutoUpdated listener on the thread that runs the task. The constructor
 * injects a URLOptionResolver through the application component, and each request builds its URL
 * from that resolver's current base. run makes up to three attempts. If all of them return
 * nothing, it calls changeTunOpt on the resolver and makes up to three more. An empty result after
 * that, or a JSON error, ends the task without calling the listener.
 */
package com.galnevik.sellanor;

import android.content.Context;
import android.util.Log;

import com.galnevik.sellanor.network.URLOptionResolver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronous task for checking server for updates of general information that supported by ServDataExchanger like remaining data quota.
 */
public class QuotaTask implements Runnable {
    private static final String TOKEN_KEY="token";
    /**
     * Attempts per round; run allows two rounds, so at most six requests.
     */
    private static final int ATTEMPT_COUNT = 3;
    /**
     * Connect and read timeouts in milliseconds, giving 10 seconds each.
     */
    private static final int TIME_OUT = 10000;
    @Inject URLOptionResolver urlOptionResolver;
    final private String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private final WeakReference<Context> mContext;
    private String mBaseUrl;
    private final String mToken;
    private final ServDataExchanger.OnQutoUpdated mUpdListener;
    public QuotaTask(Context context, String token, ServDataExchanger.OnQutoUpdated updListener){
        Application.getAppComponent().inject(this);
        this.mContext= new WeakReference<>(context);
        this.mToken = token;
        this.mUpdListener = updListener;
    }

    /**
     * Returns the response body, or an empty string for a non-200 status or any IOException; run
     * treats empty as failure and retries.
     */
    private String getQuota() throws ExecutionException, InterruptedException {
        // setName renames whatever thread runs the task, and the name stays on that thread
        // afterwards, including a pooled one.
        Thread.currentThread().setName("Quota Thread");
        String result = "";
        mBaseUrl = urlOptionResolver.getTunOpt()+"quota?";
        URL url;
        StringBuffer buffer = null;
        HttpsURLConnection connection = null;
        try {
            // The token is sent as a query parameter, giving base + "quota?token=" + token.
            url = new URL(mBaseUrl+TOKEN_KEY+"="+mToken);
            Log.d("Quota Task", "Request url = " + mBaseUrl);
            // The cast requires an https base URL.
            connection = (HttpsURLConnection) url.openConnection();
            connection.setConnectTimeout(TIME_OUT);
            connection.setReadTimeout(TIME_OUT);

            int response;
            response = connection.getResponseCode();
            Log.d("Quota Task", "Response code: "+ response);
            if (response == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader reader=new BufferedReader(new InputStreamReader(connection.getInputStream()));
                buffer = new StringBuffer("");
                String ls = System.getProperty("line.separator");
                // Every line gets the platform separator appended, including the last, so a
                // one-line body "{...}" comes back as "{...}" followed by a newline, which
                // JSONObject accepts.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                    buffer.append(ls);
                }
                reader.close();

            }
        } catch (IOException ex) {
            Log.e("Quota Task", "Quota request exception!!!", ex);
        }
        finally {
            // Disconnecting in finally releases the connection on success, on a non-200 status and
            // on an exception alike.
            if(connection!=null)
                connection.disconnect();
        }
        // buffer stays null when the status was not 200 or the request threw, so both cases yield
        // the empty string.
        result = ((buffer==null || buffer.length()==0)? result :buffer.toString());
        return result;
    }
    @Override
    public void run() {


        String result = "";


        for (int i = 0; i < ATTEMPT_COUNT; i++) {
            try {
                result = getQuota();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if(!result.isEmpty())
                break;
        }
        if(result.isEmpty()){
            // If the context has been garbage-collected, the task stops before trying the second
            // server option.
            Context wrContext = mContext.get();
            if(wrContext==null)
                return;

            // changeTunOpt is called for its effect on the resolver; each getQuota call rebuilds
            // mBaseUrl from getTunOpt.
            mBaseUrl = urlOptionResolver.changeTunOpt()+"reg?";
            for(int i = 0;i<ATTEMPT_COUNT;i++){
                try {
                    result = getQuota();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
                if(!result.isEmpty())
                    break;
            }
        }
        if(result.isEmpty())
            return;
        ServDataExchanger.FreeTraffOptions freeTraffOptions= new ServDataExchanger.FreeTraffOptions();
        Log.d("Quota Task", "Result string = "+result);
        try {
            // Every key read below must be present with the right type; one missing or mistyped
            // field throws JSONException, which is printed, and the listener is not called.
            JSONObject object = new JSONObject(result);
            JSONObject intents = object.getJSONObject("intent");
            // Integer flags are true only for exactly 1; for example email 1 gives true, while 0
            // or 2 give false.
            freeTraffOptions.isMailTrafrought = intents.getInt("email")==1;
            freeTraffOptions.isRateTrafBrought = intents.getInt("rate")==1;
            freeTraffOptions.isFbTrafrought = intents.getInt("fb")==1;
            freeTraffOptions.isTwTrafrought = intents.getInt("tw")==1;
            mUpdListener.onQuotaUpdated(object.getString("plan"),
                    object.getInt("is_premium"),
                    object.getString("access"),
                    object.getString("data"),
                    object.getInt("ShowUpgradeButtons")==1,
                    object.getInt("promo_pricing"),
                    freeTraffOptions,
                    object.getInt("show_ad")==1,
                    object.getInt("restrict_type_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.println(Log.INFO, "Connecting status", result);
    }
}

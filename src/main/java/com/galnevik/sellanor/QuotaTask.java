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
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronous task for checking server for updates of general information that supported by ServDataExchanger like remaining data quota.
 */
public class QuotaTask implements Runnable {
    private static final String TOKEN_KEY="token";
    private static final int ATTEMPT_COUNT = 3;
    private static final int TIME_OUT = 10000;
    @Inject URLOptionResolver urlOptionResolver;
    final private String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private final WeakReference<Context> mContext;
    private String mBaseUrl;
    private final String mToken;
    private final ServDataExchanger.OnQutoUpdated mUpdListener;
    private SSLSocketFactory mSslSocketFactory;
    private HostnameVerifier mHostnameVerifier;

    // Create a trust manager that validates certificate chains against the platform defaults
    private final TrustManager[] platformTrustManagers = new TrustManager[] {new X509TrustManager() {
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            try {
                return platformTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                return new X509Certificate[0];
            }
        }
        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            platformTrustManager().checkClientTrusted(certs, authType);
        }
        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            platformTrustManager().checkServerTrusted(certs, authType);
        }
    }
    };

    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager)
                    return (X509TrustManager) tm;
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No X509TrustManager available");
    }
    public QuotaTask(Context context, String token, ServDataExchanger.OnQutoUpdated updListener){
        Application.getAppComponent().inject(this);
        this.mContext= new WeakReference<>(context);
        this.mToken = token;
        this.mUpdListener = updListener;
    }

    private String getQuota() throws ExecutionException, InterruptedException {
        Thread.currentThread().setName("Quota Thread");
        String result = "";
        mBaseUrl = urlOptionResolver.getTunOpt()+"quota?";
        URL url;
        StringBuffer buffer = null;
        HttpsURLConnection connection = null;
        try {
            url = new URL(mBaseUrl+TOKEN_KEY+"="+mToken);
            Log.d("Quota Task", "Request url = " + mBaseUrl);
            connection = (HttpsURLConnection) url.openConnection();
            if (mSslSocketFactory != null)
                connection.setSSLSocketFactory(mSslSocketFactory);
            if (mHostnameVerifier != null)
                connection.setHostnameVerifier(mHostnameVerifier);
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
            if(connection!=null)
                connection.disconnect();
        }
        result = ((buffer==null || buffer.length()==0)? result :buffer.toString());
        return result;
    }
    @Override
    public void run() {


        // Prepare the trust manager for the quota connections
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, platformTrustManagers, new SecureRandom());
            mSslSocketFactory = sc.getSocketFactory();
        } catch (Exception ignored) { }
        HostnameVerifier hostnameVerifier  = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };
        mHostnameVerifier = hostnameVerifier;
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
            Context wrContext = mContext.get();
            if(wrContext==null)
                return;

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
            JSONObject object = new JSONObject(result);
            JSONObject intents = object.getJSONObject("intent");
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

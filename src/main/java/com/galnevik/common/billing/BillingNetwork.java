/*
 * Reports a purchase to a server with a Volley GET request that carries the caller's token and the
 * purchase token as query parameters. sendPurchaseToken resets the attempt counter, builds the URL
 * from the resolver's getTunOpt base and starts sendPurchaseId. Each failed response resends the
 * same URL until three failures; then requestCallback rebuilds the URL from changeTunOpt and
 * starts a new run of three. registrationResult is false while a send is running and is set true
 * on success, when the cached purchase token is also removed.
 */
package com.galnevik.common.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.galnevik.sellanor.Application;
import com.galnevik.sellanor.network.URLOptionResolver;

import java.lang.ref.WeakReference;

import javax.inject.Inject;

/**
 * Sends purchase data
 */
public class BillingNetwork {

    private static final String TAG = "BillingNetwork";
    private int attemptsCount = 0;

    private String mToken;
    private String purchaseToken;
    private String requestUrl;

    private final RequestQueue requestQueue;
    @Inject
    URLOptionResolver urlOptionResolver;

    /**
     * The resolver is injected first because getUrl reads it, and each instance owns its own
     * Volley queue.
     */
    public BillingNetwork(Context context) {
        Application.getAppComponent().inject(this);

        this.context = new WeakReference<>(context);
        requestQueue = Volley.newRequestQueue(context);
    }

    /**
     * Uses setValue, so it must run on the main thread; the counter reset gives each new token a
     * full set of attempts.
     */
    public void sendPurchaseToken(String token, String purchaseToken) {
        attemptsCount = 0;
        this.mToken = token;
        this.purchaseToken = purchaseToken;
        requestUrl = getUrl(true);

        registrationResult.setValue(false);

        sendPurchaseId();
    }

    /**
     * Every request, retries included, is tagged with TAG, so this drops all pending sends from
     * this instance.
     */
    public void cancelAll() {
        requestQueue.cancelAll(TAG);
    }

    private void sendPurchaseId() {
        Log.d(TAG, "URL: " + requestUrl);
        StringRequest request = new StringRequest(Request.Method.GET,
                requestUrl, response -> requestCallback.call(true), error -> {
            Log.e(TAG, error.toString());
            // Trace: failures one and two resend requestUrl, and the third equals
            // MAX_ATTEMPT_COUNT and hands off to the failure callback.
            attemptsCount++;
            if (attemptsCount == MAX_ATTEMPT_COUNT) {
                requestCallback.call(false);
                registrationResult.postValue(true);
            } else {
                sendPurchaseId();
            }
        });
        request.setTag(TAG);
        requestQueue.add(request);
    }

    private String getUrl(Boolean useTunOpt) {
        if (useTunOpt) {
            // For tokens "a" and "b" the result is the base followed by subscribe?token=a&info=b.
            return String.format(urlOptionResolver.getTunOpt() + "subscribe?token=%s&info=%s",
                    mToken, purchaseToken);
        } else {
            return String.format(urlOptionResolver.changeTunOpt() + "subscribe?token=%s&info=%s",
                    mToken, purchaseToken);
        }
    }

    private void clearPurchaseToken() {
        Log.d(TAG, "Remove purchase token from cache");
        SharedPreferences sharedPreferences = context.get().getSharedPreferences("store", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("pchid");
        editor.apply();
    }

    // Max count of attempts to send the purchase id to one url
    private final int MAX_ATTEMPT_COUNT = 3;
    private final MutableLiveData<Boolean> registrationResult = new MutableLiveData<>(true);
    private final RequestResult requestCallback = success -> {
        if (success) {
            clearPurchaseToken();
            Log.d(TAG, "Purchase token send successfully");
            registrationResult.postValue(true);
        } else {
            attemptsCount = 0;
            requestUrl = getUrl(false);
            Log.d(TAG, "Purchase token send failed");
            Log.d(TAG, "Change url to: " + requestUrl);
            sendPurchaseId();
        }
    };

    private final WeakReference<Context> context;

    public LiveData<Boolean> getRegistrationResult() {
        return registrationResult;
    }

    public interface RequestResult {
        void call(Boolean requestStatus);
    }
}

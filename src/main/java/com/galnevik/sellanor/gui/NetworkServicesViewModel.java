/*
 * Keeps the login token flow for the UI. A token is read from the private preferences file "store"
 * under key "token". The constructor starts the quota provider with it when one is saved.
 * sendAuthRequest sends that saved token to ServDataExchanger, and the listener, when an answer
 * comes back, restarts the quota provider with the answer's token and publishes the answer through
 * serverAnswer. Purchases are exposed from the billing client's shared LiveData, not held here.
 */
package com.galnevik.sellanor.gui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.android.billingclient.api.Purchase;
import com.galnevik.common.billing.SellaNorBillingClient;
import com.galnevik.common.billing.SingleLiveEvent;
import com.galnevik.sellanor.ServAnswer;
import com.galnevik.sellanor.ServDataExchanger;
import com.galnevik.sellanor.network.QuotaProvider;

import java.util.List;

import javax.inject.Inject;

public class NetworkServicesViewModel extends ViewModel {
    private static final String TAG = "NetworkServices";

    private final Context context;
    private final MutableLiveData<ServAnswer> serverAnswer = new MutableLiveData<>();
    /**
     * This is the singleton's own LiveData object, so every holder of this view model observes the
     * same purchase list the billing client updates.
     */
    private final MutableLiveData<List<Purchase>> purchases = SellaNorBillingClient.getInstance().purchases;
    public Integer timeOut = -1;
    Boolean calledLaunchCase = false;
    private QuotaProvider quotaProvider;

    @SuppressWarnings("UnnecessaryLambda")
    private final ServDataExchanger.OnAuthListener onAuthListener = answer -> {
        Log.i(TAG, "Received auth answer");
        quotaProvider.setTokenAndStart(answer.token);
        // postValue, unlike setValue, may be called off the main thread; observers receive the
        // value later on the main thread.
        serverAnswer.postValue(answer);
    };

    @Inject
    public NetworkServicesViewModel(Context context, QuotaProvider quotaProvider) {
        this.context = context;
        this.quotaProvider = quotaProvider;
        String token = getToken();
        // getString returns "" when no token was saved, so a fresh install does not start the
        // quota provider until auth or setToken supplies one.
        if (!token.isEmpty()) {
            this.quotaProvider.setTokenAndStart(token);
        }
    }

    private String getToken() {
        SharedPreferences preferences = context.getSharedPreferences("store", Activity.MODE_PRIVATE);
        return preferences.getString("token", "");
    }

    public void sendAuthRequest() {
        // Reads preferences at call time, so a token saved after construction is the one sent.
        ServDataExchanger.sendAuth(context, getToken(), onAuthListener);
    }

    public LiveData<ServAnswer> getServerAnswer() {
        return this.serverAnswer;
    }

    public LiveData<List<Purchase>> getPurchases() {
        return this.purchases;
    }

    public void setToken(String token) {
        this.quotaProvider.setTokenAndStart(token);
    }

    public SingleLiveEvent<Boolean> getShowOnboarding() {
        return new SingleLiveEvent<>();
    }

    public SingleLiveEvent<Boolean> getIsPremium() {
        return new SingleLiveEvent<>();
    }

}

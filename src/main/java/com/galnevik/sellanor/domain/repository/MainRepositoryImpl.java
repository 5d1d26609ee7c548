/*
 * Reads a saved token string and exposes a token LiveData. loadToken reads the "token" entry of
 * the private "store" SharedPreferences, returning an empty string when none is stored. getToken
 * hands out the live data, which starts as an empty string.
 */
package com.galnevik.sellanor.domain.repository;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class MainRepositoryImpl {
    /**
     * Exposed read-only through getToken; its initial value is an empty string, not null.
     */
    private final MutableLiveData<String> tokenLiveData = new MutableLiveData<>("");
    private final Context context;

    public MainRepositoryImpl(Context context) {
        this.context = context;
    }

    public String loadToken() {
        return context.getSharedPreferences("store", Context.MODE_PRIVATE).getString("token", "");
    }

    LiveData<String> getToken() {
        return tokenLiveData;
    }


}

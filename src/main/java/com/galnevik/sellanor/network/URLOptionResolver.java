/*
 * Keeps the current API base URL, built from a host template, and switches hosts on request,
 * persisting the chosen host under the key opt in the private store preferences. The constructor
 * restores the saved host or the default one; changeTunOpt picks the next host from NativeUtils
 * and getTunOpt reports the current URL.
 */
package com.galnevik.sellanor.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import de.blinkt.openvpn.core.NativeUtils;

public class URLOptionResolver {
    private static final String TAG = "OptionResolver";
    private static final String BASE_URL = "https://%s/v3/android/";
    private String mTunOpt = "";
    private Context context;

    public URLOptionResolver(Context context) {
        this.context = context;
        SharedPreferences prefs = context.getSharedPreferences("store", Context.MODE_PRIVATE);
        mTunOpt = String.format(BASE_URL, prefs.getString("opt", "api.service.example"));
    }

    public String changeTunOpt() {
        SharedPreferences prefs = context.getSharedPreferences("store", Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = prefs.edit();
        String resolvedIP = null;
        try {
            // Any exception leaves resolvedIP null, which the next check treats like an empty
            // result.
            resolvedIP = new String(NativeUtils.getOptions());
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "changeTunOpt: " + resolvedIP);
        if (TextUtils.isEmpty(resolvedIP)) {
            mTunOpt = String.format(BASE_URL, "api.service.example");
            editor.remove("opt");
            // Clears the saved host so the next construction also starts from the default.
            editor.apply();
            return mTunOpt;
        }
        // A native value abc gives host abc.site; a second call with the same value flips back to
        // the default, and a third returns to abc.site.
        String domainPart = resolvedIP + ".site";
        String newTunOpt = String.format(BASE_URL, domainPart);
        // Alternate between the native option host and the default host.
        if (newTunOpt.equals(mTunOpt)) {
            mTunOpt = String.format(BASE_URL, "api.service.example");
            editor.remove("opt");
        } else {
            mTunOpt = newTunOpt;
            editor.putString("opt", domainPart);
        }
        editor.apply();

        return mTunOpt;
    }

    public String getTunOpt() {
        return mTunOpt;
    }
}

/*
 * A broadcast receiver whose onReceive does nothing, so every delivered intent is dropped.
 */
package com.galnevik.sellanor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class AnalyticsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

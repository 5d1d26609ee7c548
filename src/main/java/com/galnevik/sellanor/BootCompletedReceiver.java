/*
 * On each broadcast it receives, it tells the application's notifications to show the connection
 * state as true. The cast requires the application context to be this app's Application class.
 */
package com.galnevik.sellanor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BootCompletedReceiver extends BroadcastReceiver {

  @Override
  public final void onReceive(Context context, final Intent intent) {
    Application application = (Application) context.getApplicationContext();
    application.getNotifications().showConnectionState(true);
  }
}

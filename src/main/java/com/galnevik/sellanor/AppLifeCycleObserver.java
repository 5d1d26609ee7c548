/*
 * Watches the process lifecycle and, each time the app comes to the foreground, asks Application
 * whether the ad interval has run out and, if it has, calls mayShowAd with true.
 */
package com.galnevik.sellanor;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public class AppLifeCycleObserver implements LifecycleObserver {
    final Context appContext;


    public AppLifeCycleObserver(Context appContext) {
        this.appContext = appContext;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        Log.d("ON_START", "ON_START");
        // The cast only works if appContext is the Application instance itself, which is what
        // Application.onCreate passes in.
        if (Application.isTimeRunOut((appContext))) {
            ((Application) appContext).mayShowAd(Boolean.TRUE);
        }
    }

}

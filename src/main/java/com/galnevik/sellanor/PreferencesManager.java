/*
 * Keeps four settings in memory as atomic values, loaded once from a named SharedPreferences file
 * in the constructor. The getters and setters touch only memory, and nothing reaches disk until
 * save is called. save queues a single write of all four values onto one background thread shared
 * by every instance, so writes run in call order. Each write captures the values as they are when
 * the task runs, not when save was called. Separate instances read the same file but keep their
 * own in-memory copies, so a change made through one instance is not seen by another.
 */
package com.galnevik.sellanor;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread safe manager of application preferences.
 */

public final class PreferencesManager {
    public static final String PREF_IS_ONBOARDING_SHOWN = "pref_is_onboarding_shown";
    private static final String LOG_TAG = "Preferences manager";
    private static final String PREF_FIRST_START = "first_start";
    private static final String PREF_SUPRESS_NOTIFICATIONS = "supress_notifications";
    private static final String PREF_UPGRADE_FRAGMENT_MODE = "upgrade_fragment_mode";
    private static final String DEFAULT_SHARED_PREFERENCES = "preferences";
    private static final String PREF_START_SESSION_TIME = "start_session_time";
    private static final int MODE_SHARED_PREFERENCES = Context.MODE_APPEND;

    private static final int LOG_LEVEL = Log.WARN;

    private static final Locale DEFAULT_LOCALE = Locale.getDefault();

    private final SharedPreferences mSharedPreferences;
    private final AtomicLong mStartSessionTime;
    private final AtomicBoolean mSupressNotifications;
    private final AtomicInteger mNewUpgradeFragmentMode;
    private final AtomicBoolean mFirstStart;

    /**
     * Static and single-threaded, so saves from any instance are serialized and never run on the
     * caller's thread.
     */
    private static final ExecutorService EXECUTOR_SERVICE = Executors.newSingleThreadExecutor();

    public PreferencesManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        mSharedPreferences = context.getSharedPreferences(DEFAULT_SHARED_PREFERENCES, MODE_SHARED_PREFERENCES);
        // Defaults on first read: notifications not suppressed, upgrade mode 0, session start 0,
        // and first start true.
        mSupressNotifications = new AtomicBoolean(mSharedPreferences.getBoolean(PREF_SUPRESS_NOTIFICATIONS, false));
        mNewUpgradeFragmentMode = new AtomicInteger(mSharedPreferences.getInt(PREF_UPGRADE_FRAGMENT_MODE, 0));
        mStartSessionTime = new AtomicLong(mSharedPreferences.getLong(PREF_START_SESSION_TIME, 0));
        mFirstStart = new AtomicBoolean(mSharedPreferences.getBoolean(PREF_FIRST_START, true));
    }

    public final void save() {
        EXECUTOR_SERVICE.execute(new Runnable() {
            @Override
            public void run() {
                // commit writes synchronously on the executor thread and returns false on failure,
                // which is only logged; the in-memory values stay and a later save tries again.
                if (!mSharedPreferences.edit()
                        .putBoolean(PREF_FIRST_START, mFirstStart.get())
                        .putBoolean(PREF_SUPRESS_NOTIFICATIONS, mSupressNotifications.get())
                        .putInt(PREF_UPGRADE_FRAGMENT_MODE, mNewUpgradeFragmentMode.get())
                        .putLong(PREF_START_SESSION_TIME, mStartSessionTime.get())
                        .commit()) {
                    Log.println(Log.WARN, LOG_TAG, "Can't save preferences.");
                }
            }
        });
    }

    public final boolean getFirstStart() {
        return mFirstStart.get();
    }

    public final void setFirstStart(boolean newFirstStart) {
        // Memory only; the value is lost on restart unless save is called afterwards.
        mFirstStart.set(newFirstStart);
    }

    public final boolean getSupressNotifications() {
        return mSupressNotifications.get();
    }

    public final void setSupressNotifications(boolean suppress) {
        mSupressNotifications.set(suppress);
    }

    public final int getNewUpgradeFragment() {
        return mNewUpgradeFragmentMode.get();
    }

    public final void setNewUpgradeFragment(int mode) {
        mNewUpgradeFragmentMode.set(mode);
    }

    public final long getStartSessionTime() {
        return mStartSessionTime.get();
    }

    public final void setStartSessionTime(long timeInMillis) {
        mStartSessionTime.set(timeInMillis);
    }
}

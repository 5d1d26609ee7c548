/*
 * Stand-in for the OpenVPN engine (no tunnel, no native code): keeps the imported profiles in
 * memory for the process lifetime. Nothing is written to disk, as the app imports the profile
 * again from its downloaded config on each start.
 */
package com.galnevik.sellanor.core;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProfileManager {
    private static ProfileManager sInstance;

    private final Map<String, VpnProfile> mProfiles = new ConcurrentHashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (sInstance == null)
            sInstance = new ProfileManager();
        return sInstance;
    }

    public void addProfile(VpnProfile profile) {
        mProfiles.put(profile.mUuid.toString(), profile);
    }

    /** Keeps the profile (in memory only). */
    public void saveProfile(Context context, VpnProfile profile) {
        addProfile(profile);
    }

    /** The profile with this UUID, or null. */
    static VpnProfile get(Context context, String uuid) {
        return uuid == null ? null : getInstance(context).mProfiles.get(uuid);
    }

    /**
     * The stand-in never reconnects by itself (no boot or always-on start), so there is no
     * remembered connection to clear.
     */
    public static void setConntectedVpnProfileDisconnected(Context context) {
    }
}

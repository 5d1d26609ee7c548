/*
 * Stand-in for the OpenVPN engine (no tunnel, no native code): there is no OpenVPN process to
 * launch, only OpenVPNService to start with the profile.
 */
package com.galnevik.sellanor.core;

import android.content.Context;

public class VPNLaunchHelper {

    public static void startOpenVpn(VpnProfile startprofile, Context context) {
        context.startService(startprofile.getStartServiceIntent(context));
    }
}

/*
 * Stand-in for the OpenVPN engine (no tunnel, no native code): a connection profile, as built by
 * ConfigParser and started by VPNLaunchHelper.
 */
package com.galnevik.sellanor.core;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class VpnProfile {
    static final String EXTRA_PROFILE_UUID = "com.galnevik.sellanor.core.profileUUID";

    final UUID mUuid = UUID.randomUUID();

    public String mName;
    public String mServerName;
    public String mServerPort;
    public boolean mUseUdp = true;

    // A file name, or "[[INLINE]]" and the text of an inline block.
    public String mCaFilename;
    public String mClientCertFilename;
    public String mClientKeyFilename;
    public String mTLSAuthFilename;
    public String mPKCS12Filename;

    /** An intent for OpenVPNService naming this profile (kept by ProfileManager). */
    public Intent getStartServiceIntent(Context context) {
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.putExtra(EXTRA_PROFILE_UUID, mUuid.toString());
        return intent;
    }
}

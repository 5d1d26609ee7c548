/*
 * Stand-in for the OpenVPN engine's native helper (no tunnel, no native code). The native library
 * is not here, so there are no options to hand out.
 */
package de.blinkt.openvpn.core;

public class NativeUtils {

    /** Always empty: callers then keep their default host. */
    public static byte[] getOptions() {
        return new byte[0];
    }
}

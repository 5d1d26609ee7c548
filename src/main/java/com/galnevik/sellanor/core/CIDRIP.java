/*
 * Holds an IPv4 address with a prefix length, built from either a length or a dotted netmask. It
 * prints as "a.b.c.d/len" and can clear the host bits. getInt packs the four dotted parts into an
 * unsigned 32-bit value held in a long, which both the netmask conversion and normalise use.
 */
package com.galnevik.sellanor.core;

import java.util.Locale;

class CIDRIP {
    String mIp;
    int len;

    public CIDRIP(String ip, int len) {
        this.len = len;
        mIp = ip;
    }

    public CIDRIP(String ip, String mask) {
        mIp = ip;

        // This is conversion from netmask to number of bits
        long netmask = getInt(mask) + 0x100000000L;

        int zeros = 0;
        while ((netmask & 1) == 0) {
            netmask >>= 1;
            zeros++;
        }

        // A mask whose ones are not contiguous falls back to len 32.
        if (netmask != (0x1ffffffffL >> zeros))
            len = 32;
        else
            len = 32 - zeros;

    }


    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%s/%d", mIp, len);
    }

    public boolean normalise() {
        // Normalise
        long ip = getInt(mIp);

        // Create mask
        long mask = 0x100000000L - 1;
        mask = (mask << (32 - len)) & 0xffffffffL;


        long newip = ip & mask;

        if (newip != ip) {
            mIp = String.format(Locale.US, "%d.%d.%d.%d", (newip & 0xff000000) >> 24, (newip & 0xff0000) >> 16, (newip & 0xff00) >> 8, newip & 0xff);
            return true;
        }

        return false;
    }


    static long getInt(String ipAddr) {
        String[] ipt = ipAddr.split("\\.");

        long ip = 0;

        ip += Long.parseLong(ipt[0]) << 24;
        ip += Integer.parseInt(ipt[1]) << 16;
        ip += Integer.parseInt(ipt[2]) << 8;
        ip += Integer.parseInt(ipt[3]);

        return ip;
    }

    public long getInt() {
        return getInt(mIp);
    }
}

package com.galnevik.internal.common;

import android.support.v4.util.Pools;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * A pool of byte buffers for stream copies. Buffers go back with {@link #release(Object)}.
 */
@Keep
@KeepPublicProtectedClassMembers
public final class BuffersPool extends Pools.SynchronizedPool<byte[]> {

    private static final int BUFFER_SIZE = 8192;

    public BuffersPool(int maxPoolSize) {
        super(maxPoolSize);
    }

    public static byte[] newBuffer() {
        return new byte[BUFFER_SIZE];
    }

    /**
     * A pooled buffer, or a fresh one when the pool is empty.
     */
    public byte[] getBuffer() {
        final byte[] buffer = acquire();
        return buffer != null ? buffer : newBuffer();
    }
}

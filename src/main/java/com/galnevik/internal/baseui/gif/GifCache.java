/*
 * An LRU cache whose Long keys map to native GIF handles, each stored as a Long value. Every entry
 * weighs 8 against maxSize, so maxSize 80 holds ten entries before the least recently used one is
 * evicted and its handle freed through GifInfoHandle.free.
 */
package com.galnevik.internal.baseui.gif;

import android.annotation.TargetApi;
import android.content.ContentProviderClient;
import android.content.res.AssetFileDescriptor;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;

import java.io.Closeable;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
@Keep
@KeepPublicProtectedClassMembers
public class GifCache extends LruCache<Long, Object> implements Closeable {

    private final int mInSampleSize;
    private final boolean mIsOpaque;

    private CancellationSignal mCancellationSignal = null;

    public GifCache(final int maxSize, final int inSampleSize, final boolean isOpaque) {
        super(maxSize);
        this.mInSampleSize = inSampleSize;
        this.mIsOpaque = isOpaque;
    }


    @Override
    public final void close() {
        // Cancels any pending load under the lock, then evicts all entries, which frees each
        // handle because each removal counts as an eviction.
        synchronized (this) {
            if (mCancellationSignal != null) {
                mCancellationSignal.cancel();
            }
        }
        evictAll();
    }

    @Override
    protected final int sizeOf(final Long key, final Object value) {
        return 8;
    }

    @Override
    protected final void entryRemoved(final boolean evicted, final Long key, final Object oldValue, final Object newValue) {
        // Only evictions free the handle; values replaced by put or dropped with remove are not
        // freed here.
        if (evicted) {
            GifInfoHandle.free((Long) oldValue);
        } else {
            super.entryRemoved(false, key, oldValue, newValue);
        }
    }

    @Nullable
    protected AssetFileDescriptor load(@NonNull final ContentProviderClient resolver, @NonNull final CancellationSignal signal, final long encodedId) {
        // Always returns null in this class.
        return null;
    }
}

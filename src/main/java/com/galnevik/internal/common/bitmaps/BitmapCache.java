/*
 * Holds decoded bitmaps in memory under string keys, as a least-recently-used cache for Universal
 * Image Loader's MemoryCache interface. The map is kept in access order, so the first entry it
 * iterates is always the one used longest ago. A running byte total is updated on each put and
 * remove. After every put, entries are evicted from the oldest end until the total fits maxSize.
 * Evicted and removed bitmaps are handed to GlideBitmapPool for reuse, and all map and total
 * updates happen under the instance lock.
 */
package com.galnevik.internal.common.bitmaps;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.glidebitmappool.GlideBitmapPool;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public final class BitmapCache implements MemoryCache
{
    /**
     * Iterating this map starts at the least recently accessed key, and trimToSize evicts from
     * there.
     */
    private final LinkedHashMap<String, Bitmap> map;
    private final int maxSize;
    /**
     * Sum of sizeOf over the current entries, in bytes; put, remove and trimToSize keep it in step
     * with map.
     */
    private int size;
    
    public BitmapCache(final int maxSize)
    {
        // The third argument, true, selects access order, so each get moves its entry to the end
        // of the iteration order.
        this.map = new LinkedHashMap<String, Bitmap>(0, 0.75f, true);
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        this.maxSize = maxSize;
    }
    
    @Override
    public final Bitmap get(final String key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }
        synchronized (this) {
            return map.get(key);
        }
    }
    
    @Override
    public final boolean put(final String key, final Bitmap value) {
        if (key == null || value == null) {
            throw new NullPointerException("key == null || value == null");
        }

        synchronized (this) {
            // The new bitmap's bytes are added first, then a replaced value's bytes are taken off;
            // replacing a 1000-byte bitmap with a 3000-byte one raises size by 2000.
            size += sizeOf(key, value);
            Bitmap previous = map.put(key, value);
            if (previous != null) {
                size -= sizeOf(key, previous);
            }
        }
        // Trimming happens outside the block above, and trimToSize takes the lock again for each
        // eviction; put returns true in every case.
        trimToSize(maxSize);
        return true;
    }
    
    @TargetApi(19)
    private void trimToSize(final int maxSize) {
        // Each pass evicts one entry under the lock, and the loop stops once size fits or the map
        // is empty; a negative size, or a nonzero size with an empty map, means the byte
        // bookkeeping has gone wrong.
        while (true) {
            String key;
            Bitmap value;
            synchronized (this) {
                if (this.size < 0 || (this.map.isEmpty() && this.size != 0)) {
                    throw new IllegalStateException(this.getClass().getName() + ".sizeOf() is reporting inconsistent results!");
                }
                if (this.size <= maxSize || this.map.isEmpty()) {
                    break;
                }
                // The first entry of an access-ordered map is the least recently used one.
                final Map.Entry<String, Bitmap> toEvict = this.map.entrySet().iterator().next();
                if (toEvict == null) {
                    break;
                }
                key = toEvict.getKey();
                value = toEvict.getValue();
                this.map.remove(key);
                this.size -= sizeOf(key, value);
                // evicted bitmaps go back to the pool for reuse
                GlideBitmapPool.putBitmap(value);
            }
        }
    }
    
    @Override
    @TargetApi(19)
    public final Bitmap remove(final String key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }
        synchronized (this) {
            final Bitmap previous = map.remove(key);
            if (previous != null) {
                this.size -= this.sizeOf(key, previous);
                GlideBitmapPool.putBitmap(previous);
            }
            return previous;
        }
    }

    public final Collection<String> keys() {
        synchronized (this) {
            return new HashSet<String>(map.keySet());
        }
    }
    
    /**
     * A limit of -1 is never reached while size stays non-negative, so trimToSize evicts, and
     * pools, every entry until the map is empty.
     */
    public final void clear() {
        this.trimToSize(-1);
    }
    
    private int sizeOf(final String key, final Bitmap bitmap) {
        // Bytes are counted as row bytes times rows; a 100x50 ARGB_8888 bitmap with 400 row bytes
        // counts as 20000.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    @Override
    public final synchronized String toString() {
        // Only maxSize is reported, not the current byte total.
        return String.format(Locale.US, "LruCache[maxSize=%d]", this.maxSize);
    }

    private static boolean canUseForInBitmap(Bitmap candidate, BitmapFactory.Options destOptions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int inBitmapSize = (destOptions.outWidth / destOptions.inSampleSize) * (destOptions.outHeight / destOptions.inSampleSize)
                    * getBytesPerPixel(candidate.getConfig());
            return inBitmapSize <= candidate.getAllocationByteCount();
        } else {
            return candidate.getWidth() == destOptions.outWidth
                    && candidate.getHeight() == destOptions.outHeight && destOptions.inSampleSize == 1;
        }
    }

    /**
     * Null and any config not listed below count as 1 byte per pixel.
     */
    public static int getBytesPerPixel(Bitmap.Config config)
    {
        if (config == Bitmap.Config.ARGB_8888) {
            return 4;
        }
        else if (config == Bitmap.Config.RGB_565) {
            return 2;
        }
        else if (config == Bitmap.Config.ARGB_4444) {
            return 2;
        }
        else if (config == Bitmap.Config.ALPHA_8) {
            return 1;
        }
        return 1;
    }
}

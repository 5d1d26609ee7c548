/*
 * Bounds a synchronized object pool by a share of the heap still free to grow, and empties it when
 * the application is asked to trim memory. The constructor sizes the pool once and registers a
 * callback on the application context that holds the pool weakly, so the registration doesn't keep
 * it reachable.
 */
package com.galnevik.internal.common;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.support.v4.util.Pools;

import java.lang.ref.WeakReference;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Simple object pool with limited size.
 * Pool size will be calculated automatically
 * using the following formula:
 * poolSize = (maxMemory - totalMemory) * percent / (100 * division)
 * The pool is emptied when the system asks to trim memory.
 *
 * @param <T> type of objects
 */
@Keep
@KeepPublicProtectedClassMembers
@SuppressWarnings({"unused"})
public class SimpleSyncPool<T> extends Pools.SynchronizedPool<T> {

    private static final class ComponentCallbacks implements ComponentCallbacks2 {

        private final WeakReference<SimpleSyncPool> mSimplePool;
        private final Context mContext;

        ComponentCallbacks(SimpleSyncPool pool, Context context) {
            mSimplePool = new WeakReference<>(pool);
            mContext = context;
        }

        @Override
        public final void onTrimMemory(int level) {
            SimpleSyncPool pool = mSimplePool.get();
            if (pool == null) {
                // Once the pool has been collected, the next trim request removes this callback.
                mContext.unregisterComponentCallbacks(this);
                return;
            }
            pool.onTrimMemory();
        }

        @Override
        public final void onConfigurationChanged(Configuration newConfig) { }

        @Override
        public final void onLowMemory() { }
    }

    public SimpleSyncPool(@NonNull Context appContext, int percent, int division) {
        // Size is fixed here; a result of zero or less makes the Pools superclass constructor
        // throw.
        super(calcPoolSize(percent, division));
        Context context = appContext.getApplicationContext();
        context.registerComponentCallbacks(new ComponentCallbacks(this, context));
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    static int calcPoolSize(int percent, int division) {
        // Example: 200,000,000 free bytes, percent 5 and division 100,000 give 1,000,000,000 /
        // 10,000,000 = 100 objects.
        float freeMemoryPercent = (float) (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()) * percent;
        return Math.round(freeMemoryPercent / (100f * division));
    }

    // Drains every pooled object on any trim level, leaving the objects for garbage collection.
    private void onTrimMemory() {
        //noinspection StatementWithEmptyBody
        while (acquire() != null) ;
    }
}

/*
 * Hands out locks keyed by a parameter value, so callers passing equal objects share one
 * ReentrantLock. A static WeakHashMap maps each parameter to a pair that holds a weak reference to
 * the stored key along with its lock. getLock reuses that pair while the stored key object is
 * still alive and otherwise creates a fresh one. Each ParameterLock is a thin wrapper whose Lock
 * methods delegate to the shared lock.
 */
package com.galnevik.internal.common;

import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public final class ParameterLock implements Lock {

    private ParameterLock(Lock lock) {
        mLock = lock;
    }

    @SuppressWarnings("SameParameterValue")
    public static Lock getLock(Object parameter) {
        Lock lock;

        synchronized (LOCKS) {
            // Lookup uses the parameter's equals and hashCode, so an equal but distinct object
            // finds the existing entry.
            WeakKeyLockPair pair = LOCKS.get(parameter);
            Object p = null;

            if (pair != null) {
                p = pair.getParameter();
            }

            // A missing entry, or one whose stored key has been collected, gets a new lock.
            // Otherwise the stored key is used for the lookup below.
            if (p == null) {
                pair =  new WeakKeyLockPair(parameter, new ReentrantLock());
                LOCKS.put(parameter, pair);
            } else {
                parameter = p;
            }

            lock = LOCKS.get(parameter).getLock();
        }

        // Each call returns a new wrapper, but equal parameters share the underlying lock, so
        // holding it through one wrapper blocks other threads using another wrapper.
        return new ParameterLock(lock);
    }

    @SuppressWarnings("SameParameterValue")
    public static boolean hasLock(Object parameter) {
        boolean has = false;

        synchronized (LOCKS) {
            has = LOCKS.containsKey(parameter);
        }

        return has;
    }

    @Override
    public final void lock() {
        mLock.lock();
    }

    @Override
    public final void lockInterruptibly() throws InterruptedException {
        mLock.lockInterruptibly();
    }

    @Override
    public final boolean tryLock() {
        return mLock.tryLock();
    }

    @Override
    public final boolean tryLock(long l, @NonNull TimeUnit timeUnit) throws InterruptedException {
        return mLock.tryLock(l, timeUnit);
    }

    @Override
    public final void unlock() {
        // As with ReentrantLock, calling this from a thread that does not hold the lock throws
        // IllegalMonitorStateException.
        mLock.unlock();
    }

    @Override
    public final Condition newCondition() {
        return mLock.newCondition();
    }

    private final Lock mLock;

    /**
     * The key is held weakly here because a strong reference from the map value would keep the
     * WeakHashMap key reachable forever.
     */
    private static final class WeakKeyLockPair {
        WeakKeyLockPair(Object parameter, Lock lock) {
            mParameter = new WeakReference<>(parameter);
            mLock = lock;
        }

        final Object getParameter() {
            return mParameter.get();
        }

        final Lock getLock() {
            return mLock;
        }

        private final WeakReference<Object> mParameter;
        private final Lock mLock;
    }

    /**
     * Every access synchronizes on this map itself, since WeakHashMap is not thread-safe.
     */
    private static final Map<Object, WeakKeyLockPair> LOCKS = new WeakHashMap<>();
}

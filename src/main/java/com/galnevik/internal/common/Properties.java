/*
 * Wraps one Android Bundle so that writing, removing, clearing, parceling and printing the
 * key-value properties all run while holding this object's monitor, so several threads can fill
 * the same set safely. Each put method passes its key and value unchanged to the matching Bundle
 * setter. A later put with an existing key therefore replaces the earlier value, whatever its
 * type. Readers reach the data through getBundle, either as the live bundle or as a copy taken
 * under the lock.
 */
package com.galnevik.internal.common;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import java.io.Serializable;
import java.util.ArrayList;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicClassMembers;

/**
 * The ProGuard annotations keep this class and its public members under their own names when the
 * code is shrunk.
 */
@Keep
@KeepPublicClassMembers
public final class Properties {

    /**
     * The one store behind every method; it is created once and never replaced, so this instance's
     * monitor is the only lock that guards it.
     */
    private final Bundle mBundle = new Bundle();

    /**
     * With isCloning false the caller gets the shared bundle itself, and reads or writes on it
     * skip the lock the other methods take; with true the caller gets a new Bundle holding the
     * same mappings, so later puts here do not change it.
     */
    @NonNull
    public final Bundle getBundle(boolean isCloning) {
        if (!isCloning) return mBundle;
        else synchronized (this) {
            // The copy is made under the lock so that a concurrent put or clear cannot run while
            // the mappings are being read.
            return new Bundle(mBundle);
        }
    }

    /**
     * The whole bundle is serialized under the lock, so the parcel holds one consistent state;
     * PARCELABLE_WRITE_RETURN_VALUE is passed through to mark the write as a return value.
     */
    public final synchronized void writeToParcel(@NonNull Parcel out) {
        mBundle.writeToParcel(out, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    }

    public final synchronized void clear() {
        mBundle.clear();
    }

    /**
     * Removing a key that is not present leaves the bundle unchanged.
     */
    public final synchronized void remove(String key) {
        mBundle.remove(key);
    }

    /**
     * Like every put below, this replaces any earlier mapping for the key, even one of another
     * type, and a later typed get for the old type then finds no value of that type.
     */
    public final synchronized void putBoolean(@Nullable String key, boolean value) {
        mBundle.putBoolean(key, value);
    }

    public final synchronized void putInt(@Nullable String key, int value) {
        mBundle.putInt(key, value);
    }

    public final synchronized void putLong(@Nullable String key, long value) {
        mBundle.putLong(key, value);
    }

    public final synchronized void putDouble(@Nullable String key, double value) {
        mBundle.putDouble(key, value);
    }

    /**
     * For reference-typed puts, a null value is stored as a mapping to null rather than deleting
     * the key; call remove to drop the key.
     */
    public final synchronized void putString(@Nullable String key, @Nullable String value) {
        mBundle.putString(key, value);
    }

    public final synchronized void putBooleanArray(@Nullable String key, @Nullable boolean[] value) {
        mBundle.putBooleanArray(key, value);
    }

    public final synchronized void putIntArray(@Nullable String key, @Nullable int[] value) {
        mBundle.putIntArray(key, value);
    }

    public final synchronized void putLongArray(@Nullable String key, @Nullable long[] value) {
        mBundle.putLongArray(key, value);
    }

    public final synchronized void putDoubleArray(@Nullable String key, @Nullable double[] value) {
        mBundle.putDoubleArray(key, value);
    }

    public final synchronized void putStringArray(@Nullable String key, @Nullable String[] value) {
        mBundle.putStringArray(key, value);
    }

    public final synchronized void putByte(@Nullable String key, byte value) {
        mBundle.putByte(key, value);
    }

    public final synchronized void putChar(@Nullable String key, char value) {
        mBundle.putChar(key, value);
    }

    public final synchronized void putShort(@Nullable String key, short value) {
        mBundle.putShort(key, value);
    }

    public final synchronized void putFloat(@Nullable String key, float value) {
        mBundle.putFloat(key, value);
    }

    public final synchronized void putCharSequence(@Nullable String key, @Nullable CharSequence value) {
        mBundle.putCharSequence(key, value);
    }

    public final synchronized void putParcelable(@Nullable String key, @Nullable Parcelable value) {
        mBundle.putParcelable(key, value);
    }

    public final synchronized void putParcelableArray(@Nullable String key, @Nullable Parcelable[] value) {
        mBundle.putParcelableArray(key, value);
    }

    public final synchronized void putParcelableArrayList(@Nullable String key, @Nullable ArrayList<? extends Parcelable> value) {
        mBundle.putParcelableArrayList(key, value);
    }

    public final synchronized void putSparseParcelableArray(@Nullable String key, @Nullable SparseArray<? extends Parcelable> value) {
        mBundle.putSparseParcelableArray(key, value);
    }

    public final synchronized void putIntegerArrayList(@Nullable String key, @Nullable ArrayList<Integer> value) {
        mBundle.putIntegerArrayList(key, value);
    }

    public final synchronized void putStringArrayList(@Nullable String key, @Nullable ArrayList<String> value) {
        mBundle.putStringArrayList(key, value);
    }

    public final synchronized void putCharSequenceArrayList(@Nullable String key, @Nullable ArrayList<CharSequence> value) {
        mBundle.putCharSequenceArrayList(key, value);
    }

    public final synchronized void putSerializable(@Nullable String key, @Nullable Serializable value) {
        mBundle.putSerializable(key, value);
    }

    public final synchronized void putByteArray(@Nullable String key, @Nullable byte[] value) {
        mBundle.putByteArray(key, value);
    }

    public final synchronized void putShortArray(@Nullable String key, @Nullable short[] value) {
        mBundle.putShortArray(key, value);
    }

    public final synchronized void putCharArray(@Nullable String key, @Nullable char[] value) {
        mBundle.putCharArray(key, value);
    }

    public final synchronized void putFloatArray(@Nullable String key, @Nullable float[] value) {
        mBundle.putFloatArray(key, value);
    }

    public final synchronized void putCharSequenceArray(@Nullable String key, @Nullable CharSequence[] value) {
        mBundle.putCharSequenceArray(key, value);
    }

    public final synchronized void putBundle(@Nullable String key, @Nullable Bundle value) {
        mBundle.putBundle(key, value);
    }

    /**
     * The text is built under the lock, so it never shows a put that is only half applied.
     */
    @Override
    public final synchronized String toString() {
        return mBundle.toString();
    }
}

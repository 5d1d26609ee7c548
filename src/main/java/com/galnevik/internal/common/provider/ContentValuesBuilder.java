/*
 * Wraps a ContentValues in chained put calls so a row for insert or update can be built in one
 * expression.
 */
package com.galnevik.internal.common.provider;

import android.content.ContentValues;
import android.support.annotation.NonNull;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public final class ContentValuesBuilder {

    private final ContentValues mContentValues;

    public ContentValuesBuilder(int capacity) {
        mContentValues = new ContentValues(capacity);
    }

    /**
     * Returns the same instance each time, not a copy, so values added afterwards also show in an
     * object already returned; a repeated key keeps its last value.
     */
    @NonNull
    public ContentValues build() {
        return mContentValues;
    }

    public final ContentValuesBuilder value(@NonNull String key, byte[] b) {
        mContentValues.put(key, b);
        return this;
    }

    public final ContentValuesBuilder value(@NonNull final String key, final String s) {
        mContentValues.put(key, s);
        return this;
    }

    public final ContentValuesBuilder value(@NonNull String key, long l) {
        mContentValues.put(key, l);
        return this;
    }

    public final ContentValuesBuilder value(@NonNull final String key, final double d) {
        mContentValues.put(key, d);
        return this;
    }

    /**
     * Stores an explicit null, unlike leaving the key out: an update then sets the column to NULL
     * instead of leaving it unchanged.
     */
    public final ContentValuesBuilder empty(@NonNull final String key) {
        mContentValues.putNull(key);
        return this;
    }

}

package com.galnevik.internal.common;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.util.DiffUtil;
import android.support.v7.util.ListUpdateCallback;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Differences between two lists, calculated by {@link DiffUtil}. A changed item carries the
 * {@link PayloadValues} its callback gave.
 */
@Keep
@KeepPublicProtectedClassMembers
public final class DiffsCalculator {

    private DiffsCalculator() {throw new AssertionError();}

    @NonNull public static DiffsResult calc(@NonNull Callback callback, boolean detectMoves) {
        return new DiffsResult(DiffUtil.calculateDiff(new DiffUtilCallback(callback), detectMoves));
    }

    @Keep @KeepPublicProtectedClassMembers
    public abstract static class Callback {
        public abstract int getOldListSize();

        public abstract int getNewListSize();

        public abstract boolean areItemsTheSame(int oldItemPos, int newItemPos);

        /**
         * @return {@code null} when the contents are the same, else the changed values.
         */
        @Nullable public abstract PayloadValues areContentsTheSame(int oldItemPos, int newItemPos);
    }

    /**
     * Changed values by name, each as {old, new}.
     */
    @Keep @KeepPublicProtectedClassMembers
    public static final class PayloadValues {
        private final Map<String, Object[]> mValues = new LinkedHashMap<>();

        public void put(@NonNull String key, @NonNull Object[] values) {mValues.put(key, values);}

        public boolean isEmpty() {return mValues.isEmpty();}

        @NonNull public Iterator getIterator() {return mValues.entrySet().iterator();}

        /**
         * Moves the iterator to the next entry and copies its values into {@code data}.
         *
         * @return the entry's name.
         */
        @SuppressWarnings("unchecked")
        @NonNull public String get(@NonNull Iterator it, @NonNull Object[] data) {
            final Map.Entry<String, Object[]> entry = (Map.Entry<String, Object[]>) it.next();
            System.arraycopy(entry.getValue(), 0, data, 0, data.length);
            return entry.getKey();
        }
    }

    @Keep @KeepPublicProtectedClassMembers
    public static final class DiffsResult {
        private final DiffUtil.DiffResult mResult;

        DiffsResult(@NonNull DiffUtil.DiffResult result) {mResult = result;}

        public void dispatch(@NonNull ListUpdateCallback callback) {mResult.dispatchUpdatesTo(callback);}
    }

    private static final class DiffUtilCallback extends DiffUtil.Callback {
        private final Callback mCallback;

        DiffUtilCallback(@NonNull Callback callback) {mCallback = callback;}

        @Override public int getOldListSize() {return mCallback.getOldListSize();}

        @Override public int getNewListSize() {return mCallback.getNewListSize();}

        @Override public boolean areItemsTheSame(int oldItemPos, int newItemPos) {
            return mCallback.areItemsTheSame(oldItemPos, newItemPos);
        }

        @Override public boolean areContentsTheSame(int oldItemPos, int newItemPos) {
            return mCallback.areContentsTheSame(oldItemPos, newItemPos) == null;
        }

        // DiffUtil asks for the payload only of items whose contents differ.
        @Override public Object getChangePayload(int oldItemPos, int newItemPos) {
            return mCallback.areContentsTheSame(oldItemPos, newItemPos);
        }
    }
}

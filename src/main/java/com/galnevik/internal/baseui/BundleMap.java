/*
 * Keeps bundles in an int-keyed SparseArray and makes it Parcelable by writing the count and then
 * key and bundle pairs. The Parcel constructor reads them back in the same order, and CREATOR lets
 * the framework rebuild it.
 */
package com.galnevik.internal.baseui;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public class BundleMap extends SparseArray<Bundle> implements Parcelable {

    public BundleMap() {
        super(0);
    }

    /**
     * Reads the count first, then that many key and bundle pairs, loading bundles with this
     * class's class loader.
     */
    public BundleMap(Parcel in) {
        super();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            put(in.readInt(), in.readBundle(getClass().getClassLoader()));
        }
    }

    public static final Creator CREATOR = new Creator();

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Writes the size before the pairs so the reader knows how many follow; the pairs go in
        // the array's ascending key order.
        dest.writeInt(size());
        for (int i = 0; i < size(); i++) {
            dest.writeInt(keyAt(i));
            dest.writeBundle(valueAt(i));
        }
    }

    @Keep
    @KeepPublicProtectedClassMembers
    public static final class Creator implements Parcelable.Creator<BundleMap> {
        @Override
        public final BundleMap createFromParcel(Parcel in) {
            return new BundleMap(in);
        }

        @Override
        public final BundleMap[] newArray(int size) {
            return new BundleMap[size];
        }
    }

}

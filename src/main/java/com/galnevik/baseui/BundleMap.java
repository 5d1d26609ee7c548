/*
 * SparseArray of Bundles keyed by int that can travel in a Parcel or in saved state. writeToParcel
 * writes the entry count and then the key and Bundle pairs in index order. The Parcel constructor
 * reads them back in the same order, so both sides must stay in step.
 */
package com.galnevik.baseui;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

public class BundleMap extends SparseArray<Bundle> implements Parcelable {

    public static final Creator CREATOR = new Creator();

    public BundleMap() {
        super(0);
    }

    public BundleMap(Parcel in) {
        final int size = in.readInt();
        for (int i = 0; i < size; i++) {
            // Bundles are read with this class's class loader.
            put(in.readInt(), in.readBundle(getClass().getClassLoader()));
        }
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(size());
        for (int i = 0; i < size(); i++) {
            dest.writeInt(keyAt(i));
            //noinspection ConstantConditions
            dest.writeBundle(valueAt(i));
        }
    }

    public final int describeContents() {
        return 0;
    }

    public static final class Creator implements Parcelable.Creator<BundleMap> {
        public final BundleMap createFromParcel(Parcel in) {
            return new BundleMap(in);
        }

        public final BundleMap[] newArray(int size) {
            return new BundleMap[size];
        }
    }
}

/*
 * Writes a BundleMap holding two Bundles to a Parcel, reads it back through CREATOR, and checks
 * that both entries keep their keys and values; Robolectric supplies working Bundle and Parcel on
 * the JVM.
 */
package com.galnevik.baseui;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BundleMapTest {

    @Test
    public void parcelRoundTripKeepsEveryEntry() {
        BundleMap map = new BundleMap();
        Bundle a = new Bundle();
        a.putString("name", "first");
        Bundle b = new Bundle();
        b.putInt("count", 7);
        map.put(3, a);
        map.put(1, b);

        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds to the start, since writing leaves the position at the end, where reading would
        // find nothing.
        parcel.setDataPosition(0);
        BundleMap back = BundleMap.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(2, back.size());
        assertEquals("first", back.get(3).getString("name"));
        assertEquals(7, back.get(1).getInt("count"));
    }
}

/*
 * Checks that a list of ServerDescription objects written into a Bundle, flattened into a Parcel
 * and read back keeps the same fields in the same order. server() builds each entry. The test
 * round-trips the bundle the way saved fragment state is parceled, then compares the five fields
 * entry by entry.
 */
package com.galnevik.sellanor;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import com.galnevik.sellanor.ServAnswer.ServerDescription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ServAnswerTest {

    /**
     * Fills the five public fields the round trip compares. Each entry gets distinct values, so a
     * field lost in parceling or swapped between the two entries fails an assertion.
     */
    private static ServerDescription server(String name, String url, String flag, int accessLevel, int num) {
        ServerDescription sd = new ServerDescription();
        sd.name = name;
        sd.url = url;
        sd.flagName = flag;
        sd.accessLevel = accessLevel;
        sd.num = num;
        return sd;
    }

    /**
     * MainFragment.onSaveState puts the list under "srvlst" in the state bundle, which lives in the
     * fragment arguments and is parceled with them; onCreate reads it back with
     * getParcelableArrayList.
     */
    @Test
    public void serverListSurvivesTheSavedStateParcel() {
        ArrayList<ServerDescription> saved = new ArrayList<>(Arrays.asList(
                server("First", "https://one.example/keys?s=1", "icon_a_xhdpi.png", 0, 0),
                server("Second", "https://two.example/keys?s=2", "icon_b_xhdpi.png", 1, 1)));
        Bundle state = new Bundle();
        state.putParcelableArrayList("srvlst", saved);

        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        // After writeBundle the position is at the end of the data, and readBundle from there
        // would find nothing, so the parcel is rewound first.
        parcel.setDataPosition(0);
        // The class loader of ServerDescription lets the bundle rebuild the nested Parcelable
        // entries when the list is read out under "srvlst".
        Bundle restored = parcel.readBundle(ServerDescription.class.getClassLoader());
        parcel.recycle();
        ArrayList<ServerDescription> back = restored.getParcelableArrayList("srvlst");

        // The sizes are compared first, so the loop cannot index past the end of a shorter
        // restored list.
        assertEquals(saved.size(), back.size());
        for (int i = 0; i < saved.size(); i++) {
            ServerDescription expected = saved.get(i);
            ServerDescription actual = back.get(i);
            assertEquals(expected.name, actual.name);
            assertEquals(expected.url, actual.url);
            assertEquals(expected.flagName, actual.flagName);
            assertEquals(expected.accessLevel, actual.accessLevel);
            assertEquals(expected.num, actual.num);
        }
    }
}

/*
 * Checks that MainActivity, started the way the splash starts it, shows MainFragment, and that a
 * tap on the current server puts CountryListFragment in the same container. Two servers are
 * written straight into the "store" preferences: a set of names, plus url, name, al and flag keys
 * prefixed by each name. The AsyncTask executor is restored after the test.
 */
package com.galnevik.sellanor.gui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;

import com.sellanor.sellanor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void releaseTasks() {
        // Passing null restores the default executor, so later tests run their AsyncTasks again.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    @Test
    public void startedFromSplashShowsMainAndOpensServerList() {
        // AsyncTasks are held, not run: the auth and key requests stay off the network, and the
        // servers below stay the ones MainFragment shows.
        ShadowPausedAsyncTask.overrideExecutor(command -> { });
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor store = context.getSharedPreferences("store", Context.MODE_PRIVATE).edit();
        // "servers" lists the names, and each name is the prefix of that server's own keys written
        // in the loop.
        store.putStringSet("servers", new HashSet<>(Arrays.asList("Alpha", "Beta")));
        for (String name : Arrays.asList("Alpha", "Beta")) {
            store.putString(name + "url", "https://127.0.0.1:9/keys?s=" + name);
            store.putString(name + "name", name);
            store.putInt(name + "al", 0);
            store.putString(name + "flag", "file:///nonexistent/" + name + ".png");
        }
        // commit writes synchronously, so the values are in place before the activity reads them.
        store.commit();

        // The intent SplashActivity.complete sends.
        Intent intent = new Intent(context, MainActivity.class).putExtra("p", false);
        // setup() runs the activity through create, start, resume and visible, so MainFragment is
        // attached when the container is checked.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        assertTrue(fragments.findFragmentById(R.id.main_container) instanceof MainFragment);

        activity.findViewById(R.id.current_server_container).performClick();
        // The fragment transaction from the tap runs on the main looper, which must be idled
        // before the container holds the new fragment.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(fragments.findFragmentById(R.id.main_container) instanceof CountryListFragment);
    }
}

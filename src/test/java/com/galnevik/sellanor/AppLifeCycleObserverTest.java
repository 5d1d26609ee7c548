/*
 * Drives the app's process-wide lifecycle observer by sending start and stop events straight into
 * the ProcessLifecycleOwner registry, then checks what each foreground does. The first test
 * expects a free user whose last visit was five hours ago to get the splash, the app-open ad and
 * then the main screen. The second test expects no activity start for a premium user, for a launch
 * within four hours, or for a launch within ten minutes of an ad. Before each test, observers left
 * by earlier tests' Applications are removed. After each test, a stop event leaves the registry
 * ready for the next start.
 */
package com.galnevik.sellanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.galnevik.sellanor.gui.MainActivity;
import com.galnevik.sellanor.gui.SplashActivity;
import com.sellanor.sellanor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppLifeCycleObserverTest {
    private static final long HOUR = 3600_000L;
    @Rule
    public StubServerRule api = new StubServerRule();
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences store = app.getSharedPreferences("store", Context.MODE_PRIVATE);
    /**
     * The cast gives access to handleLifecycleEvent, so the tests can move the process to the
     * foreground and background without real activities.
     */
    private final LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();

    @Before
    public void freshProcess() throws Exception {
        // ProcessLifecycleOwner lives as long as the test JVM: earlier tests' Applications still
        // observe it, and one of them could open its own splash first.
        Field observers = LifecycleRegistry.class.getDeclaredField("mObserverMap");
        // mObserverMap is private inside LifecycleRegistry, so reflection is the only way to list
        // the registered observers.
        observers.setAccessible(true);
        List<LifecycleObserver> stale = new ArrayList<>();
        // Iterating the observer map yields Map.Entry objects, and the observer is each entry's
        // key.
        for (Object entry : (Iterable<?>) observers.get(process)) {
            Object observer = ((Map.Entry<?, ?>) entry).getKey();
            // Only the observer bound to this test's Application is kept; an observer holding any
            // other context comes from an earlier test and would react to the same ON_START.
            if (observer instanceof AppLifeCycleObserver && ((AppLifeCycleObserver) observer).appContext != app)
                stale.add((LifecycleObserver) observer);
        }
        // Removal waits until the loop has finished, so the map is never changed while it is being
        // iterated.
        stale.forEach(process::removeObserver);
        // The flag is static, so a value left by an earlier test would outlive it unless reset
        // here.
        Application.isShowingAd = false;
    }

    @After
    public void toBackground() {
        // LifecycleRegistry does not dispatch a move to a state it is already in, so without this
        // ON_STOP the next test's ON_START would reach no observer.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    @Test
    public void aFreeUserWhoseTimeRanOutSeesTheAppOpenAdThenTheMainScreen() {
        AppHost host = new AppHost();
        StubServerRule.register(host);
        // 5 * HOUR is 18,000,000 ms before now, past the four-hour window that the second test's
        // name gives.
        StubServerRule.returningUser(System.currentTimeMillis() - 5 * HOUR);

        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        assertEquals(SplashActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getComponent().getClassName());
        // Waits until the main screen is on top, checking for at most 300 of the host's steps.
        host.until(() -> host.top() instanceof MainActivity, 300);

        assertTrue(host.top() instanceof MainActivity);
        assertTrue(ShadowLog.getLogsForTag("MobileAds").stream()
                .anyMatch(log -> log.msg.equals("showing the ad for " + app.getString(R.string.ad_id_app_open))));
        // The stored time_out must be under an hour old, so this run wrote it and the value was
        // not left over from setup.
        assertTrue(System.currentTimeMillis() - store.getLong("time_out", 0) < HOUR);
    }

    @Test
    public void noSplashForPremiumWithinFourHoursOrTenMinutesAfterAnAd() {
        StubServerRule.returningUser(System.currentTimeMillis() - 5 * HOUR);
        // Case one: a premium user.
        store.edit().putBoolean("ispremium", true).commit();
        foreground();
        // Case two: a free user last launched one hour ago, inside four hours.
        store.edit().putBoolean("ispremium", false).putLong("time_launch", System.currentTimeMillis() - HOUR).commit();
        foreground();
        // Case three: the launch was five hours ago, but time_out is five minutes old, inside the
        // ten minutes after an ad.
        store.edit().putLong("time_launch", System.currentTimeMillis() - 5 * HOUR)
                .putLong("time_out", System.currentTimeMillis() - 5 * 60_000L).commit();
        foreground();

        // Null here means none of the three foregrounds started any activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    /**
     * Each call is a complete start then stop, so the next call's ON_START is a real transition
     * and is dispatched.
     */
    private void foreground() {
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }
}

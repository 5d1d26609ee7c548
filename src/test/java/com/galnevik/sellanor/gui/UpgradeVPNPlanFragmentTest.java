/*
 * Checks the legacy upgrade screen. With setNewUpgradeFragment(1) and AsyncTasks held, tapping
 * MainActivity's upgrade button shows UpgradeVPNPlanFragment, and the test polls the main looper
 * until the prices arrive. The asserted figures agree with each other: 39.99 a year over 12 months
 * is 3.33 a month, and 1 - 3.33/9.99 is about 0.67, which is the 67% saving shown.
 */
package com.galnevik.sellanor.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galnevik.sellanor.Application;
import com.sellanor.sellanor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class UpgradeVPNPlanFragmentTest {

    /**
     * The executor override is static, so it is cleared after the test to stop it holding other
     * tests' tasks.
     */
    @After
    public void releaseTasks() {
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    @Test
    public void legacyUpgradeModeShowsMonthlyAndAnnualPricesAndTheSaving() throws Exception {
        // AsyncTasks are held: no auth answers, which would set the paywall's upgrade mode.
        ShadowPausedAsyncTask.overrideExecutor(command -> { });
        Context context = RuntimeEnvironment.getApplication();
        ((Application) context).getPreferences().setNewUpgradeFragment(1);
        // setup() runs the activity through create, start and resume before the click.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("p", false)).setup().get();

        activity.findViewById(R.id.upgrade_btn).performClick();
        // Idling runs the click's fragment transaction, so the tag lookup can find the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        // The lookup uses the platform fragment manager, not the support one, for this fragment.
        View screen = activity.getFragmentManager().findFragmentByTag(UpgradeVPNPlanFragment.TAG).getView();
        TextView annualTotal = screen.findViewById(R.id.purchase_subtitle2);
        // The prices come from a worker thread that waits for the billing client's main-looper answers.
        for (int i = 0; i < 200 && annualTotal.getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals("39.99 $ per year", annualTotal.getText().toString());
        assertEquals("Save 67%", ((TextView) screen.findViewById(R.id.purchase_discount)).getText().toString());
        assertEquals("3 days free, then 9.99 $", ((TextView) screen.findViewById(R.id.purchase_subtitle_trial)).getText().toString());
        // The monthly and annual buttons draw their price opposite the label; they log what they lay out.
        List<String> drawn = ShadowLog.getLogsForTag("TwoAlignTextView").stream().map(l -> l.msg).collect(Collectors.toList());
        // The log messages are matched as whole strings, one for each button's price.
        assertTrue(drawn.contains("invalidateOppositeLayout: 9.99 $"));
        assertTrue(drawn.contains("invalidateOppositeLayout: 3.33 $ / month"));
    }
}

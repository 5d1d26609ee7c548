/*
 * Checks on the free-data screen that a reward the server already counts cannot be claimed, and
 * that an open reward can be claimed once. The device is registered with rateRewarded set on its
 * account. The main screen is waited on until the quota reads 500 MB, and the free-data screen is
 * opened from its button. checked() decides from a row's value view whether the row shows its
 * check.
 */
package com.galnevik.sellanor.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sellanor.sellanor.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FreeDataFragmentTest {
    @Rule
    public final MainScreen screen = new MainScreen();

    /**
     * A row counts as checked when its value text is empty and its left compound drawable comes
     * from ic_icon_check_active. Comparing constant states matches two drawables loaded from the
     * same resource even though they are separate objects.
     */
    private static boolean checked(View row, int valueId) {
        TextView value = row.findViewById(valueId);
        return value.getText().length() == 0 && value.getCompoundDrawables()[0] != null
                && value.getCompoundDrawables()[0].getConstantState()
                == row.getResources().getDrawable(R.drawable.ic_icon_check_active).getConstantState();
    }

    /**
     * A row the server reports as earned shows its check and takes no tap; an open row does its
     * action once, then shows the check and takes no second tap.
     */
    @Test
    public void earnedRowsCannotBeClaimedAgain() {
        screen.register().rateRewarded = true;
        screen.launch();
        screen.until("quota", () -> "500 MB".equals(screen.text(R.id.vpn_data_val).getText().toString()));
        screen.click(R.id.free_mb_btn);
        View free = screen.screen(FreeDataFragment.TAG);

        View rate = free.findViewById(R.id.free_traf_rate_container);
        assertTrue(checked(rate, R.id.free_traf_rate_val));
        // performClick returns false when no click listener ran, so false means the row takes no
        // tap.
        assertFalse(rate.performClick());

        View fb = free.findViewById(R.id.free_traf_fb_container);
        assertFalse(checked(fb, R.id.free_traf_fb_val));
        assertTrue(fb.performClick());
        Intent share = screen.started();
        assertNotNull(share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The first tap started the share chooser and turned the row to checked at once.
        assertTrue(checked(fb, R.id.free_traf_fb_val));
        assertFalse(fb.performClick());
        // The second tap started nothing, so started() finds no intent left.
        assertNull(screen.started());
    }
}

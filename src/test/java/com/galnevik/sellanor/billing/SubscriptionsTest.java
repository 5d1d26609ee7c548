package com.galnevik.sellanor.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.galnevik.common.billing.InAppBillingHelper2;
import com.galnevik.common.billing.SellaNorBillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

/**
 * UpgradeVPNPlanFragment reads [0] as monthly, [1] as trial and [2] as annual, which is the order
 * of the product ids, not of its arguments. The catalogue of the billing stand-in prices the annual
 * product apart from the other two.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SubscriptionsTest {

    @Test
    public void answersInProductIdOrderAndKeepsTheAppsProducts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SellaNorBillingClient.initialize(context);
        shadowOf(Looper.getMainLooper()).idle();

        AtomicReference<InAppBillingHelper2.SkuDetails[]> answer = new AtomicReference<>();
        Thread worker = new Thread(() -> answer.set(Subscriptions.getSubscriptions2(context,
                "base3_premium_y", "base3_premium_m", "base3_premium_trial_m")));
        worker.start();
        // The client answers on the main looper, which this thread runs while the worker waits.
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(10);
        }
        shadowOf(Looper.getMainLooper()).idle();

        InAppBillingHelper2.SkuDetails[] skus = answer.get();
        assertEquals(3, skus.length);
        assertEquals("9990000", skus[0].getPriceAmountMicros());
        assertEquals("9990000", skus[1].getPriceAmountMicros());
        assertEquals("39990000", skus[2].getPriceAmountMicros());
        assertEquals("USD", skus[2].getPriceCurrencyCode());
        assertTrue(SellaNorBillingClient.getInstance().subsWithSkuDetails.getValue()
                .containsKey(com.galnevik.common.billing.Subscriptions.MONTHLY_SKU));
    }
}

package com.galnevik.sellanor.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.Observer;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.galnevik.common.billing.InAppBillingHelper2;
import com.galnevik.common.billing.SellaNorBillingClient;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Blocking access to subscription details for screens that load them on a worker thread.
 */
public class Subscriptions {
    private static final String TAG = "Subscriptions";
    private static final long QUERY_TIMEOUT_SECONDS = 15;

    /**
     * Blocks until Play has answered for every given product, so it must not run on the main
     * thread. The details come back sorted by product id, or null when they did not all arrive
     * within the timeout.
     */
    public static InAppBillingHelper2.SkuDetails[] getSubscriptions2(Context context, String... skus) {
        final SellaNorBillingClient billingClient = SellaNorBillingClient.getInstance();
        final List<String> skuList = Arrays.asList(skus);
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<Map<String, SkuDetails>> answer = new AtomicReference<>();
        // The client only publishes details through its LiveData, so an observer waits for a map
        // that holds every requested product.
        final Observer<Map<String, SkuDetails>> observer = details -> {
            if (details != null && details.keySet().containsAll(skuList)) {
                answer.set(details);
                latch.countDown();
            }
        };
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> billingClient.subsWithSkuDetails.observeForever(observer));
        billingClient.querySkuDetails(BillingClient.SkuType.SUBS, skuList);
        try {
            if (!latch.await(QUERY_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                Log.w(TAG, "getSubscriptions2: no details in time");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mainHandler.post(() -> billingClient.subsWithSkuDetails.removeObserver(observer));
        // The answer replaced the client's map, so the app's own products are queried again.
        billingClient.querySkuDetails();
        return toSkuDetails(answer.get(), skus);
    }

    static InAppBillingHelper2.SkuDetails[] toSkuDetails(Map<String, SkuDetails> details, String... skus) {
        if (details == null) {
            return null;
        }
        String[] sorted = skus.clone();
        Arrays.sort(sorted);
        InAppBillingHelper2.SkuDetails[] out = new InAppBillingHelper2.SkuDetails[sorted.length];
        for (int i = 0; i < sorted.length; i++) {
            SkuDetails detail = details.get(sorted[i]);
            out[i] = new InAppBillingHelper2.SkuDetails(String.valueOf(detail.getPriceAmountMicros()),
                    detail.getPriceCurrencyCode());
        }
        return out;
    }
}

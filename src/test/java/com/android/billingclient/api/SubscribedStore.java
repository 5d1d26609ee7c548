package com.android.billingclient.api;

import org.json.JSONException;

import java.util.Collections;

/** For tests: a Play store where the user owns one acknowledged subscription. */
public final class SubscribedStore {

    private SubscribedStore() {
    }

    /** Clients built from now on answer the subscription to a purchases query. */
    public static void install() {
        BillingClient.store = listener -> new UnpaidStoreClient(listener) {
            @Override
            public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
                main.post(() -> {
                    try {
                        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""),
                                Collections.singletonList(new Purchase("{\"productId\":\"s_premium_1m\","
                                        + "\"purchaseToken\":\"play-purchase-1\",\"acknowledged\":true}", "")));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                });
            }
        };
    }

    /** Back to the shipped store, which answers unpaid. */
    public static void restore() {
        BillingClient.store = UnpaidStoreClient::new;
    }
}

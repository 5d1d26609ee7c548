package com.android.billingclient.api;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * A store for tests where the purchase flow ends paid: the product chosen is bought as a new,
 * unacknowledged purchase, and acknowledging it succeeds. Catalogue and owned purchases are the
 * shipped store's. {@link #install()} puts it behind BillingClient.build(); close() puts back the
 * store that was there.
 */
public final class PaidStore extends UnpaidStoreClient {
    /** Purchase tokens acknowledged so far, in order. */
    public static final List<String> acknowledged = Collections.synchronizedList(new ArrayList<>());

    private PaidStore(PurchasesUpdatedListener listener) {
        super(listener);
    }

    public static AutoCloseable install() {
        Function<PurchasesUpdatedListener, BillingClient> shipped = BillingClient.store;
        BillingClient.store = PaidStore::new;
        acknowledged.clear();
        return () -> BillingClient.store = shipped;
    }

    public static String tokenFor(String sku) {
        return "paid-" + sku;
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        try {
            Purchase purchase = new Purchase(new JSONObject().put("productId", params.skuDetails.getSku())
                    .put("purchaseState", 0).put("acknowledged", false)
                    .put("purchaseToken", tokenFor(params.skuDetails.getSku())).toString(), "");
            main.post(() -> purchasesListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(purchase)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        acknowledged.add(params.purchaseToken);
        main.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, "")));
    }
}

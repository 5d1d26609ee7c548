// Stand-in for the Play Store's billing service, as the shipped store: the connection succeeds,
// SKU details come from /billing/skus.tsv on the class path, nothing is owned, and every purchase
// flow ends canceled by the user. Answers are posted on the main looper, as Play Billing does.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class UnpaidStoreClient extends BillingClient {
    private static final String TAG = "BillingClient";

    final Handler main = new Handler(Looper.getMainLooper());
    final PurchasesUpdatedListener purchasesListener;
    private volatile boolean ready;

    UnpaidStoreClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        main.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    @Override
    public void endConnection() {
        ready = false;
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        main.post(() -> {
            List<SkuDetails> found = new ArrayList<>();
            try (InputStream in = getClass().getResourceAsStream("/billing/skus.tsv")) {
                for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                    String[] f = line.split("\t");
                    // Each line holds product id, type, price in micros and currency code, split
                    // by tabs; a line is kept only if its type matches the query and its id is in
                    // the requested list.
                    if (line.startsWith("#")
                            || !f[1].equals(params.getSkuType()) || !params.getSkusList().contains(f[0])) {
                        continue;
                    }
                    found.add(new SkuDetails(new JSONObject().put("productId", f[0]).put("type", f[1])
                            .put("price_amount_micros", Long.parseLong(f[2]))
                            .put("price_currency_code", f[3]).toString()));
                }
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("unreadable /billing/skus.tsv", e);
            }
            listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
        });
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        main.post(() -> listener.onQueryPurchasesResponse(
                new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>()));
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Log.i(TAG, "purchase flow for " + params.skuDetails.getSku() + ": nothing is bought here");
        main.post(() -> purchasesListener.onPurchasesUpdated(
                new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener listener) {
        // Every token gets ITEM_NOT_OWNED, as nothing is owned here, whereas Play Billing
        // acknowledges an owned purchase.
        main.post(() -> listener.onAcknowledgePurchaseResponse(
                new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "no purchase with this token")));
    }
}

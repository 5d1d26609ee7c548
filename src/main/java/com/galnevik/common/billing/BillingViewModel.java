/*
 * Turns the purchase buttons into BillingFlowParams posted on buyEvent for an observer to launch,
 * and exposes the billing singleton's subscription details, purchases and acknowledgement codes.
 * Each buy method picks a product ID, using the "purchase_variant" preference for the annual and
 * monthly plans, then looks it up in the current subscription details map. When the ID is absent,
 * the method asks the client to query the details again and returns without posting. A later tap
 * is then needed once the new map arrives.
 */
package com.galnevik.common.billing;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.galnevik.sellanor.Application;

import java.util.List;
import java.util.Map;

public class BillingViewModel extends ViewModel {

    private final MutableLiveData<List<Purchase>> purchases;
    private final MutableLiveData<Integer> acknowledgePurchase;
    public static Map<String, SkuDetails> skuDetails;

    public SingleLiveEvent<BillingFlowParams> buyEvent = new SingleLiveEvent<>();

    private final MutableLiveData<Map<String, SkuDetails>> subsWithSkuDetails;

    /**
     * Shares the LiveData objects of whichever singleton exists now, so values the client posts
     * show up here; an instance set up by a later initialize call is not seen.
     */
    public BillingViewModel() {
        SellaNorBillingClient billingClient = SellaNorBillingClient.getInstance();
        purchases = billingClient.purchases;
        acknowledgePurchase = billingClient.acknowledgePurchase;
        subsWithSkuDetails = billingClient.subsWithSkuDetails;
    }

    public LiveData<Map<String, SkuDetails>> getSubscriptionsDetails() {
        return subsWithSkuDetails;
    }

    public LiveData<List<Purchase>> getPurchases() {
        return purchases;
    }

    public LiveData<Integer> getAcknowledgePurchases() {
        return acknowledgePurchase;
    }

    private String getPurchaseVariant() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
        // An unset preference counts as variant "A", which takes the default branch in both
        // switches.
        return defaultSharedPreferences.getString("purchase_variant", "A");
    }

    public void buy6MonthsSubscription() {
        // The client starts this map as an empty HashMap and only posts non-null maps, so getValue
        // is not null here.
        if (!subsWithSkuDetails.getValue().containsKey(Subscriptions.M6_TRIAL_SKU)) {
            SellaNorBillingClient.getInstance().querySkuDetails();
            return;
        }
        SkuDetails skuDetails = subsWithSkuDetails.getValue().get(Subscriptions.M6_TRIAL_SKU);
        // Covers a key present with a null value; nothing is posted.
        if (skuDetails == null) {
            return;
        }
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        buyEvent.postValue(flowParams);
    }

    public void buyAnnualSubscription() {
        String variant = getPurchaseVariant();
        String sku;
        // Example: variant "C" selects M_TRIAL_SKU, while "A" or any unknown value selects
        // ANNUAL_SKU.
        switch (variant) {
            case "B":
                sku = Subscriptions.W_TRIAL_SKU;
                break;
            case "C":
                sku = Subscriptions.M_TRIAL_SKU;
                break;
            default:
                sku = Subscriptions.ANNUAL_SKU;
                break;
        }

        if (!subsWithSkuDetails.getValue().containsKey(sku)) {
            SellaNorBillingClient.getInstance().querySkuDetails();
            return;
        }
        SkuDetails skuDetails = subsWithSkuDetails.getValue().get(sku);
        if (skuDetails == null) {
            return;
        }
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        buyEvent.postValue(flowParams);
    }

    public void buyMonthlySubscription() {
        String variant = getPurchaseVariant();
        String sku;
        // Variants "B" and "C" share MONTHLY_F_SKU; every other value uses MONTHLY_SKU.
        switch (variant) {
            case "B":
            case "C":
                sku = Subscriptions.MONTHLY_F_SKU;
                break;
            default:
                sku = Subscriptions.MONTHLY_SKU;
                break;
        }

        if (!subsWithSkuDetails.getValue().containsKey(sku)) {
            SellaNorBillingClient.getInstance().querySkuDetails();
            return;
        }
        SkuDetails skuDetails = subsWithSkuDetails.getValue().get(sku);
        if (skuDetails == null) {
            return;
        }
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        buyEvent.postValue(flowParams);
    }
}

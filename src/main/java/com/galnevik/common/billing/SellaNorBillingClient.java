/*
 * Wraps the Play Billing client as a process-wide singleton and republishes its results through
 * LiveData that BillingViewModel reads. initialize builds a fresh instance and calls create, which
 * starts the connection. When setup reports OK, onBillingSetupFinished requests details for the
 * six subscription IDs and for the owned subscriptions. Details arrive in onSkuDetailsResponse as
 * a map keyed by product ID, while owned or newly bought purchases pass through processPurchases
 * into purchases and purchaseUpdateEvent. acknowledgePurchase publishes the response code it
 * receives.
 */
package com.galnevik.common.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SellaNorBillingClient
        implements PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {
    /**
     * Volatile so the double-checked lock in getInstance sees a fully built instance.
     */
    private static volatile SellaNorBillingClient INSTANCE;
    private static final String TAG = "BillingClient";

    private BillingClient billingClient;

    /**
     * Every ID here is requested in one query; a buy method asking for an ID missing from this
     * list never finds it in subsWithSkuDetails and keeps querying again.
     */
    private final List<String> SUBS_SKUS = Arrays.asList(Subscriptions.ANNUAL_SKU,
            Subscriptions.MONTHLY_SKU,
            Subscriptions.M6_TRIAL_SKU,
            Subscriptions.W_TRIAL_SKU,
            Subscriptions.MONTHLY_F_SKU,
            Subscriptions.M_TRIAL_SKU);

    /**
     * Starts as an empty map rather than null, so the view model can call containsKey before the
     * first details response.
     */
    public MutableLiveData<Map<String, SkuDetails>> subsWithSkuDetails =
            new MutableLiveData<>(new HashMap<>());
    public MutableLiveData<List<Purchase>> purchases = new MutableLiveData<>(Collections.emptyList());
    /**
     * No initial value; holds the latest acknowledgement response code.
     */
    public MutableLiveData<Integer> acknowledgePurchase = new MutableLiveData<>();

    public SingleLiveEvent<List<Purchase>> purchaseUpdateEvent = new SingleLiveEvent<>();

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * An instance made here has a null billingClient until create runs, so methods that use the
     * client need initialize or create first.
     */
    public static SellaNorBillingClient getInstance() {
        if (INSTANCE == null) {
            synchronized (SellaNorBillingClient.class) {
                if (INSTANCE == null) {
                    INSTANCE = new SellaNorBillingClient();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Always replaces the current instance, even an existing one; LiveData handed out earlier
     * stays tied to the old object.
     */
    public static void initialize(Context context) {
        INSTANCE = new SellaNorBillingClient();
        INSTANCE.create(context);
    }

    public void create(Context context) {
        // Play Billing's builder rejects a client built without enablePendingPurchases, and this
        // object receives purchase updates as the listener.
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        Log.d(TAG, "ON_CREATE");
        if (!billingClient.isReady()) {
            Log.d(TAG, "BillingClient: Start connection...");
            // The outcome arrives in onBillingSetupFinished on this object.
            billingClient.startConnection(this);
        }
        // Analytics must be set before any purchase list reaches processPurchases, which logs
        // through it.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void destroy() {
        Log.d(TAG, "ON_DESTROY");
        if (billingClient.isReady()) {
            Log.d(TAG, "BillingClient can only be used once -- closing connection");
            billingClient.endConnection();
        }
    }

    public void querySkuDetails(String skuType, List<String> Skus) {
        Log.d(TAG, "querySkuDetails");
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setType(skuType)
                .setSkusList(Skus)
                .build();
        Log.i(TAG, "querySkuDetailsAsync");
        // Results come back to onSkuDetailsResponse because this object is the listener.
        billingClient.querySkuDetailsAsync(params, this);
    }

    public void querySkuDetails() {
        querySkuDetails(BillingClient.SkuType.SUBS, SUBS_SKUS);
    }

    public void queryPurchases() {
        if (!billingClient.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
        }

        Log.d(TAG, "queryPurchases: SUBS");
        // A non-OK result only logs and leaves purchases unchanged; a non-empty list goes through
        // processPurchases, and an empty one is posted as is, so observers see no subscriptions.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult, purchasesList) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "queryPurchasesAsync():" + billingResult.getDebugMessage());
            } else if (!purchasesList.isEmpty()) {
                processPurchases(purchasesList);
            } else {
                purchases.postValue(purchasesList);
            }
        });
    }

    /**
     * Does all necessary work if the purchase was activated
     */
    private void processPurchases(List<Purchase> purchaseList) {
        // Runs for every non-empty list from queryPurchases and for each OK update from
        // onPurchasesUpdated, so the analytics event fires for subscriptions already owned at
        // startup too.
        mFirebaseAnalytics.logEvent("paywall_subscribe_success", null);
        purchaseUpdateEvent.postValue(purchaseList);
        purchases.postValue(purchaseList);
        if (purchaseList != null) {
            logAcknowledgementStatus(purchaseList);
        }
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + billingResult.getDebugMessage());
        // Other codes are only logged, so the details map and purchases keep their empty starting
        // values.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            querySkuDetails(BillingClient.SkuType.SUBS, SUBS_SKUS);
            queryPurchases();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected");
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchaseList) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onPurchasesUpdated: code:" + responseCode + ", msh: " + debugMessage);

        // Only OK with a non-null list changes state; the other listed codes are only logged, and
        // unlisted codes are ignored.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                if (purchaseList == null) {
                    Log.d(TAG, "onPurchasesUpdated: null purchase list");
                } else {
                    processPurchases(purchaseList);
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(
                        TAG,
                        "onPurchasesUpdated: Developer error means that Google Play "
                                + "does not recognize the configuration. If you are just getting started, "
                                + "make sure you have configured the application correctly in the "
                                + "Google Play Console. The SKU product ID must match and the APK you "
                                + "are using must be signed with release keys."
                );
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                break;
        }
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
        // A null result is treated as impossible: it logs at wtf level and changes nothing.
        if (billingResult == null) {
            Log.wtf(TAG, "onSkuDetailsResponse: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                // An OK response with no details posts an empty map, so the buy methods find no ID
                // and query again.
                if (list == null || list.size() == 0) {
                    Log.w(TAG, "onSkuDetailsResponse: null SkuDetails list");
                    subsWithSkuDetails.postValue(Collections.emptyMap());
                } else {
                    // Example: details for ANNUAL_SKU and MONTHLY_SKU give a two-entry map and log
                    // count 2; a repeated ID keeps the last entry.
                    Map<String, SkuDetails> items = new HashMap<>();
                    for (SkuDetails detail : list) {
                        items.put(detail.getSku(), detail);
                    }
                    // Only the first entry's type is checked; results of another type leave
                    // subsWithSkuDetails unchanged.
                    if (list.get(0).getType().equals(BillingClient.SkuType.SUBS)) {
                        subsWithSkuDetails.postValue(items);
                    }
                    Log.i(TAG, "onSkuDetailsResponse: count " + items.size());
                }
                break;
            // These failures are logged as errors and leave the current details map in place.
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            // These response codes are not expected.
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
            default:
                Log.wtf(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
        }
    }

    /**
     * Launches billing flow and wait for purchase activation
     * Use onPurchasesUpdated() to discover when it's activated
     */
    public void launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!billingClient.isReady()) {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
        }
        // The returned code only tells whether the purchase screen opened; it is logged and not
        // published anywhere.
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
    }

    private void logAcknowledgementStatus(List<Purchase> purchases) {
        int ack_yes = 0;
        int ack_no = 0;
        // Example: three purchases with two acknowledged log acknowledged=2 unacknowledged=1.
        for (Purchase purchase : purchases) {
            if (purchase.isAcknowledged()) {
                ack_yes++;
            } else {
                ack_no++;
            }
        }
        Log.d(TAG, "logAcknowledgementStatus: acknowledged=" + ack_yes + " unacknowledged=" + ack_no
        );
    }

    /**
     * Acknowledgement of the purchase is necessary to grant users entitlement
     */
    public void acknowledgePurchase(String purchaseToken) {
        Log.d(TAG, "acknowledgePurchase");
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        // The callback posts the raw response code, whatever it is, to acknowledgePurchase, which
        // BillingViewModel exposes as getAcknowledgePurchases.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            Log.d(TAG, "acknowledgePurchase: " + responseCode + " " + debugMessage);
            acknowledgePurchase.postValue(responseCode);
        });
    }
}

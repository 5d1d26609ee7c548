/*
 * Hosts a PaywallFragment and reports back to the activity that started it. onCreate injects
 * dependencies, adds the fragment with the "mToken" extra, and logs a "paywall_show" event. When
 * the fragment calls closeUpgradeVpnPlanFragment, the activity sets its result and finishes.
 * sendEvent forwards other analytics events. Each onResume asks the quota provider to start.
 */
package com.galnevik.sellanor.gui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sellanor.sellanor.R;
import com.galnevik.common.billing.BillingNetwork;
import com.galnevik.sellanor.Application;
import com.galnevik.sellanor.network.QuotaProvider;
import com.galnevik.sellanor.util.IFirebaseEventSender;

import javax.inject.Inject;

public class PaywallActivity extends AppCompatActivity implements PaywallFragment.Callbacks, IFirebaseEventSender {
    boolean isLocked = true;
    @Inject
    BillingNetwork billingNetwork;

    @Inject
    QuotaProvider quotaProvider;

    String from = "";
    private LiveData<Boolean> purchaseRegistrationResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection has to come before billingNetwork is read at the end of this method.
        Application.getAppComponent().inject(this);
        setContentView(R.layout.payw_main);
        String tokenKey = getIntent().getStringExtra("mToken");
        // Kept only to be echoed back in the result intent.
        from = getIntent().getStringExtra("from");
        PaywallFragment paywallFragment = PaywallFragment.newInstance(1, tokenKey);
        getSupportFragmentManager().beginTransaction().add(R.id.paywall_container, paywallFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("paywall_show", null);
        purchaseRegistrationResult = billingNetwork.getRegistrationResult();
    }

    @Override
    public void closeUpgradeVpnPlanFragment(boolean withPurchase) {
        // The caller gets "from" back, plus "isWithPurchase" set to true with RESULT_OK after a
        // purchase, or false with RESULT_CANCELED otherwise.
        Intent intent = new Intent();
        intent.putExtra("from", from);
        if (withPurchase) {
            intent.putExtra("isWithPurchase", withPurchase);
            setResult(RESULT_OK, intent);
        } else {
            intent.putExtra("isWithPurchase", false);
            setResult(RESULT_CANCELED, intent);
        }
        finish();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }

    private FirebaseAnalytics mFirebaseAnalytics;


    @Override
    public void sendEvent(String eventName, Bundle bundle) {
        // The field is null until onCreate assigns it, so events sent earlier are dropped.
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent(eventName, bundle);
        }
    }

    @Override
    protected final void onStart() {
        super.onStart();
        Log.d("onStart", "onStart");
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // Posting defers quotaProvider.start until the current main-thread message, including the
        // rest of onResume, has finished.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                quotaProvider.start("PaywallActivity onStart()");
            }
        });
    }

}

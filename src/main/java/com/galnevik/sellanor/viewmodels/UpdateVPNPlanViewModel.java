/*
 * Supports a plan update flow: it passes purchase tokens and order ids to BillingNetwork, relays
 * that network's registration result LiveData, and derives a premium flag from the QuotaProvider
 * status stream.
 */
package com.galnevik.sellanor.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.galnevik.common.billing.BillingNetwork;
import com.galnevik.sellanor.network.QuotaProvider;

import javax.inject.Inject;

public class UpdateVPNPlanViewModel extends ViewModel {

    private final BillingNetwork billingNetwork;
    private final LiveData<Boolean> isPremiumLiveData;

    @Inject
    UpdateVPNPlanViewModel(BillingNetwork billingNetwork, QuotaProvider quotaProvider) {
        this.billingNetwork = billingNetwork;
        // Transformations.map recomputes the flag for each new status. Only the exact string "1"
        // gives true, so "" or "0" give false; a null status or a null is_premium would throw
        // inside the mapping.
        isPremiumLiveData = Transformations.map(quotaProvider.getQuotaStatus(),
                status -> status.is_premium.equals("1"));
    }

    public LiveData<Boolean> getRegistrationResult() {
        return billingNetwork.getRegistrationResult();
    }

    public void sendPurchaseToken(String purchaseToken, String orderId) {
        billingNetwork.sendPurchaseToken(purchaseToken, orderId);
    }

    public LiveData<Boolean> isPremium(){
        return isPremiumLiveData;
    }

}

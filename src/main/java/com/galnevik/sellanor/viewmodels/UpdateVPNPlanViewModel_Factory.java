/*
 * Supplies UpdateVPNPlanViewModel for Dagger from two Providers, one for BillingNetwork and one
 * for QuotaProvider. create and the constructor only store them. get fetches one instance from
 * each and passes them to newInstance, which can call the package-private constructor because both
 * classes share a package.
 */
package com.galnevik.sellanor.viewmodels;

import com.galnevik.common.billing.BillingNetwork;
import com.galnevik.sellanor.network.QuotaProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UpdateVPNPlanViewModel_Factory implements Factory<UpdateVPNPlanViewModel> {
  private final Provider<BillingNetwork> billingNetwork;

  private final Provider<QuotaProvider> quotaProvider;

  public UpdateVPNPlanViewModel_Factory(Provider<BillingNetwork> billingNetwork,
      Provider<QuotaProvider> quotaProvider) {
    this.billingNetwork = billingNetwork;
    this.quotaProvider = quotaProvider;
  }

  @Override
  public UpdateVPNPlanViewModel get() {
    // Both Providers are queried on every call, so each view model receives whatever instances
    // their scopes give.
    return newInstance(billingNetwork.get(), quotaProvider.get());
  }

  public static UpdateVPNPlanViewModel_Factory create(Provider<BillingNetwork> billingNetwork,
      Provider<QuotaProvider> quotaProvider) {
    return new UpdateVPNPlanViewModel_Factory(billingNetwork, quotaProvider);
  }

  public static UpdateVPNPlanViewModel newInstance(BillingNetwork billingNetwork,
      QuotaProvider quotaProvider) {
    return new UpdateVPNPlanViewModel(billingNetwork, quotaProvider);
  }
}

/*
 * Sets PaywallActivity's billingNetwork and quotaProvider fields from two Dagger providers.
 * injectMembers pulls one value from each provider and assigns it through the matching static
 * setter. Either setter can also be called directly on a single field.
 */
package com.galnevik.sellanor.gui;

import com.galnevik.common.billing.BillingNetwork;
import com.galnevik.sellanor.network.QuotaProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings("rawtypes")
public final class PaywallActivity_MembersInjector implements MembersInjector<PaywallActivity> {
  private final Provider<BillingNetwork> billingNetworkProvider;

  private final Provider<QuotaProvider> quotaProvider;

  public PaywallActivity_MembersInjector(
      Provider<BillingNetwork> billingNetworkProvider, Provider<QuotaProvider> quotaProvider) {
    this.billingNetworkProvider = billingNetworkProvider;
    this.quotaProvider = quotaProvider;
  }

  public static MembersInjector<PaywallActivity> create(
      Provider<BillingNetwork> billingNetworkProvider, Provider<QuotaProvider> quotaProvider) {
    return new PaywallActivity_MembersInjector(billingNetworkProvider, quotaProvider);
  }

  @Override
  public void injectMembers(PaywallActivity instance) {
    // The billing network is set before the quota provider. Each call fetches a value from its
    // provider on every injection.
    injectBillingNetwork(instance, billingNetworkProvider.get());
    injectQuotaProvider(instance, quotaProvider.get());
  }

  public static void injectBillingNetwork(
      PaywallActivity instance, BillingNetwork billingNetwork) {
    instance.billingNetwork = billingNetwork;
  }

  public static void injectQuotaProvider(
      PaywallActivity instance, QuotaProvider quotaProvider) {
    instance.quotaProvider = quotaProvider;
  }
}

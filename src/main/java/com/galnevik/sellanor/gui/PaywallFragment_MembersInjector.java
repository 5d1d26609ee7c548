/*
 * Sets three PaywallFragment fields from Dagger providers: the billing network, the view-model
 * factory and the quota provider. The constructor and create() only store the providers.
 * injectMembers fetches one value from each provider and passes it to a static setter. Each setter
 * writes one package-visible field and can be used alone.
 */
package com.galnevik.sellanor.gui;

import com.galnevik.common.billing.BillingNetwork;
import com.galnevik.sellanor.network.QuotaProvider;
import com.galnevik.sellanor.viewmodels.ViewModelProviderFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings("rawtypes")
public final class PaywallFragment_MembersInjector implements MembersInjector<PaywallFragment> {
  /**
   * Providers are kept rather than values, so each injection asks them again.
   */
  private final Provider<BillingNetwork> billingNetworkProvider;

  private final Provider<ViewModelProviderFactory> viewModelFactoryProvider;

  private final Provider<QuotaProvider> quotaProvider;

  public PaywallFragment_MembersInjector(
      Provider<BillingNetwork> billingNetworkProvider,
      Provider<ViewModelProviderFactory> viewModelFactoryProvider,
      Provider<QuotaProvider> quotaProvider) {
    this.billingNetworkProvider = billingNetworkProvider;
    this.viewModelFactoryProvider = viewModelFactoryProvider;
    this.quotaProvider = quotaProvider;
  }

  public static MembersInjector<PaywallFragment> create(
      Provider<BillingNetwork> billingNetworkProvider,
      Provider<ViewModelProviderFactory> viewModelFactoryProvider,
      Provider<QuotaProvider> quotaProvider) {
    return new PaywallFragment_MembersInjector(
        billingNetworkProvider, viewModelFactoryProvider, quotaProvider);
  }

  @Override
  public void injectMembers(PaywallFragment instance) {
    // Fields are set in the order billing network, view-model factory, quota provider; each get()
    // runs once per injected fragment.
    injectBillingNetwork(instance, billingNetworkProvider.get());
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
    injectQuotaProvider(instance, quotaProvider.get());
  }

  public static void injectBillingNetwork(
      PaywallFragment instance, BillingNetwork billingNetwork) {
    instance.billingNetwork = billingNetwork;
  }

  public static void injectViewModelFactory(
      PaywallFragment instance, ViewModelProviderFactory viewModelFactory) {
    // Only writes the field; nothing here builds a view model.
    instance.viewModelFactory = viewModelFactory;
  }

  public static void injectQuotaProvider(
      PaywallFragment instance, QuotaProvider quotaProvider) {
    instance.quotaProvider = quotaProvider;
  }
}

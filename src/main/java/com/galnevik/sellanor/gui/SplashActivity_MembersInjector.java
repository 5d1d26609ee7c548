/*
 * Fills the two @Inject fields of SplashActivity for Dagger. The constructor keeps one provider
 * per field. injectMembers asks each provider for an instance and writes it straight into the
 * package-visible field.
 */
package com.galnevik.sellanor.gui;

import com.galnevik.common.billing.BillingNetwork;
import com.galnevik.sellanor.viewmodels.ViewModelProviderFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SplashActivity_MembersInjector implements MembersInjector<SplashActivity> {
  private final Provider<BillingNetwork> billingNetworkProvider;

  private final Provider<ViewModelProviderFactory> viewModelFactoryProvider;

  public SplashActivity_MembersInjector(Provider<BillingNetwork> billingNetworkProvider,
      Provider<ViewModelProviderFactory> viewModelFactoryProvider) {
    this.billingNetworkProvider = billingNetworkProvider;
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<SplashActivity> create(
      Provider<BillingNetwork> billingNetworkProvider,
      Provider<ViewModelProviderFactory> viewModelFactoryProvider) {
    return new SplashActivity_MembersInjector(billingNetworkProvider, viewModelFactoryProvider);
  }

  /**
   * Each call takes new values from the providers, so the providers decide whether instances are
   * shared.
   */
  @Override
  public void injectMembers(SplashActivity instance) {
    injectBillingNetwork(instance, billingNetworkProvider.get());
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  /**
   * The static setters let a caller set one field without the other.
   */
  public static void injectBillingNetwork(SplashActivity instance,
      BillingNetwork billingNetwork) {
    instance.billingNetwork = billingNetwork;
  }

  public static void injectViewModelFactory(SplashActivity instance,
      ViewModelProviderFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}

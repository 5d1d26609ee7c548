/*
 * Sets four fields of a MainFragment from providers held since construction: the same three the
 * activity receives, plus a view model factory. Each injectMembers call pulls a value from every
 * provider through get() and hands it to the matching static inject method, which does one field
 * write. Sharing between fragments is decided by each provider, not here. The static methods also
 * let a caller set one field on its own, for instance to place a test double.
 */
package com.galnevik.sellanor.gui;

import com.galnevik.common.billing.BillingNetwork;
import com.galnevik.sellanor.network.QuotaProvider;
import com.galnevik.sellanor.network.URLOptionResolver;
import com.galnevik.sellanor.viewmodels.ViewModelProviderFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainFragment_MembersInjector implements MembersInjector<MainFragment> {
  private final Provider<URLOptionResolver> urlOptionResolverProvider;

  private final Provider<BillingNetwork> billingNetworkProvider;

  private final Provider<QuotaProvider> quotaProvider;

  private final Provider<ViewModelProviderFactory> viewModelFactoryProvider;

  public MainFragment_MembersInjector(
      Provider<URLOptionResolver> urlOptionResolverProvider,
      Provider<BillingNetwork> billingNetworkProvider,
      Provider<QuotaProvider> quotaProvider,
      Provider<ViewModelProviderFactory> viewModelFactoryProvider) {
    this.urlOptionResolverProvider = urlOptionResolverProvider;
    this.billingNetworkProvider = billingNetworkProvider;
    this.quotaProvider = quotaProvider;
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<MainFragment> create(
      Provider<URLOptionResolver> urlOptionResolverProvider,
      Provider<BillingNetwork> billingNetworkProvider,
      Provider<QuotaProvider> quotaProvider,
      Provider<ViewModelProviderFactory> viewModelFactoryProvider) {
    return new MainFragment_MembersInjector(urlOptionResolverProvider, billingNetworkProvider, quotaProvider, viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(MainFragment instance) {
    // Order is fixed (resolver, billing, quota, view model factory); a failing get() leaves the
    // earlier fields set and the rest unset.
    injectUrlOptionResolver(instance, urlOptionResolverProvider.get());
    injectBillingNetwork(instance, billingNetworkProvider.get());
    injectQuotaProvider(instance, quotaProvider.get());
    // The view model factory arrives last, so it is null until the other three providers have
    // returned.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectUrlOptionResolver(MainFragment instance,
      URLOptionResolver urlOptionResolver) {
    instance.urlOptionResolver = urlOptionResolver;
  }

  public static void injectBillingNetwork(MainFragment instance, BillingNetwork billingNetwork) {
    instance.billingNetwork = billingNetwork;
  }

  public static void injectQuotaProvider(MainFragment instance, QuotaProvider quotaProvider) {
    instance.quotaProvider = quotaProvider;
  }

  public static void injectViewModelFactory(MainFragment instance,
      ViewModelProviderFactory viewModelFactory) {
    // Plain field write, which needs MainFragment's field to be visible within this package.
    instance.viewModelFactory = viewModelFactory;
  }
}

/*
 * Sets three fields of a MainActivity from providers held since construction. Each injectMembers
 * call asks every provider anew through get(), so whether an activity gets a shared or a fresh
 * object depends only on that provider. Fields are filled in a fixed order: URL option resolver,
 * billing network, then quota provider. The static inject methods set a single field directly,
 * without building an injector.
 */
package com.galnevik.sellanor.gui;

import com.galnevik.common.billing.BillingNetwork;
import com.galnevik.sellanor.network.QuotaProvider;
import com.galnevik.sellanor.network.URLOptionResolver;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<URLOptionResolver> urlOptionResolverProvider;

  private final Provider<BillingNetwork> billingNetworkProvider;

  private final Provider<QuotaProvider> quotaProvider;

  public MainActivity_MembersInjector(
      Provider<URLOptionResolver> urlOptionResolverProvider,
      Provider<BillingNetwork> billingNetworkProvider,
      Provider<QuotaProvider> quotaProvider) {
    this.urlOptionResolverProvider = urlOptionResolverProvider;
    this.billingNetworkProvider = billingNetworkProvider;
    this.quotaProvider = quotaProvider;
  }

  public static MembersInjector<MainActivity> create(
      Provider<URLOptionResolver> urlOptionResolverProvider,
      Provider<BillingNetwork> billingNetworkProvider,
      Provider<QuotaProvider> quotaProvider) {
    return new MainActivity_MembersInjector(urlOptionResolverProvider, billingNetworkProvider, quotaProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // If one get() throws, the fields assigned before it stay set and the later ones stay
    // untouched, because nothing here rolls back.
    injectUrlOptionResolver(instance, urlOptionResolverProvider.get());
    injectBillingNetwork(instance, billingNetworkProvider.get());
    injectQuotaProvider(instance, quotaProvider.get());
  }

  public static void injectUrlOptionResolver(MainActivity instance,
      URLOptionResolver urlOptionResolver) {
    // A plain field write, so MainActivity must keep this field non-private for this class in the
    // same package to reach it.
    instance.urlOptionResolver = urlOptionResolver;
  }

  public static void injectBillingNetwork(MainActivity instance, BillingNetwork billingNetwork) {
    instance.billingNetwork = billingNetwork;
  }

  public static void injectQuotaProvider(MainActivity instance, QuotaProvider quotaProvider) {
    instance.quotaProvider = quotaProvider;
  }
}

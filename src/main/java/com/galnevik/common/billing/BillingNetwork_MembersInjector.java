/*
 * Dagger members injector for BillingNetwork: injectMembers takes a URLOptionResolver from the
 * provider on each call and writes it into the instance's urlOptionResolver field, so that field
 * must stay visible to this package.
 */
package com.galnevik.common.billing;

import com.galnevik.sellanor.network.URLOptionResolver;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BillingNetwork_MembersInjector implements MembersInjector<BillingNetwork> {
  private final Provider<URLOptionResolver> urlOptionResolverProvider;

  public BillingNetwork_MembersInjector(Provider<URLOptionResolver> urlOptionResolverProvider) {
    this.urlOptionResolverProvider = urlOptionResolverProvider;
  }

  public static MembersInjector<BillingNetwork> create(
      Provider<URLOptionResolver> urlOptionResolverProvider) {
    return new BillingNetwork_MembersInjector(urlOptionResolverProvider);
  }

  @Override
  public void injectMembers(BillingNetwork instance) {
    // Provider.get runs once per injection, so the provider's scoping decides whether instances
    // share a resolver.
    injectUrlOptionResolver(instance, urlOptionResolverProvider.get());
  }

  public static void injectUrlOptionResolver(BillingNetwork instance,
      URLOptionResolver urlOptionResolver) {
    instance.urlOptionResolver = urlOptionResolver;
  }
}

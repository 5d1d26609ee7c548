/*
 * Fills the fragment's urlOptionResolver field from a Provider. create wraps the provider, and
 * injectMembers fetches a value from it on each call and assigns it through the static helper. The
 * helper writes the package-private field directly, which works because both classes share a
 * package.
 */
package com.galnevik.sellanor.gui;

import com.galnevik.sellanor.network.URLOptionResolver;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class UpgradeOptionsFragment_MembersInjector
    implements MembersInjector<UpgradeOptionsFragment> {
  private final Provider<URLOptionResolver> urlOptionResolverProvider;

  public UpgradeOptionsFragment_MembersInjector(
      Provider<URLOptionResolver> urlOptionResolverProvider) {
    this.urlOptionResolverProvider = urlOptionResolverProvider;
  }

  public static MembersInjector<UpgradeOptionsFragment> create(
      Provider<URLOptionResolver> urlOptionResolverProvider) {
    return new UpgradeOptionsFragment_MembersInjector(urlOptionResolverProvider);
  }

  @Override
  public void injectMembers(UpgradeOptionsFragment instance) {
    injectUrlOptionResolver(instance, urlOptionResolverProvider.get());
  }

  public static void injectUrlOptionResolver(
      UpgradeOptionsFragment instance, URLOptionResolver urlOptionResolver) {
    instance.urlOptionResolver = urlOptionResolver;
  }
}

/*
 * Sets NewDeviceFragment's urlOptionResolver field from a Dagger provider. injectMembers asks the
 * provider for a value on each call and passes it to the static setter, which can also be called
 * on its own.
 */
package com.galnevik.sellanor.gui;

import com.galnevik.sellanor.network.URLOptionResolver;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings("rawtypes")
public final class NewDeviceFragment_MembersInjector implements MembersInjector<NewDeviceFragment> {
  private final Provider<URLOptionResolver> urlOptionResolverProvider;

  public NewDeviceFragment_MembersInjector(Provider<URLOptionResolver> urlOptionResolverProvider) {
    this.urlOptionResolverProvider = urlOptionResolverProvider;
  }

  public static MembersInjector<NewDeviceFragment> create(
      Provider<URLOptionResolver> urlOptionResolverProvider) {
    return new NewDeviceFragment_MembersInjector(urlOptionResolverProvider);
  }

  @Override
  public void injectMembers(NewDeviceFragment instance) {
    // A new get() happens per injected instance, so each fragment receives whatever the provider's
    // scope hands out.
    injectUrlOptionResolver(instance, urlOptionResolverProvider.get());
  }

  public static void injectUrlOptionResolver(
      NewDeviceFragment instance, URLOptionResolver urlOptionResolver) {
    instance.urlOptionResolver = urlOptionResolver;
  }
}

/*
 * Sets QuotaTask's urlOptionResolver field from a Provider when a Dagger component injects a
 * QuotaTask, as its constructor requests.
 */
package com.galnevik.sellanor;

import com.galnevik.sellanor.network.URLOptionResolver;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class QuotaTask_MembersInjector implements MembersInjector<QuotaTask> {
  private final Provider<URLOptionResolver> urlOptionResolverProvider;

  public QuotaTask_MembersInjector(Provider<URLOptionResolver> urlOptionResolverProvider) {
    this.urlOptionResolverProvider = urlOptionResolverProvider;
  }

  public static MembersInjector<QuotaTask> create(
      Provider<URLOptionResolver> urlOptionResolverProvider) {
    return new QuotaTask_MembersInjector(urlOptionResolverProvider);
  }

  @Override
  public void injectMembers(QuotaTask instance) {
    // Asks the provider for a value on each injection; whether that value is a shared instance
    // depends on the binding's scope.
    injectUrlOptionResolver(instance, urlOptionResolverProvider.get());
  }

  public static void injectUrlOptionResolver(QuotaTask instance,
      URLOptionResolver urlOptionResolver) {
    // Writes the field directly, so urlOptionResolver must stay non-private in QuotaTask.
    instance.urlOptionResolver = urlOptionResolver;
  }
}

/*
 * Builds QuotaProvider from injected Providers of its three dependencies: get asks each Provider
 * for a value and calls the constructor, so every get call yields a new QuotaProvider. create
 * wraps the constructor, and newInstance builds a QuotaProvider directly from dependencies already
 * in hand.
 */
package com.galnevik.sellanor.network;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class QuotaProvider_Factory implements Factory<QuotaProvider> {
  private final Provider<URLOptionResolver> urlOptionResolverProvider;

  private final Provider<QuotaAPIService> quotaAPIServiceProvider;

  private final Provider<HostSelectionInterceptor> hostSelectionInterceptorProvider;

  public QuotaProvider_Factory(
      Provider<URLOptionResolver> urlOptionResolverProvider,
      Provider<QuotaAPIService> quotaAPIServiceProvider,
      Provider<HostSelectionInterceptor> hostSelectionInterceptorProvider) {
    this.urlOptionResolverProvider = urlOptionResolverProvider;
    this.quotaAPIServiceProvider = quotaAPIServiceProvider;
    this.hostSelectionInterceptorProvider = hostSelectionInterceptorProvider;
  }

  @Override
  public QuotaProvider get() {
    // Providers are resolved in constructor order: URL resolver, API service, host interceptor.
    return newInstance(urlOptionResolverProvider.get(), quotaAPIServiceProvider.get(), hostSelectionInterceptorProvider.get());
  }

  public static QuotaProvider_Factory create(
      Provider<URLOptionResolver> urlOptionResolverProvider,
      Provider<QuotaAPIService> quotaAPIServiceProvider,
      Provider<HostSelectionInterceptor> hostSelectionInterceptorProvider) {
    return new QuotaProvider_Factory(urlOptionResolverProvider, quotaAPIServiceProvider, hostSelectionInterceptorProvider);
  }

  /**
   * Static so callers that already hold the dependencies can skip the Provider layer.
   */
  public static QuotaProvider newInstance(URLOptionResolver urlOptionResolver,
      QuotaAPIService quotaAPIService, HostSelectionInterceptor hostSelectionInterceptor) {
    return new QuotaProvider(urlOptionResolver, quotaAPIService, hostSelectionInterceptor);
  }
}

/*
 * Supplies QuotaProvider to Dagger by resolving three inputs from their providers: a URL resolver,
 * the quota API service and the host-selection interceptor. It then passes them to
 * NetworkModule.provideQuotaProvider. The static provide method is the path that both get() and
 * outside callers use, and it enforces a non-null result.
 */
package com.galnevik.sellanor.di;

import com.galnevik.sellanor.network.HostSelectionInterceptor;
import com.galnevik.sellanor.network.QuotaAPIService;
import com.galnevik.sellanor.network.QuotaProvider;
import com.galnevik.sellanor.network.URLOptionResolver;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class NetworkModule_ProvideQuotaProviderFactory implements Factory<QuotaProvider> {
  private final NetworkModule module;

  private final Provider<URLOptionResolver> urlOptionResolverProvider;

  private final Provider<QuotaAPIService> quotaAPIServiceProvider;

  /**
   * With the module's singleton bindings, this yields the same interceptor instance already added
   * to the OkHttpClient behind the quota API service.
   */
  private final Provider<HostSelectionInterceptor> hostSelectionInterceptorProvider;

  public NetworkModule_ProvideQuotaProviderFactory(NetworkModule module,
      Provider<URLOptionResolver> urlOptionResolverProvider,
      Provider<QuotaAPIService> quotaAPIServiceProvider,
      Provider<HostSelectionInterceptor> hostSelectionInterceptorProvider) {
    this.module = module;
    this.urlOptionResolverProvider = urlOptionResolverProvider;
    this.quotaAPIServiceProvider = quotaAPIServiceProvider;
    this.hostSelectionInterceptorProvider = hostSelectionInterceptorProvider;
  }

  @Override
  public QuotaProvider get() {
    // Arguments are fetched in parameter order. Fetching the API service resolves Retrofit and
    // OkHttpClient before the interceptor is requested here.
    return provideQuotaProvider(module, urlOptionResolverProvider.get(), quotaAPIServiceProvider.get(), hostSelectionInterceptorProvider.get());
  }

  public static NetworkModule_ProvideQuotaProviderFactory create(NetworkModule module,
      Provider<URLOptionResolver> urlOptionResolverProvider,
      Provider<QuotaAPIService> quotaAPIServiceProvider,
      Provider<HostSelectionInterceptor> hostSelectionInterceptorProvider) {
    return new NetworkModule_ProvideQuotaProviderFactory(module, urlOptionResolverProvider, quotaAPIServiceProvider, hostSelectionInterceptorProvider);
  }

  public static QuotaProvider provideQuotaProvider(NetworkModule instance,
      URLOptionResolver urlOptionResolver, QuotaAPIService quotaAPIService,
      HostSelectionInterceptor interceptor) {
    // Throws NullPointerException if the module method returns null.
    return Preconditions.checkNotNullFromProvides(instance.provideQuotaProvider(urlOptionResolver, quotaAPIService, interceptor));
  }
}

/*
 * Supplies the QuotaAPIService to Dagger by asking the held Retrofit provider for a client and
 * letting NetworkModule create the service proxy from it.
 */
package com.galnevik.sellanor.di;

import com.galnevik.sellanor.network.QuotaAPIService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideQuotaAPIServiceFactory implements Factory<QuotaAPIService> {
  private final NetworkModule module;

  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideQuotaAPIServiceFactory(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public QuotaAPIService get() {
    // The Retrofit provider is queried first, so the whole HTTP chain beneath it is resolved
    // before the service is made.
    return provideQuotaAPIService(module, retrofitProvider.get());
  }

  public static NetworkModule_ProvideQuotaAPIServiceFactory create(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideQuotaAPIServiceFactory(module, retrofitProvider);
  }

  public static QuotaAPIService provideQuotaAPIService(NetworkModule instance, Retrofit retrofit) {
    // Null from the module method raises NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.provideQuotaAPIService(retrofit));
  }
}

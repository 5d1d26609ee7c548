/*
 * Supplies the Retrofit client to Dagger. get() pulls a Gson converter factory, an OkHttpClient
 * and a URL resolver from its three providers and passes them to
 * NetworkModule.provideRetrofitClient. That method sets the client, the base URL from the resolver
 * and the converter. This factory sits between the HTTP client factory, which it consumes, and the
 * quota API service factory, which consumes it.
 */
package com.galnevik.sellanor.di;

import com.galnevik.sellanor.network.URLOptionResolver;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class NetworkModule_ProvideRetrofitClientFactory implements Factory<Retrofit> {
  private final NetworkModule module;

  private final Provider<GsonConverterFactory> gsonConverterFactoryProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<URLOptionResolver> urlOptionResolverProvider;

  public NetworkModule_ProvideRetrofitClientFactory(NetworkModule module,
      Provider<GsonConverterFactory> gsonConverterFactoryProvider,
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<URLOptionResolver> urlOptionResolverProvider) {
    this.module = module;
    this.gsonConverterFactoryProvider = gsonConverterFactoryProvider;
    this.okHttpClientProvider = okHttpClientProvider;
    this.urlOptionResolverProvider = urlOptionResolverProvider;
  }

  @Override
  public Retrofit get() {
    // Every call queries all three providers and builds a fresh Retrofit, using whatever base URL
    // the resolver returns at that moment.
    return provideRetrofitClient(module, gsonConverterFactoryProvider.get(), okHttpClientProvider.get(), urlOptionResolverProvider.get());
  }

  public static NetworkModule_ProvideRetrofitClientFactory create(NetworkModule module,
      Provider<GsonConverterFactory> gsonConverterFactoryProvider,
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<URLOptionResolver> urlOptionResolverProvider) {
    return new NetworkModule_ProvideRetrofitClientFactory(module, gsonConverterFactoryProvider, okHttpClientProvider, urlOptionResolverProvider);
  }

  public static Retrofit provideRetrofitClient(NetworkModule instance,
      GsonConverterFactory gsonConverterFactory, OkHttpClient okHttpClient,
      URLOptionResolver urlOptionResolver) {
    // Null from the module method becomes a NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.provideRetrofitClient(gsonConverterFactory, okHttpClient, urlOptionResolver));
  }
}

/*
 * Supplies OkHttpClient instances to Dagger. get() pulls a Context and a HostSelectionInterceptor
 * from their providers and hands both to NetworkModule.provideOkHttpClient. It does this through
 * the static method, which other code can also call with ready instances.
 */
package com.galnevik.sellanor.di;

import android.content.Context;

import com.galnevik.sellanor.network.HostSelectionInterceptor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final NetworkModule module;

  private final Provider<Context> contextProvider;

  private final Provider<HostSelectionInterceptor> hostSelectionInterceptorProvider;

  public NetworkModule_ProvideOkHttpClientFactory(NetworkModule module,
      Provider<Context> contextProvider,
      Provider<HostSelectionInterceptor> hostSelectionInterceptorProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.hostSelectionInterceptorProvider = hostSelectionInterceptorProvider;
  }

  @Override
  public OkHttpClient get() {
    // Both providers are queried on every call, so each call builds a new client unless the caller
    // caches the result.
    return provideOkHttpClient(module, contextProvider.get(), hostSelectionInterceptorProvider.get());
  }

  public static NetworkModule_ProvideOkHttpClientFactory create(NetworkModule module,
      Provider<Context> contextProvider,
      Provider<HostSelectionInterceptor> hostSelectionInterceptorProvider) {
    return new NetworkModule_ProvideOkHttpClientFactory(module, contextProvider, hostSelectionInterceptorProvider);
  }

  public static OkHttpClient provideOkHttpClient(NetworkModule instance, Context context,
      HostSelectionInterceptor hostSelectionInterceptor) {
    // A null return from the module method becomes a NullPointerException here instead of reaching
    // the injection site.
    return Preconditions.checkNotNullFromProvides(instance.provideOkHttpClient(context, hostSelectionInterceptor));
  }
}

/*
 * Supplies URLOptionResolver to Dagger by passing a Context from the held provider to
 * NetworkModule.provideURLOptionResolver.
 */
package com.galnevik.sellanor.di;

import android.content.Context;

import com.galnevik.sellanor.network.URLOptionResolver;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class NetworkModule_ProvideURLOptionResolverFactory implements Factory<URLOptionResolver> {
  private final NetworkModule module;

  /**
   * The Context is fetched only when get() runs, not when the factory is constructed.
   */
  private final Provider<Context> contextProvider;

  public NetworkModule_ProvideURLOptionResolverFactory(NetworkModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public URLOptionResolver get() {
    // Each call constructs a new resolver, because this class keeps no instance.
    return provideURLOptionResolver(module, contextProvider.get());
  }

  public static NetworkModule_ProvideURLOptionResolverFactory create(NetworkModule module,
      Provider<Context> contextProvider) {
    return new NetworkModule_ProvideURLOptionResolverFactory(module, contextProvider);
  }

  public static URLOptionResolver provideURLOptionResolver(NetworkModule instance, Context context) {
    // Throws NullPointerException if the module method returns null.
    return Preconditions.checkNotNullFromProvides(instance.provideURLOptionResolver(context));
  }
}

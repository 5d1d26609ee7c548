package com.galnevik.sellanor.di;

import com.galnevik.sellanor.network.HostSelectionInterceptor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * The module is the only dependency. Each get() returns a new interceptor; the component wraps
 * this factory so that the client and QuotaProvider share one.
 */
public final class NetworkModule_ProvideHostSelectionInterceptorFactory implements Factory<HostSelectionInterceptor> {
  private final NetworkModule module;

  public NetworkModule_ProvideHostSelectionInterceptorFactory(NetworkModule module) {
    this.module = module;
  }

  @Override
  public HostSelectionInterceptor get() {
    return provideHostSelectionInterceptor(module);
  }

  public static NetworkModule_ProvideHostSelectionInterceptorFactory create(NetworkModule module) {
    return new NetworkModule_ProvideHostSelectionInterceptorFactory(module);
  }

  /**
   * A null result throws NullPointerException.
   */
  public static HostSelectionInterceptor provideHostSelectionInterceptor(NetworkModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideHostSelectionInterceptor());
  }
}

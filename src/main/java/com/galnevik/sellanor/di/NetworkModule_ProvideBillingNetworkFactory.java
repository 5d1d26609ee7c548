/*
 * Supplies BillingNetwork instances to Dagger by calling NetworkModule.provideBillingNetwork with
 * a Context taken from the held provider.
 */
package com.galnevik.sellanor.di;

import android.content.Context;

import com.galnevik.common.billing.BillingNetwork;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class NetworkModule_ProvideBillingNetworkFactory implements Factory<BillingNetwork> {
  private final NetworkModule module;

  private final Provider<Context> contextProvider;

  public NetworkModule_ProvideBillingNetworkFactory(NetworkModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public BillingNetwork get() {
    // Each call fetches the Context and runs the module method again, because this class keeps no
    // instance of its own.
    return provideBillingNetwork(module, contextProvider.get());
  }

  public static NetworkModule_ProvideBillingNetworkFactory create(NetworkModule module,
      Provider<Context> contextProvider) {
    return new NetworkModule_ProvideBillingNetworkFactory(module, contextProvider);
  }

  public static BillingNetwork provideBillingNetwork(NetworkModule instance, Context context) {
    // Throws NullPointerException if the module method returns null.
    return Preconditions.checkNotNullFromProvides(instance.provideBillingNetwork(context));
  }
}

/*
 * Builds NetworkServicesViewModel instances for injection. get() draws a context and quota
 * provider from its providers and calls the constructor, so every call yields a new view model and
 * reruns its saved-token check, which may restart the quota provider. create wraps providers in a
 * factory; newInstance builds one view model from given values.
 */
package com.galnevik.sellanor.gui;

import android.content.Context;

import com.galnevik.sellanor.network.QuotaProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NetworkServicesViewModel_Factory implements Factory<NetworkServicesViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<QuotaProvider> quotaProvider;

  public NetworkServicesViewModel_Factory(Provider<Context> contextProvider,
      Provider<QuotaProvider> quotaProvider) {
    this.contextProvider = contextProvider;
    this.quotaProvider = quotaProvider;
  }

  @Override
  public NetworkServicesViewModel get() {
    return newInstance(contextProvider.get(), quotaProvider.get());
  }

  public static NetworkServicesViewModel_Factory create(Provider<Context> contextProvider,
      Provider<QuotaProvider> quotaProvider) {
    return new NetworkServicesViewModel_Factory(contextProvider, quotaProvider);
  }

  public static NetworkServicesViewModel newInstance(Context context, QuotaProvider quotaProvider) {
    return new NetworkServicesViewModel(context, quotaProvider);
  }
}

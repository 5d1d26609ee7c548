/*
 * Builds QuotaStatusViewModel instances for Dagger. create wraps a Provider of QuotaProvider, and
 * each get asks that Provider for a QuotaProvider and passes it to newInstance, which calls the
 * constructor directly.
 */
package com.galnevik.sellanor.viewmodels;

import com.galnevik.sellanor.network.QuotaProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class QuotaStatusViewModel_Factory implements Factory<QuotaStatusViewModel> {
  private final Provider<QuotaProvider> quotaProvider;

  public QuotaStatusViewModel_Factory(Provider<QuotaProvider> quotaProvider) {
    this.quotaProvider = quotaProvider;
  }

  @Override
  public QuotaStatusViewModel get() {
    // The Provider is consulted on every call, so whether view models share one QuotaProvider
    // depends on that Provider's scope.
    return newInstance(quotaProvider.get());
  }

  public static QuotaStatusViewModel_Factory create(Provider<QuotaProvider> quotaProvider) {
    return new QuotaStatusViewModel_Factory(quotaProvider);
  }

  public static QuotaStatusViewModel newInstance(QuotaProvider quotaProvider) {
    return new QuotaStatusViewModel(quotaProvider);
  }
}

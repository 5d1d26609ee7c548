/*
 * Builds AuthTask instances for dependency injection. The constructor and create only store the
 * seven providers; nothing is read until get(). Each get() then pulls one value from each
 * provider, calls the AuthTask constructor through newInstance, and sets urlOptionResolver through
 * AuthTask_MembersInjector.
 */
package com.galnevik.sellanor;

import android.content.Context;

import com.galnevik.sellanor.network.URLOptionResolver;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AuthTask_Factory implements Factory<AuthTask> {
  private final Provider<Context> contextProvider;

  private final Provider<String> tokenProvider;

  private final Provider<String> baseUrlProvider;

  private final Provider<String> referrerProvider;

  private final Provider<Integer> hashProvider;

  private final Provider<ServDataExchanger.OnAuthListener> listenerProvider;

  private final Provider<URLOptionResolver> urlOptionResolverProvider;

  public AuthTask_Factory(Provider<Context> contextProvider, Provider<String> tokenProvider,
      Provider<String> baseUrlProvider, Provider<String> referrerProvider,
      Provider<Integer> hashProvider, Provider<ServDataExchanger.OnAuthListener> listenerProvider,
      Provider<URLOptionResolver> urlOptionResolverProvider) {
    this.contextProvider = contextProvider;
    this.tokenProvider = tokenProvider;
    this.baseUrlProvider = baseUrlProvider;
    this.referrerProvider = referrerProvider;
    this.hashProvider = hashProvider;
    this.listenerProvider = listenerProvider;
    this.urlOptionResolverProvider = urlOptionResolverProvider;
  }

  @Override
  public AuthTask get() {
    // The AuthTask constructor already injects urlOptionResolver from the application component,
    // so this second assignment replaces that value with the provider's. hashProvider's Integer is
    // unboxed here, so a null value throws NullPointerException.
    AuthTask instance = newInstance(contextProvider.get(), tokenProvider.get(), baseUrlProvider.get(), referrerProvider.get(), hashProvider.get(), listenerProvider.get());
    AuthTask_MembersInjector.injectUrlOptionResolver(instance, urlOptionResolverProvider.get());
    return instance;
  }

  public static AuthTask_Factory create(Provider<Context> contextProvider,
      Provider<String> tokenProvider, Provider<String> baseUrlProvider,
      Provider<String> referrerProvider, Provider<Integer> hashProvider,
      Provider<ServDataExchanger.OnAuthListener> listenerProvider,
      Provider<URLOptionResolver> urlOptionResolverProvider) {
    return new AuthTask_Factory(contextProvider, tokenProvider, baseUrlProvider, referrerProvider, hashProvider, listenerProvider, urlOptionResolverProvider);
  }

  /**
   * Builds the task without the later field assignment, leaving only the resolver the constructor
   * injected itself.
   */
  public static AuthTask newInstance(Context context, String token, String url, String ref,
      int lastHash, ServDataExchanger.OnAuthListener onAuthListener) {
    return new AuthTask(context, token, url, ref, lastHash, onAuthListener);
  }
}

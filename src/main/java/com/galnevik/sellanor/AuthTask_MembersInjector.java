/*
 * Assigns the URLOptionResolver field of an AuthTask. injectMembers reads the provider once per
 * call. AuthTask_Factory also calls the static injectUrlOptionResolver directly after constructing
 * each task.
 */
package com.galnevik.sellanor;

import com.galnevik.sellanor.network.URLOptionResolver;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AuthTask_MembersInjector implements MembersInjector<AuthTask> {
    private final Provider<URLOptionResolver> urlOptionResolverProvider;

    public AuthTask_MembersInjector(Provider<URLOptionResolver> urlOptionResolverProvider) {
        this.urlOptionResolverProvider = urlOptionResolverProvider;
    }

    public static MembersInjector<AuthTask> create(Provider<URLOptionResolver> urlOptionResolverProvider) {
        return new AuthTask_MembersInjector(urlOptionResolverProvider);
    }

    @Override
    public void injectMembers(AuthTask instance) {
        injectUrlOptionResolver(instance, urlOptionResolverProvider.get());
    }

    public static void injectUrlOptionResolver(AuthTask instance, URLOptionResolver urlOptionResolver) {
        // The field is package-private, so this class has to stay in AuthTask's package.
        instance.urlOptionResolver = urlOptionResolver;
    }
}

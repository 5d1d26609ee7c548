/*
 * Fills the viewModelFactory field of a CountryListFragment from a Provider of
 * ViewModelProviderFactory. Each injectMembers call asks the provider for a value and passes it to
 * the static injectViewModelFactory. That method writes the field directly, so the field must stay
 * visible to this package.
 */
package com.galnevik.sellanor.gui;

import com.galnevik.sellanor.viewmodels.ViewModelProviderFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CountryListFragment_MembersInjector implements MembersInjector<CountryListFragment> {
    private final Provider<ViewModelProviderFactory> viewModelFactoryProvider;

    public CountryListFragment_MembersInjector(Provider<ViewModelProviderFactory> provider) {
        this.viewModelFactoryProvider = provider;
    }

    public static MembersInjector<CountryListFragment> create(Provider<ViewModelProviderFactory> provider) {
        return new CountryListFragment_MembersInjector(provider);
    }

    @Override
    public void injectMembers(CountryListFragment countryListFragment) {
        injectViewModelFactory(countryListFragment, this.viewModelFactoryProvider.get());
    }

    public static void injectViewModelFactory(CountryListFragment countryListFragment, ViewModelProviderFactory viewModelProviderFactory) {
        countryListFragment.viewModelFactory = viewModelProviderFactory;
    }
}

/*
 * Checks that ViewModelProviderFactory builds a ViewModel class through the Provider mapped to it,
 * and throws IllegalArgumentException for a class with no entry. The single map entry's provider
 * returns the same instance every time, so assertSame proves that this provider was used.
 */
package com.galnevik.sellanor.viewmodels;

import static org.junit.Assert.assertSame;

import androidx.lifecycle.ViewModel;

import org.junit.Test;

import java.util.Collections;
import java.util.Map;

import javax.inject.Provider;

public class ViewModelProviderFactoryTest {

    public static class KnownViewModel extends ViewModel {
    }

    public static class UnknownViewModel extends ViewModel {
    }

    private final KnownViewModel known = new KnownViewModel();

    private final ViewModelProviderFactory factory = new ViewModelProviderFactory(
            Collections.<Class<? extends ViewModel>, Provider<ViewModel>>singletonMap(KnownViewModel.class, () -> known));

    @Test
    public void createsAViewModelFromItsProvider() {
        assertSame(known, factory.create(KnownViewModel.class));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAViewModelNotInTheMap() {
        factory.create(UnknownViewModel.class);
    }
}

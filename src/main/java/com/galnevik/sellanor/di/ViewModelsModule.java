package com.galnevik.sellanor.di;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.galnevik.sellanor.gui.NetworkServicesViewModel;
import com.galnevik.sellanor.viewmodels.QuotaStatusViewModel;
import com.galnevik.sellanor.viewmodels.UpdateVPNPlanViewModel;
import com.galnevik.sellanor.viewmodels.ViewModelProviderFactory;

import dagger.Binds;
import dagger.Module;
import dagger.multibindings.IntoMap;

/**
 * Module responsible for multibinding all ViewModels by class type.
 *
 * All the methods in the module must be {@code abstract} and annotated with {@link Binds}
 */
@Module
public abstract class ViewModelsModule {

  /**
   * Each ViewModel goes into a map keyed by its class. Dagger rejects two entries with the same
   * key, so each ViewModel class may be bound only once.
   */
  @Binds
  @IntoMap
  @ViewModelKey(NetworkServicesViewModel.class)
  public abstract ViewModel bindNetworkServicesViewModel(NetworkServicesViewModel viewModel);

  @Binds
  @IntoMap
  @ViewModelKey(QuotaStatusViewModel.class)
  public abstract ViewModel bindQuotaStatusViewModel(QuotaStatusViewModel viewModel);

  @Binds
  @IntoMap
  @ViewModelKey(UpdateVPNPlanViewModel.class)
  public abstract ViewModel bindUpdateVPNPlanViewModel(UpdateVPNPlanViewModel viewModel);

  /**
   * Requests for ViewModelProvider.Factory are served by ViewModelProviderFactory.
   */
  @Binds
  public abstract ViewModelProvider.Factory bindViewModelFactory(ViewModelProviderFactory factory);
}

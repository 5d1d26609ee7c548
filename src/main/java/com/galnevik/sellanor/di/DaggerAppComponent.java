/*
 * Implements AppComponent by wiring NetworkModule factories into providers and handing their
 * results to activities, fragments, tasks and the billing client through their member injectors.
 * The builder collects the Context, then the constructor runs initialize once. Each network and
 * billing provider is wrapped in DoubleCheck, so its object is built at most once per component
 * and shared by every inject call. View models come from unscoped factories gathered into a
 * class-keyed map, and each injection that needs one gets a new ViewModelProviderFactory built
 * over that map.
 */
package com.galnevik.sellanor.di;

import android.content.Context;

import androidx.lifecycle.ViewModel;

import com.galnevik.common.billing.BillingNetwork;
import com.galnevik.common.billing.BillingNetwork_MembersInjector;
import com.galnevik.sellanor.AuthTask;
import com.galnevik.sellanor.AuthTask_MembersInjector;
import com.galnevik.sellanor.QuotaTask;
import com.galnevik.sellanor.QuotaTask_MembersInjector;
import com.galnevik.sellanor.gui.CountryListFragment;
import com.galnevik.sellanor.gui.CountryListFragment_MembersInjector;
import com.galnevik.sellanor.gui.MainActivity;
import com.galnevik.sellanor.gui.MainActivity_MembersInjector;
import com.galnevik.sellanor.gui.MainFragment;
import com.galnevik.sellanor.gui.MainFragment_MembersInjector;
import com.galnevik.sellanor.gui.NetworkServicesViewModel;
import com.galnevik.sellanor.gui.NetworkServicesViewModel_Factory;
import com.galnevik.sellanor.gui.NewDeviceFragment;
import com.galnevik.sellanor.gui.NewDeviceFragment_MembersInjector;
import com.galnevik.sellanor.gui.PaywallActivity;
import com.galnevik.sellanor.gui.PaywallActivity_MembersInjector;
import com.galnevik.sellanor.gui.PaywallFragment;
import com.galnevik.sellanor.gui.PaywallFragment_MembersInjector;
import com.galnevik.sellanor.gui.SplashActivity;
import com.galnevik.sellanor.gui.SplashActivity_MembersInjector;
import com.galnevik.sellanor.gui.UpgradeOptionsFragment;
import com.galnevik.sellanor.gui.UpgradeOptionsFragment_MembersInjector;
import com.galnevik.sellanor.network.HostSelectionInterceptor;
import com.galnevik.sellanor.network.QuotaAPIService;
import com.galnevik.sellanor.network.QuotaProvider;
import com.galnevik.sellanor.network.URLOptionResolver;
import com.galnevik.sellanor.viewmodels.QuotaStatusViewModel;
import com.galnevik.sellanor.viewmodels.QuotaStatusViewModel_Factory;
import com.galnevik.sellanor.viewmodels.UpdateVPNPlanViewModel;
import com.galnevik.sellanor.viewmodels.UpdateVPNPlanViewModel_Factory;
import com.galnevik.sellanor.viewmodels.ViewModelProviderFactory;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.MapBuilder;
import dagger.internal.Preconditions;

import java.util.Map;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class DaggerAppComponent implements AppComponent {
  private final DaggerAppComponent appComponent = this;

  // Returns the exact Context passed to the builder on each get. URL resolution, billing, the HTTP
  // client and the network services view model all draw their Context from here.
  private Provider<Context> setContextProvider;

  // This field and the network and billing provider fields below are assigned in initialize
  // wrapped in DoubleCheck. The first get builds the object, and every later get returns that same
  // instance.
  private Provider<URLOptionResolver> provideURLOptionResolverProvider;

  private Provider<BillingNetwork> provideBillingNetworkProvider;

  // Building the Retrofit client first forces the Gson converter, the OkHttp client and the URL
  // resolver to be built.
  private Provider<Retrofit> provideRetrofitClientProvider;

  private Provider<GsonConverterFactory> providesGsonConverterFactoryProvider;

  private Provider<HostSelectionInterceptor> provideHostSelectionInterceptorProvider;

  // The client is built from the Context and the shared host selection interceptor.
  private Provider<OkHttpClient> provideOkHttpClientProvider;

  private Provider<QuotaAPIService> provideQuotaAPIServiceProvider;

  // The quota provider receives the same interceptor object the OkHttp client was built with,
  // because both draw it from one DoubleCheck provider.
  private Provider<QuotaProvider> provideQuotaProvider;

  // The three view model providers are not wrapped in DoubleCheck, so each get asks the factory
  // for a new view model, though the dependencies passed into it are the shared instances.
  private Provider<UpdateVPNPlanViewModel> updateVPNPlanViewModelProvider;

  private Provider<QuotaStatusViewModel> quotaStatusViewModelProvider;

  private Provider<NetworkServicesViewModel> networkServicesViewModelProvider;

  // Only Builder.build calls this constructor. Every provider field is null until initialize
  // returns, so no inject call can run before construction finishes.
  private DaggerAppComponent(NetworkModule networkModuleParam, Context contextParam) {

    initialize(networkModuleParam, contextParam);

  }

  // Callers set the Context on the returned builder, then call build.
  public static AppComponent.Builder builder() {
    return new Builder();
  }

  // Builds a three-entry map from each view model class to its provider, with a new map on every
  // call. The raw Provider casts let the typed providers fit the Provider<ViewModel> value type.
  private Map<Class<? extends ViewModel>, Provider<ViewModel>> mapOfClassOfAndProviderOfViewModel(
  ) {
    return MapBuilder.<Class<? extends ViewModel>, Provider<ViewModel>>newMapBuilder(3).put(UpdateVPNPlanViewModel.class, (Provider) updateVPNPlanViewModelProvider).put(QuotaStatusViewModel.class, (Provider) quotaStatusViewModelProvider).put(NetworkServicesViewModel.class, (Provider) networkServicesViewModelProvider).build();
  }

  // SplashActivity, MainFragment, CountryListFragment and PaywallFragment each get their own
  // factory object, but the providers behind them hand out the same shared network objects.
  private ViewModelProviderFactory viewModelProviderFactory() {
    return new ViewModelProviderFactory(mapOfClassOfAndProviderOfViewModel());
  }

  // The order of assignments matters because each factory reads provider fields assigned above it.
  // For example, the OkHttp factory reads setContextProvider and
  // provideHostSelectionInterceptorProvider. If the interceptor assignment were moved below it,
  // the factory would capture null. Likewise, the Retrofit factory needs the Gson, OkHttp and
  // resolver providers to be set first.
  private void initialize(final NetworkModule networkModuleParam, final Context contextParam) {
    this.setContextProvider = InstanceFactory.create(contextParam);
    this.provideURLOptionResolverProvider = DoubleCheck.provider(NetworkModule_ProvideURLOptionResolverFactory.create(networkModuleParam, setContextProvider));
    this.provideBillingNetworkProvider = DoubleCheck.provider(NetworkModule_ProvideBillingNetworkFactory.create(networkModuleParam, setContextProvider));
    this.providesGsonConverterFactoryProvider = DoubleCheck.provider(NetworkModule_ProvidesGsonConverterFactoryFactory.create(networkModuleParam));
    this.provideHostSelectionInterceptorProvider = DoubleCheck.provider(NetworkModule_ProvideHostSelectionInterceptorFactory.create(networkModuleParam));
    this.provideOkHttpClientProvider = DoubleCheck.provider(NetworkModule_ProvideOkHttpClientFactory.create(networkModuleParam, setContextProvider, provideHostSelectionInterceptorProvider));
    this.provideRetrofitClientProvider = DoubleCheck.provider(NetworkModule_ProvideRetrofitClientFactory.create(networkModuleParam, providesGsonConverterFactoryProvider, provideOkHttpClientProvider, provideURLOptionResolverProvider));
    this.provideQuotaAPIServiceProvider = DoubleCheck.provider(NetworkModule_ProvideQuotaAPIServiceFactory.create(networkModuleParam, provideRetrofitClientProvider));
    // The quota provider depends on the resolver, the API service and the interceptor. Its first
    // get therefore also builds Retrofit and the OkHttp client.
    this.provideQuotaProvider = DoubleCheck.provider(NetworkModule_ProvideQuotaProviderFactory.create(networkModuleParam, provideURLOptionResolverProvider, provideQuotaAPIServiceProvider, provideHostSelectionInterceptorProvider));
    // These three are left unscoped so that each view model request yields a fresh instance over
    // the shared singletons.
    this.updateVPNPlanViewModelProvider = UpdateVPNPlanViewModel_Factory.create(provideBillingNetworkProvider, provideQuotaProvider);
    this.quotaStatusViewModelProvider = QuotaStatusViewModel_Factory.create(provideQuotaProvider);
    this.networkServicesViewModelProvider = NetworkServicesViewModel_Factory.create(setContextProvider, provideQuotaProvider);
  }

  // Each public inject delegates to a private helper that sets that type's fields, and the
  // helper's return value is discarded.
  @Override
  public void inject(PaywallActivity activity) {
    injectPaywallActivity(activity);
  }

  @Override
  public void inject(MainActivity activity) {
    injectMainActivity(activity);
  }

  @Override
  public void inject(SplashActivity activity) {
    injectSplashActivity(activity);
  }

  @Override
  public void inject(MainFragment fragment) {
    injectMainFragment(fragment);
  }

  @Override
  public void inject(CountryListFragment fragment) {
    injectCountryListFragment(fragment);
  }

  @Override
  public void inject(UpgradeOptionsFragment fragment) {
    injectUpgradeOptionsFragment(fragment);
  }

  @Override
  public void inject(PaywallFragment fragment) {
    injectPaywallFragment(fragment);
  }

  @Override
  public void inject(NewDeviceFragment fragment) {
    injectNewDeviceFragment(fragment);
  }

  @Override
  public void inject(QuotaProvider provider) {
  }

  @Override
  public void inject(AuthTask authTask) {
    injectAuthTask(authTask);
  }

  @Override
  public void inject(QuotaTask quotaTask) {
    injectQuotaTask(quotaTask);
  }

  @Override
  public void inject(BillingNetwork billingNetwork) {
    injectBillingNetwork(billingNetwork);
  }

  // The first get on the quota provider here builds the resolver, the HTTP client, Retrofit and
  // the API service chain if no earlier injection has done so.
  private PaywallActivity injectPaywallActivity(PaywallActivity instance) {
    PaywallActivity_MembersInjector.injectBillingNetwork(instance, provideBillingNetworkProvider.get());
    PaywallActivity_MembersInjector.injectQuotaProvider(instance, provideQuotaProvider.get());
    return instance;
  }

  private MainActivity injectMainActivity(MainActivity instance) {
    MainActivity_MembersInjector.injectUrlOptionResolver(instance, provideURLOptionResolverProvider.get());
    MainActivity_MembersInjector.injectBillingNetwork(instance, provideBillingNetworkProvider.get());
    MainActivity_MembersInjector.injectQuotaProvider(instance, provideQuotaProvider.get());
    return instance;
  }

  private SplashActivity injectSplashActivity(SplashActivity instance) {
    SplashActivity_MembersInjector.injectBillingNetwork(instance, provideBillingNetworkProvider.get());
    // SplashActivity receives its own new factory rather than one shared with fragments.
    SplashActivity_MembersInjector.injectViewModelFactory(instance, viewModelProviderFactory());
    return instance;
  }

  // MainFragment takes the widest set of fields: the resolver, billing, quota and a fresh view
  // model factory.
  private MainFragment injectMainFragment(MainFragment instance) {
    MainFragment_MembersInjector.injectUrlOptionResolver(instance, provideURLOptionResolverProvider.get());
    MainFragment_MembersInjector.injectBillingNetwork(instance, provideBillingNetworkProvider.get());
    MainFragment_MembersInjector.injectQuotaProvider(instance, provideQuotaProvider.get());
    MainFragment_MembersInjector.injectViewModelFactory(instance, viewModelProviderFactory());
    return instance;
  }

  private CountryListFragment injectCountryListFragment(CountryListFragment instance) {
    CountryListFragment_MembersInjector.injectViewModelFactory(instance, viewModelProviderFactory());
    return instance;
  }

  private UpgradeOptionsFragment injectUpgradeOptionsFragment(UpgradeOptionsFragment instance) {
    UpgradeOptionsFragment_MembersInjector.injectUrlOptionResolver(instance, provideURLOptionResolverProvider.get());
    return instance;
  }

  private PaywallFragment injectPaywallFragment(PaywallFragment instance) {
    PaywallFragment_MembersInjector.injectBillingNetwork(instance, provideBillingNetworkProvider.get());
    PaywallFragment_MembersInjector.injectViewModelFactory(instance, viewModelProviderFactory());
    PaywallFragment_MembersInjector.injectQuotaProvider(instance, provideQuotaProvider.get());
    return instance;
  }

  private NewDeviceFragment injectNewDeviceFragment(NewDeviceFragment instance) {
    NewDeviceFragment_MembersInjector.injectUrlOptionResolver(instance, provideURLOptionResolverProvider.get());
    return instance;
  }

  // The tasks and BillingNetwork below receive only the shared URL resolver.
  private AuthTask injectAuthTask(AuthTask instance) {
    AuthTask_MembersInjector.injectUrlOptionResolver(instance, provideURLOptionResolverProvider.get());
    return instance;
  }

  private QuotaTask injectQuotaTask(QuotaTask instance) {
    QuotaTask_MembersInjector.injectUrlOptionResolver(instance, provideURLOptionResolverProvider.get());
    return instance;
  }

  // The resolver is set on whichever BillingNetwork is passed in, which may not be the instance
  // that provideBillingNetworkProvider hands out.
  private BillingNetwork injectBillingNetwork(BillingNetwork instance) {
    BillingNetwork_MembersInjector.injectUrlOptionResolver(instance, provideURLOptionResolverProvider.get());
    return instance;
  }

  // Holds the Context between setContext and build. Each build call creates an independent
  // component with its own set of singletons.
  private static final class Builder implements AppComponent.Builder {
    private Context setContext;

    @Override
    public Builder setContext(Context application) {
      // A null Context fails here, at the set call, rather than later inside a factory.
      this.setContext = Preconditions.checkNotNull(application);
      return this;
    }

    @Override
    public AppComponent build() {
      // Throws if setContext was never called, naming Context as the missing requirement.
      Preconditions.checkBuilderRequirement(setContext, Context.class);
      // A new NetworkModule is created with its no-argument constructor for each build.
      return new DaggerAppComponent(new NetworkModule(), setContext);
    }
  }
}

/*
 * Declares the singleton-scoped Dagger component that supplies network, billing and view-model
 * bindings to the app's activities, fragments, tasks and billing client through field injection. A
 * Context has to be bound through the builder before the component can be built.
 */
package com.galnevik.sellanor.di;

import android.content.Context;

import com.galnevik.common.billing.BillingNetwork;
import com.galnevik.sellanor.AuthTask;
import com.galnevik.sellanor.QuotaTask;
import com.galnevik.sellanor.gui.CountryListFragment;
import com.galnevik.sellanor.gui.MainActivity;
import com.galnevik.sellanor.gui.MainFragment;
import com.galnevik.sellanor.gui.NewDeviceFragment;
import com.galnevik.sellanor.gui.PaywallActivity;
import com.galnevik.sellanor.gui.PaywallFragment;
import com.galnevik.sellanor.gui.SplashActivity;
import com.galnevik.sellanor.gui.UpgradeOptionsFragment;
import com.galnevik.sellanor.network.QuotaProvider;

import dagger.BindsInstance;
import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = {NetworkModule.class, ViewModelsModule.class})
public interface AppComponent {

    // The builder is the only way to create the component, and setContext must be called before
    // build.
    @Component.Builder
    interface Builder {

        /**
         * Binds the given Context as-is, so any binding that asks for a Context receives this
         * exact object.
         */
        @BindsInstance
        Builder setContext(Context application);

        AppComponent build();
    }

    // Each overload fills the injected fields of an object that already exists; the target itself
    // is never created by the component.
    void inject(PaywallActivity activity);

    void inject(MainActivity activity);

    void inject(SplashActivity activity);

    void inject(MainFragment fragment);

    void inject(CountryListFragment fragment);

    void inject(UpgradeOptionsFragment fragment);

    void inject(PaywallFragment fragment);

    void inject(NewDeviceFragment fragment);

    void inject(QuotaProvider provider);

    void inject(AuthTask authTask);

    void inject(QuotaTask quotaTask);

    void inject(BillingNetwork billingNetwork);
}

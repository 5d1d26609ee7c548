/*
 * Builds the app's networking object graph for Dagger. A URL resolver and a host-selection
 * interceptor feed an OkHttpClient, and that client plus a Gson converter back a Retrofit client,
 * from which the quota API service is created. QuotaProvider receives the resolver, the service
 * and the same interceptor instance that sits inside the HTTP client, because every binding here
 * is a singleton.
 */
package com.galnevik.sellanor.di;

import android.content.Context;

import com.galnevik.common.billing.BillingNetwork;
import com.galnevik.sellanor.network.HostSelectionInterceptor;
import com.galnevik.sellanor.network.QuotaAPIService;
import com.galnevik.sellanor.network.QuotaProvider;
import com.galnevik.sellanor.network.URLOptionResolver;

import dagger.Module;
import dagger.Provides;

import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Module working as a dependency injection provider for the network-related objects.
 */

@Module
public class NetworkModule {

    @Singleton
    @Provides
    URLOptionResolver provideURLOptionResolver(Context context) {
        return new URLOptionResolver(context);
    }

    @Provides
    @Singleton
    BillingNetwork provideBillingNetwork(Context context) {
        return new BillingNetwork(context);
    }

    @Singleton
    @Provides
    public HostSelectionInterceptor provideHostSelectionInterceptor() {
        return new HostSelectionInterceptor();
    }

    @Singleton
    @Provides
    public GsonConverterFactory providesGsonConverterFactory() {
        return GsonConverterFactory.create();
    }

    @Singleton
    @Provides
    OkHttpClient provideOkHttpClient(Context context, HostSelectionInterceptor hostSelectionInterceptor) {
        // OkHttp does not silently retry connection failures, so each failed request reaches the
        // caller. Connect and read each allow 10 seconds. The interceptor added here is the
        // singleton instance that is also passed to QuotaProvider.
        return new OkHttpClient().newBuilder()
                .retryOnConnectionFailure(false)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(hostSelectionInterceptor)
                .build();
    }

    @Singleton
    @Provides
    public Retrofit provideRetrofitClient(GsonConverterFactory gsonConverterFactory, OkHttpClient okHttpClient, URLOptionResolver urlOptionResolver) {

        return new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(urlOptionResolver.getTunOpt())
                .addConverterFactory(gsonConverterFactory)
                .build();

    }

    @Singleton
    @Provides
    public QuotaAPIService provideQuotaAPIService(Retrofit retrofit) {
        return retrofit.create(QuotaAPIService.class);
    }

    @Provides
    @Singleton
    public QuotaProvider provideQuotaProvider(URLOptionResolver urlOptionResolver, QuotaAPIService quotaAPIService, HostSelectionInterceptor interceptor) {
        return new QuotaProvider(urlOptionResolver, quotaAPIService, interceptor);
    }

}

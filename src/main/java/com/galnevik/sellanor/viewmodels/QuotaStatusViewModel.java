/*
 * Gives the UI the quota status stream of an injected QuotaProvider and forwards a token to that
 * provider. The stream is fetched once in the constructor and then handed out unchanged.
 */
package com.galnevik.sellanor.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.galnevik.sellanor.network.QuotaProvider;
import com.galnevik.sellanor.network.models.QuotaStatus;

import javax.inject.Inject;

public class QuotaStatusViewModel extends ViewModel {

    private final QuotaProvider quotaProvider;
    private final LiveData<QuotaStatus> quotaStatusLiveData;

    @Inject
    public QuotaStatusViewModel(QuotaProvider quotaProvider) {
        this.quotaProvider = quotaProvider;
        // Taken once here, so every getQuotaStatus call returns this same LiveData instance.
        quotaStatusLiveData = quotaProvider.getQuotaStatus();
    }

    public LiveData<QuotaStatus> getQuotaStatus() {
        return quotaStatusLiveData;
    }

    public void setToken(String token) {
        // Only delegates; what starting means is decided by QuotaProvider.
        quotaProvider.setTokenAndStart(token);
    }
}

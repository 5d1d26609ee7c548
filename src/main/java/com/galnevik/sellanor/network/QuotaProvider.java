/*
 * Polls a quota endpoint on one background thread every ten seconds once a token is set and
 * publishes each successful QuotaStatus through LiveData. A failed response or I/O error counts
 * toward unsuccessfulCount and asks URLOptionResolver for a new host, applied through
 * HostSelectionInterceptor for later requests. start and stop toggle the scheduled task;
 * setTokenAndStart stores the token and starts polling if it is not running.
 */
package com.galnevik.sellanor.network;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.galnevik.sellanor.network.models.QuotaStatus;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import retrofit2.Response;

public class QuotaProvider {
    private static final String TAG = "QuotaProvider thread";
    private static final int POLL_DELAY_SECONDS = 10;
    private static final int ATTEMPT_COUNT = 3;
    /**
     * Volatile because the scheduler thread reads it; while it is empty each poll is skipped.
     */
    private volatile String token = "";
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private Future<?> future;
    private int unsuccessfulCount = 0;
    private volatile boolean isRunning = false;
    private final Runnable workProcess = () -> {
        try {
            if (!token.isEmpty()) {
                sendQuotaRequest();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Failures outside the IOException path also count here, and only here can the count
            // exceed ATTEMPT_COUNT.
            unsuccessfulCount++;
        }
    };
    /**
     * Starts with an empty QuotaStatus so observers see a value before the first response.
     */
    private final MutableLiveData<QuotaStatus> quotaStatusMutableLiveData = new MutableLiveData<>(new QuotaStatus());
    private final URLOptionResolver urlOptionResolver;
    private final QuotaAPIService quotaAPIService;
    private final HostSelectionInterceptor hostSelectionInterceptor;

    @Inject
    public QuotaProvider(URLOptionResolver urlOptionResolver,
                         QuotaAPIService quotaAPIService, HostSelectionInterceptor hostSelectionInterceptor) {
        this.urlOptionResolver = urlOptionResolver;
        this.quotaAPIService = quotaAPIService;
        this.hostSelectionInterceptor = hostSelectionInterceptor;
    }

    public void setTokenAndStart(String token) {
        this.token = token;
        if (!isRunning) start("QuotaProvider setTokenAndStart");
    }

    public LiveData<QuotaStatus> getQuotaStatus() {
        return quotaStatusMutableLiveData;
    }

    private void sendQuotaRequest() throws IOException {
        try {
            Log.i(TAG, "statusUpdateTest: Sending quota request");
            // execute() runs the call synchronously on the scheduler thread.
            Response<QuotaStatus> response = quotaAPIService.getQuotaStatus(token).execute();
            if (response.isSuccessful()) {
                Log.i(TAG, "statusUpdateTest: got response Response is successful");
                // postValue, not setValue, because this runs off the main thread.
                quotaStatusMutableLiveData.postValue(response.body());
                Log.i(TAG, "quotaProviderTest: statusUpdateTest: Quota status: " + response.body());
                // A success resets the count, so the host switching starts over on the next
                // failure.
                unsuccessfulCount = 0;
            } else {
                Log.w(TAG, "unsuccessfulCount: " + unsuccessfulCount);
                checkUrlForUpdate();
            }
        } catch (IOException e) {
            Log.i(TAG, "Sending quota request exception");
            checkUrlForUpdate();
        }
    }

    private void checkUrlForUpdate() {
        // Here the count stops at ATTEMPT_COUNT, so failures 1 to 4 leave it at 1, 2, 3, 3 and
        // each one switches the host; only a count pushed above 3 by the runnable's catch skips
        // the switch.
        if (unsuccessfulCount < ATTEMPT_COUNT) unsuccessfulCount++;
        if (unsuccessfulCount > ATTEMPT_COUNT) return;
        hostSelectionInterceptor.setHostBaseUrl(urlOptionResolver.changeTunOpt());
        Log.w(TAG, "Change url to: " + urlOptionResolver.getTunOpt());
    }

    public void start(String from) {
        Log.d(TAG, "quotaProviderTest: start() from = " + from);
        if (isRunning) {
            Log.d(TAG, "quotaProviderTest: isRunning -> return");
            return;
        }
        // The first poll runs at once, then each next one ten seconds after the previous poll
        // finishes.
        future = scheduler.scheduleWithFixedDelay(workProcess, 0, POLL_DELAY_SECONDS, TimeUnit.SECONDS);
        isRunning = true;

    }

    public void stop(String from) {
        Log.d(TAG, "quotaProviderTest: stop() from = " + from);
        if (!isRunning) {
            Log.d(TAG, "quotaProviderTest: not running -> return");
            return;
        }
        // false lets a poll that is already running finish instead of interrupting it.
        future.cancel(false);
        isRunning = false;
    }
}

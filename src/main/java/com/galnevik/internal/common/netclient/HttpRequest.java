/*
 * Builds an OkHttp request that carries an optional CancellationSignal and executes it through the
 * shared HttpClient, so certificate recovery and cancellation apply to it.
 */
package com.galnevik.internal.common.netclient;

import android.os.CancellationSignal;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicClassMembers;

@Keep
@KeepPublicClassMembers
public final class HttpRequest extends Request.Builder {

    /**
     * Custom request headers; addHeader appends, so calling a setter twice sends two values.
     */
    static final String HDR_EXPECTED_CONTENT_TYPE = "Expected-Content-Type";
    static final String HDR_EXPECTED_CONTENT_SIGN = "Expected-Content-Sign";

    private final
    @Nullable
    CancellationSignal mCancellationSignal;

    public HttpRequest(@NonNull HttpUrl url) {
        url(url);
        mCancellationSignal = null;
    }

    public HttpRequest(@NonNull String url) {
        // Request.Builder.url(String) throws IllegalArgumentException when the string is not an
        // http or https URL.
        url(url);
        mCancellationSignal = null;
    }

    public HttpRequest(@NonNull HttpUrl url, @NonNull CancellationSignal cancellationSignal) {
        url(url);
        mCancellationSignal = cancellationSignal;
    }

    public HttpRequest(@NonNull String url, @NonNull CancellationSignal cancellationSignal) {
        url(url);
        mCancellationSignal = cancellationSignal;
    }

    public HttpRequest expectedContentType(@NonNull String type) {
        addHeader(HDR_EXPECTED_CONTENT_TYPE, type);
        return this;
    }

    public HttpRequest expectedContentSign(@NonNull String sign) {
        addHeader(HDR_EXPECTED_CONTENT_SIGN, sign);
        return this;
    }

    public final Response execute() throws IOException {
        // Each call builds a fresh Request from the builder's current state and runs it
        // synchronously on the caller's thread, waiting while other requests hold the client.
        return HttpClient.getInstance().execute(super.build(), mCancellationSignal);
    }
}

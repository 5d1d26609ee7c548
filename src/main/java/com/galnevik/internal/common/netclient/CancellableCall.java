/*
 * Wraps an OkHttp Call so that cancelling an Android CancellationSignal also cancels the HTTP
 * call. The constructor registers a listener on the signal, and every Call method forwards to the
 * wrapped call. execute also detaches that listener once a response has come back.
 */
package com.galnevik.internal.common.netclient;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okio.Timeout;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicClassMembers;

@Keep
@KeepPublicClassMembers
public final class CancellableCall implements Call {

    private final Call mCall;
    private final CancellationSignal mCancellationSignal;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public CancellableCall(@NonNull Call call, @NonNull CancellationSignal cancellationSignal) {
        mCall = call;
        mCancellationSignal = cancellationSignal;
        // If the signal was already cancelled, Android invokes the listener at once, so a call
        // created under a cancelled signal is cancelled before it runs.
        mCancellationSignal.setOnCancelListener(new OnCancelListener(this));
    }

    @Override
    public final Request request() {
        return mCall.request();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public final Response execute() throws IOException {
        Response response = mCall.execute();
        // Detaching after success stops a later cancel from reaching a finished call. If execute
        // throws, this line is skipped and the listener stays attached.
        mCancellationSignal.setOnCancelListener(null);
        return response;
    }

    @Override
    public final void enqueue(Callback callback) {
        mCall.enqueue(callback);
    }

    @Override
    public final void cancel() {
        mCall.cancel();
    }

    @Override
    public final boolean isExecuted() {
        return mCall.isExecuted();
    }

    @Override
    public final boolean isCanceled() {
        return mCall.isCanceled();
    }

    @Override
    public final Timeout timeout() {
        return mCall.timeout();
    }

    @Override
    public final Call clone() {
        // The clone comes from the wrapped call and is a plain Call with no link to the signal.
        return mCall.clone();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static final class OnCancelListener implements CancellationSignal.OnCancelListener {

        /**
         * Held weakly so the signal's reference alone does not keep the wrapper reachable; once
         * the wrapper is collected, onCancel does nothing.
         */
        private final WeakReference<CancellableCall> mCancellableCall;

        OnCancelListener(@NonNull CancellableCall cancellableCall) {
            mCancellableCall = new WeakReference<>(cancellableCall);
        }

        @Override
        public final void onCancel() {
            CancellableCall call = mCancellableCall.get();
            if (call == null) {
                return;
            }
            call.cancel();
        }
    }

}

/*
 * Keeps one interstitial ad from the Google Mobile Ads SDK loaded and shows it on request. Load
 * attempts run on the main thread. After a failed load, a retry is scheduled on a shared
 * background scheduler, and that task only posts a message back to the main-thread handler, which
 * calls load again. Retry delays grow geometrically with random jitter, and updateRandomizer
 * resets them after a success, a fresh show request or disallowing. A show call made before an ad
 * is ready is remembered by time, and onAdLoaded shows the ad if it arrives within two seconds.
 */
package com.galnevik.internal.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
final class InterstitialWorker {

    public InterstitialWorker(Context context,
                              String adUnitId) {
        // A null context is rejected up front, before the handler or the ad is created.
        if (context == null) {
            throw new IllegalArgumentException();
        }
        // Field initializers have already run at this point, so the handler gets a non-null
        // mCallback and load() below sees mAllowed as true.
        mHandler = new Handler(Looper.getMainLooper(), mCallback);

        // The ad object receives the application context, not the one passed in.
        context = context.getApplicationContext();
        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId(adUnitId);
        // The listener holds this worker only weakly, so SDK events that arrive after the worker
        // is collected are dropped.
        mInterstitialAd.setAdListener(new AdListener(this));

        // No test device is registered
        mDeviceId = null;

        // The first request starts immediately, so an ad may already be ready by the first show().
        load();
    }

    /**
     * Starts a request only when allowed and no ad is loaded or in flight, so repeated calls from
     * show, onAdClosed, setAllowed and the retry path never stack requests. A test device is added
     * only when mDeviceId is non-empty, which with the constructor's null never happens.
     */
    private void load() {
        if (mAllowed && !mInterstitialAd.isLoaded() && !mInterstitialAd.isLoading()) {
            AdRequest.Builder builder = new AdRequest.Builder();
            if (!TextUtils.isEmpty(mDeviceId)) {
                builder.addTestDevice(mDeviceId);
            }
            mInterstitialAd.loadAd(builder.build());
        }
    }

    /**
     * Returns the retry backoff to its starting state. It cancels a scheduled retry, drops any
     * retry message already posted to the main handler, reseeds the jitter source and sets the
     * next base delay back to 200 ms. It does not cancel a load already in flight.
     */
    private void updateRandomizer() {
        if (mScheduledTask != null) {
            mScheduledTask.cancel(true);
            mScheduledTask = null;
        }
        // A retry task may already have fired and posted WHAT_LOAD, which cancelling the future
        // cannot undo, so the queued message is removed as well.
        mHandler.removeMessages(Callback.WHAT_LOAD);
        mRandom.setSeed(System.currentTimeMillis());
        mRequeryDelay = ATTEMPTS_MIN_DELAY;
    }

    private void onAdOpened() {
    }

    /**
     * Once the shown ad is dismissed, the next one is requested right away.
     */
    private void onAdClosed() {
        load();
    }

    private void onAdLeftApplication() {
    }

    /**
     * The error code plays no part in choosing the delay.
     */
    private void onAdFailedToLoad(int errorCode) {
        // The base delay is multiplied by the square root of two and capped at three minutes.
        // Ignoring jitter, the sequence from 200 ms runs 283, 400, 566, 800 ms, doubling every two
        // failures.
        mRequeryDelay = Math.min(Math.round(mRequeryDelay * ATTEMPTS_DELAY_FACTOR), ATTEMPTS_MAX_DELAY);
        // Gaussian jitter with a standard deviation of ten percent is applied to the stored value,
        // so it carries into later delays and can land somewhat above the cap. For example, 283
        // with a draw of 0.5 becomes round(283 × 1.05) = 297.
        mRequeryDelay = Math.round(mRequeryDelay * (1.0 + (mRandom.nextGaussian() * ATTEMPTS_DELAY_JITTER)));

        // The retry runs on the scheduler shared by all workers. When it fires, Callback.run only
        // posts a message, so load() itself runs on the main thread.
        mScheduledTask = mScheduledExecutorService.schedule(mCallback, mRequeryDelay, TimeUnit.MILLISECONDS);
    }

    private void loadOnMainThread() {
        // handleMessage receives this message on the main looper and calls load().
        Message.obtain(mHandler, Callback.WHAT_LOAD).sendToTarget();
    }

    private void onAdLoaded() {
        // A success resets the backoff, so the next failure starts again from the minimum delay.
        updateRandomizer();

        // When no show is pending, mShowByOnLoaded is -1 and the difference is far above 2000 ms.
        // A show() made 1500 ms before this load finishes passes the check, while one made 2500 ms
        // before does not.
        if ((System.currentTimeMillis() - mShowByOnLoaded) < SHOW_BY_ON_LOAD_TIMEOUT) {
            show();
        }

        // Cleared in every case, so one pending request shows at most one ad.
        mShowByOnLoaded = NO_SHOW;
    }

    /**
     * Shows the loaded ad when allowed. Otherwise it stamps the current time so that onAdLoaded
     * can show the ad if it arrives within two seconds.
     */
    public final void show() {
        if (mInterstitialAd.isLoaded() && mAllowed) {
            mInterstitialAd.show();
            Log.d(TAG, "Ad Id: " + mInterstitialAd.getAdUnitId());
        } else {
            mShowByOnLoaded = System.currentTimeMillis();
            // A load already running is left alone. Otherwise the backoff is reset and a fresh
            // request starts at once rather than waiting for a scheduled retry.
            if (!mInterstitialAd.isLoading()) {
                updateRandomizer();
                load();
            }
        }
    }

    /**
     * Setting the current value again does nothing. Allowing starts a load, and disallowing
     * cancels pending retries. While mAllowed is false, load() starts nothing and show() never
     * displays an ad.
     */
    public final void setAllowed(boolean allowed) {
        if (mAllowed == allowed) {
            return;
        }

        mAllowed = allowed;
        if (mAllowed) {
            load();
        } else {
            updateRandomizer();
        }
    }

    /**
     * Maps the four AdRequest error codes to readable text, and any other value gives "Unknown
     * error".
     */
    private static String errorCodeToString(int errorCode) {
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                return "ERROR_CODE_INTERNAL_ERROR (" + AdRequest.ERROR_CODE_INTERNAL_ERROR +
                        "): Something happened internally; for instance, an invalid response was " +
                        "received from the ad server.";
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                return "ERROR_CODE_INVALID_REQUEST (" + AdRequest.ERROR_CODE_INVALID_REQUEST +
                        "): The ad request was invalid; for instance, the ad unit ID was incorrect.";
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return "ERROR_CODE_NETWORK_ERROR (" + AdRequest.ERROR_CODE_NETWORK_ERROR +
                        "): The ad request was unsuccessful due to network connectivity.";
            case AdRequest.ERROR_CODE_NO_FILL:
                return "ERROR_CODE_NO_FILL (" + AdRequest.ERROR_CODE_NO_FILL +
                        "): The ad request was successful, but no ad was returned due to lack of ad inventory.";
            default:
                break;
        }
        return "Unknown error";
    }

    /**
     * Returns the MD5 of the string's bytes in the platform default charset as 32 uppercase hex
     * characters. Null or empty input throws. If MD5 is unavailable, the stack trace is printed
     * and null is returned.
     */
    private static String md5(String s) {
        if (TextUtils.isEmpty(s)) {
            throw new IllegalArgumentException();
        }

        String digest = null;
        try {
            MessageDigest digestCreator = MessageDigest.getInstance("MD5");

            digestCreator.update(s.getBytes());

            byte[] bytes = digestCreator.digest();

            digest = bytesToHex(bytes);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return digest;
    }

    private static String bytesToHex(byte[] bytes) {
        // Each byte becomes two characters, high nibble first. The & 0xFF maps negative bytes into
        // 0..255, so byte -1 gives v = 255 and the characters F, F.
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 15];
        }
        return new String(hexChars);
    }

    /**
     * Forwards each SDK callback to the worker through a weak reference, so the SDK holding this
     * listener does not keep the worker reachable.
     */
    private static final class AdListener extends com.google.android.gms.ads.AdListener {

        AdListener(InterstitialWorker instance) {
            mInterstitialWorker = new WeakReference<>(instance);
        }

        @Override
        public final void onAdOpened() {
            InterstitialWorker instance = mInterstitialWorker.get();
            if (instance != null) {
                instance.onAdOpened();
            }
        }

        @Override
        public final void onAdClosed() {
            InterstitialWorker instance = mInterstitialWorker.get();
            if (instance != null) {
                instance.onAdClosed();
            }
        }

        @Override
        public final void onAdLeftApplication() {
            InterstitialWorker instance = mInterstitialWorker.get();
            if (instance != null) {
                instance.onAdLeftApplication();
            }
        }

        @Override
        public final void onAdFailedToLoad(int errorCode) {
            InterstitialWorker instance = mInterstitialWorker.get();
            if (instance != null) {
                instance.onAdFailedToLoad(errorCode);
            }
        }

        @Override
        public final void onAdLoaded() {
            InterstitialWorker instance = mInterstitialWorker.get();
            if (instance != null) {
                instance.onAdLoaded();
            }
        }

        private final WeakReference<InterstitialWorker> mInterstitialWorker;
    }

    /**
     * Serves both as the main handler's callback and as the scheduled retry task. The scheduler
     * thread only posts a message, and the actual load happens in handleMessage on the main
     * thread.
     */
    private static final class Callback implements Handler.Callback, Runnable {
        static final int WHAT_LOAD = 0;

        Callback(InterstitialWorker instance) {
            mInterstitialWorker = new WeakReference<>(instance);
        }

        @Override
        public final boolean handleMessage(Message message) {
            // Returning false for other codes, or when the worker has been collected, leaves the
            // message to the handler's default handling.
            if (message.what != Callback.WHAT_LOAD) {
                return false;
            }

            InterstitialWorker instance = mInterstitialWorker.get();
            if (instance != null) {
                instance.load();
                return true;
            }

            return false;
        }

        @Override
        public final void run() {
            InterstitialWorker instance = mInterstitialWorker.get();
            if (instance != null) {
                instance.loadOnMainThread();
            }
        }

        private final WeakReference<InterstitialWorker> mInterstitialWorker;
    }

    private final Handler mHandler;
    private final String mDeviceId;
    /**
     * Static, so retries from every worker share one scheduler thread.
     */
    private static final ScheduledExecutorService mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

    private final Callback mCallback = new Callback(this);

    private final InterstitialAd mInterstitialAd;

    /*
     * Randomized delay between ad loading attempts.
     */

    private Random mRandom = new Random(System.currentTimeMillis());
    /**
     * Current retry delay in milliseconds. It grows on each failure and goes back to
     * ATTEMPTS_MIN_DELAY in updateRandomizer.
     */
    private long mRequeryDelay = ATTEMPTS_MIN_DELAY;
    /**
     * Pending retry, kept so that updateRandomizer can cancel it. It is null when none has been
     * scheduled or after a reset.
     */
    private ScheduledFuture<?> mScheduledTask = null;

    /**
     * Time of the last show() that found no ad ready, or NO_SHOW when none is pending.
     */
    private long mShowByOnLoaded = NO_SHOW;

    private boolean mAllowed = true;

    private static final boolean LOG_DEBUG = false;

    private static final float ATTEMPTS_DELAY_FACTOR =  1.414213562f; // Square root of 2
    private static final long ATTEMPTS_MIN_DELAY =      200L; // 0.2 seconds
    private static final long ATTEMPTS_MAX_DELAY =      180000L; // 3 minutes
    private static final float ATTEMPTS_DELAY_JITTER =  0.1f;

    private static final int NO_SHOW =                  -1;
    private static final int SHOW_BY_ON_LOAD_TIMEOUT =  2000;

    private static final String TAG =                   InterstitialWorker.class.getSimpleName();
    private static final Locale LOG_LOCALE =            Locale.ENGLISH;

    private static final char[] hexArray =              "0123456789ABCDEF".toCharArray();
}

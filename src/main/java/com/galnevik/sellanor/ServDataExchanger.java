package com.galnevik.sellanor;

import android.content.Context;
import android.os.AsyncTask;

import com.galnevik.sellanor.gui.MainActivity;

/**
 * Entry points for the server requests: the server list (AuthTask) and a server's keys
 * (DownloadKeysTask), with the listener shapes their callers implement.
 */
public class ServDataExchanger {

    /**
     * Set when an auth request starts; AuthTask clears it once the answer is delivered.
     */
    public static volatile boolean isServerListRequsted;

    /**
     * answer is null when the request failed outright.
     */
    public interface OnAuthListener {
        void onAuth(ServAnswer answer);
    }

    public interface OnKeysDownloaded {
        void onKeysDownloaded(boolean success);
    }

    public interface OnQutoUpdated {
        void onQuotaUpdated(String plan, int isPremium, String access, String data,
                            boolean showUpgradeButtons, int promoPricing, FreeTraffOptions opts,
                            boolean showAd, int restrictTypeId);
    }

    /**
     * Which free-traffic offers the user has already claimed.
     */
    public static class FreeTraffOptions {
        public boolean isMailTrafrought;
        public boolean isRateTrafBrought;
        public boolean isFbTrafrought;
        public boolean isTwTrafrought;
    }

    /**
     * url must not be null; an empty url makes AuthTask use the resolver's current base. Every call
     * starts its own request, so every listener gets an answer. AuthTask keeps only a weak
     * reference to the listener, so the caller must hold it.
     */
    public static void sendAuth(Context context, String token, String url, String referrer, int lastHash,
                                OnAuthListener listener) {
        isServerListRequsted = true;
        // The request may block for seconds (Firebase id, two servers), so it does not queue
        // behind the app's serial AsyncTasks.
        new AuthTask(context, token, url, referrer, lastHash, listener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A full request: the resolver's base, the stored referrer and no previous hash.
     */
    public static void sendAuth(Context context, String token, OnAuthListener listener) {
        sendAuth(context, token, "", MainActivity.readReferrer(context), 0, listener);
    }

    /**
     * url is the server's url from the answer, which already holds a query string.
     */
    public static void downloadKeys(Context context, String url, String token, OnKeysDownloaded listener) {
        // Serial executor: every download writes the same cache file, so two must not overlap.
        new DownloadKeysTask(context, listener).execute(url, token);
    }
}

/*
 * Builds and posts the app's status-bar notifications and cancels them by fixed IDs. The
 * constructor gets the system NotificationManager, prepares three PendingIntents that open
 * MainActivity with different extras, and caches resource strings, so later show calls only
 * assemble a builder. The connection-state and Wi-Fi notifications are skipped while the
 * PreferencesManager suppress flag is set, but the GCM notification does not check that flag. Each
 * kind has its own ID, so posting it again replaces the one on screen and each hide method removes
 * only its own kind, while hideAll clears every notification the app has posted.
 */
package com.galnevik.sellanor;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.sellanor.sellanor.R;
import com.galnevik.sellanor.gui.MainActivity;

import java.util.Locale;

/**
 * The manager of application notifications.
 */
public final class NotificationsManager {
    private static final String LOG_TAG = "Notifications manager";
    /**
     * Notification IDs passed to notify and cancel; they must stay distinct, or one kind would
     * replace or cancel another.
     */
    private static final int NID_WIFI_STATE = 1;
    private static final int NID_GCM_MESSAGE = 2;

    private static final int NID_CONNECTION_STATE = 2341;	//Unique identifier for notification.
    private static final Locale DEFAULT_LOCALE = Locale.getDefault();

    private static final int LOG_LEVEL = Log.DEBUG;

    private final PreferencesManager mPreferences;
	private final NotificationManager mNotificationManager;
    private final Context mContext;
    private final PendingIntent mIntentShow;
    private final PendingIntent mIntentShowAndConnect;
    private final PendingIntent mIntentConnect;
    private final String mContentTitle;
    private final String mContentText;
    private final String mConnectButtonText;
	
	/**
	 * Both arguments are required; a null one throws IllegalArgumentException before any field is
	 * set.
	 */
	public NotificationsManager(PreferencesManager preferences, Context context) {
        if (preferences == null || context == null) {
            throw new IllegalArgumentException();
        }

        mPreferences = preferences;
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mContext = context;
        // The three PendingIntents target the same activity and differ only in extras, which
        // PendingIntent matching ignores, so the distinct request codes 60, 65 and 0 keep them
        // apart; with FLAG_UPDATE_CURRENT a shared code would overwrite one intent's extras with
        // another's.
        mIntentShow = PendingIntent.getActivity(context, 60, new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("notifid",NID_CONNECTION_STATE) , PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Used only by the connect action button on the connection-state notification.
        mIntentShowAndConnect = PendingIntent.getActivity(context, 65, new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("from_browser", false).putExtra("browser", 1), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
        // Used as the tap target of the Wi-Fi notification and by its wearable action.
        mIntentConnect = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("startnot", true), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
        mContentTitle = context.getString(R.string.app_name);
        mContentText = context.getString(R.string.state_text_not_protected);
        mConnectButtonText = context.getString(R.string.netBtn_connect_text);
	}

	public final void hideAll() {
        mNotificationManager.cancelAll();
    }

    /**
     * Passing false cancels the connection-state notification; passing true posts an ongoing one
     * with a connect button, unless notifications are suppressed.
     */
    public final void showConnectionState (boolean isPaused) {
        if (mPreferences.getSupressNotifications()) {
            return;
        }

        if (!isPaused) {
            hideConnectionState();
        }
        else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);

            builder.setContentTitle(mContentTitle);
            builder.setContentText(mContentText);
            builder.setSmallIcon(R.drawable.ic_notify_unlocked);
            builder.setAutoCancel(false);
            // Ongoing and not auto-cancelling, so the user cannot swipe it away; it stays until
            // hideConnectionState or hideAll runs.
            builder.setOngoing(true);
            builder.setContentIntent(mIntentShow);

            // All three notifications use the same channel ID, read from a string resource.
            builder.setChannelId(mContext.getString(R.string.RES_CH_ID));

            if (isPaused) {
                builder.addAction(R.drawable.ic_action_connect, mConnectButtonText, mIntentShowAndConnect);
            }

            mNotificationManager.notify(NID_CONNECTION_STATE, builder.build());
        }
    }

    public final void hideConnectionState() {
        mNotificationManager.cancel(NID_CONNECTION_STATE);
    }

    public final void showWifiState() {
        if (mPreferences.getSupressNotifications()) {
            return;
        }

        // This action is added only through the WearableExtender below, so it shows on a paired
        // wearable and not on the phone.
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_launcher,
                mContext.getString(R.string.netBtn_connect_text) + " SellaNor",
                mIntentConnect)
                .build();
        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(mContext);
        // Unlike the connection-state notification, a tap removes this one.
        builder.setAutoCancel(true);
        builder.setContentTitle(mContext.getResources().getString(R.string.app_name));
        // With false, every repost under the same ID sounds and vibrates again instead of updating
        // silently.
        builder.setOnlyAlertOnce(false);
        builder.setTicker(mContext.getString(R.string.unencrypted_notif_ticker));
        builder.setOngoing(false);
        // DEFAULT_ALL turns on the default sound, vibration and lights.
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        builder.setSmallIcon(R.drawable.ic_notify_sellanor);
        builder.setContentText(mContext.getString(R.string.unencrypted_notif_text));
        builder.setContentIntent(mIntentConnect);
        builder.setWhen(System.currentTimeMillis());
        builder.extend(new NotificationCompat.WearableExtender().addAction(action));

        builder.setChannelId(mContext.getString(R.string.RES_CH_ID));
        mNotificationManager.notify(NID_WIFI_STATE, builder.build());
    }

	public final void hideWifiState() {
        mNotificationManager.cancel(NID_WIFI_STATE);
	}

	/**
	 * Shows the text both collapsed and, through BigTextStyle, in full when expanded; it is posted
	 * even while notifications are suppressed.
	 */
	public final void showGCM(String text) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext);

        notificationBuilder.setContentTitle("GCM Notification");
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        notificationBuilder.setContentText(text);
        // Reuses mIntentShow, so a tap opens MainActivity carrying the connection-state ID in the
        // notifid extra.
        notificationBuilder.setContentIntent(mIntentShow);
        notificationBuilder.setSmallIcon(R.drawable.ic_notify_sellanor);
        notificationBuilder.setChannelId(mContext.getString(R.string.RES_CH_ID));
        mNotificationManager.notify(NID_GCM_MESSAGE, notificationBuilder.build());
	}
	
	public final void hideGCM() {
        mNotificationManager.cancel(NID_GCM_MESSAGE);
	}
    
}

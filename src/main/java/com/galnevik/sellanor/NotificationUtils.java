/*
 * Builds and posts app notifications from push parameters. It finds the large icon and an optional
 * promo image by file-name stem among the app's drawable resources, scales the icon to a size that
 * depends on screen density, and saves the promo image as a JPEG in the files directory. A tap on
 * the notification opens either the given link or MainActivity with extras. mLastId supplies both
 * the notification ID and the promo file name and is incremented after each post. The receivers
 * shown create a new instance for every message, so their notifications all use ID 0 and the promo
 * file promo_0.jpg.
 */
package com.galnevik.sellanor;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.sellanor.sellanor.R;
import com.galnevik.sellanor.gui.MainActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class NotificationUtils {

    public final static String PROMO_IMG_FILENAME = "promo";
    public final static String NOTIFICATION_ID_KEY = "notifid";
    public final static String ANALYTICS_VALUES = "analytics_values";

    public final static String OK_BTN = "OK_BTN";

    public static final String IS_PROMO_PRICES_KEY = "promoprices";

    static final String NOTIFICATION_TYPE = "notifid";
    static final String NOTIFICATION_TAPE_VAL_DOWNLOAD = "base";
    static final String NOTIFICATION_TAPE_VAL_EXTDNL = "extanded";


    private int mLastId = 0;
    private WeakReference<Context> mContext;


    /**
     * Throws IllegalArgumentException on a null context.
     */
    NotificationUtils(Context context) {
        if (context == null)
            throw new IllegalArgumentException();
        mContext = new WeakReference<>(context);

    }

    /**
     * For example, with mLastId at 2 this gives "promo_2.jpg".
     */
    private String getPromoImageFileName() {
        return PROMO_IMG_FILENAME + "_" + mLastId + ".jpg";
    }

    /**
     * promo defaults to "" and is only replaced when the key is present. generateNotification
     * calls isEmpty on it directly. The receivers shown never set promoPrices, so it stays 0.
     */
    static class NotificationsParams {
        public String message = "";
        public String lageIcon = "";
        public String promo = "";
        public boolean okBtn = false;
        public int promoPrices;
        public boolean disconnect = false;
        public String type = null;
        public String link = "";
    }

    void generateNotification(NotificationsParams params) {

        int drawableId;
        Bitmap bmp;
        int dimen;

        // Takes the text between the last '/' and the last '.', lowercased. Example:
        // "x/img/Flag_US.png" gives "flag_us". Without a '.' after its last '/', the name stays
        // empty and no large icon is set.
        String subs = "";
        if (params.lageIcon != null && params.lageIcon.lastIndexOf('.') > params.lageIcon.lastIndexOf('/'))
            subs = params.lageIcon.substring(params.lageIcon.lastIndexOf('/') +1, params.lageIcon.lastIndexOf('.')).toLowerCase();
        // The stem is looked up as a drawable of this package; bmp is checked for null before it
        // is scaled.
        drawableId = mContext.get().getResources().getIdentifier(subs, "drawable", mContext.get().getPackageName());

        bmp = BitmapFactory.decodeResource(mContext.get().getResources(), drawableId);
    DisplayMetrics dm = mContext.get().getResources().getDisplayMetrics();
        // Icon size in pixels by screen density: low 45, medium 58, high 88, xhigh 116, xxhigh
        // 174. Any other value, including xxxhigh and in-between densities such as 420 dpi, gets
        // 232.
        if (dm.densityDpi == DisplayMetrics.DENSITY_LOW) {
            dimen = 45;
        }
        else if (dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            dimen = 58;
        }
        else if (dm.densityDpi == DisplayMetrics.DENSITY_HIGH) {
            dimen = 88;
        }
        else if (dm.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
            dimen = 116;
        }
        else if (dm.densityDpi == DisplayMetrics.DENSITY_XXHIGH) {
            dimen = 174;
        }
        else {
            dimen = 232;
        }
    if (bmp != null) {
    bmp = Bitmap.createScaledBitmap(bmp, dimen, dimen, true);


        // This copies the whole dimen-by-dimen area of the already scaled bitmap.
        bmp = Bitmap.createBitmap(bmp, 0, 0, dimen, dimen);
    }



        String promoFileName = "";
        // The promo path is parsed the same way as the icon, so "a/promo/Sale.JPG" gives "sale".
        // The image is saved only if that drawable decodes; otherwise promoFileName stays "" and
        // MainActivity receives an empty name.
        if (!params.promo.isEmpty() && params.promo.lastIndexOf('.') > params.promo.lastIndexOf('/')) {
            subs = params.promo.substring(params.promo.lastIndexOf('/') + 1, params.promo.lastIndexOf('.')).toLowerCase();
            drawableId = mContext.get().getResources().getIdentifier(subs, "drawable", mContext.get().getPackageName());
            Bitmap promobmp = BitmapFactory.decodeResource(mContext.get().getResources(), drawableId);


            if ( promobmp != null) {

                promoFileName = getPromoImageFileName();
                saveImage(promobmp, new File(mContext.get().getFilesDir(), promoFileName));
            }
        }

        
        // bmp is null here when no icon resource was found, and the notification then has no large
        // icon.
        showNotification(bmp, params, promoFileName, params.okBtn);

        // The increment comes after posting, so the post and the saved promo file both used the
        // same earlier value.
        mLastId++;
    }

    private void showNotification(Bitmap bmp, NotificationsParams params, String promoFileName, boolean okBtn) {

        // With a null or empty link, the tap opens MainActivity with a random 0–9999 ID, the promo
        // file name, the OK-button flag, promoPrices and type as the analytics value. Otherwise it
        // opens an ACTION_VIEW intent on the parsed link.
        Intent intent =
                TextUtils.isEmpty(params.link)
                        ? new Intent(mContext.get(), MainActivity.class)
                        .putExtra(NOTIFICATION_ID_KEY, new Random().nextInt(10000))
                        .putExtra(PROMO_IMG_FILENAME, promoFileName).putExtra(OK_BTN, params.okBtn)
                        .putExtra(IS_PROMO_PRICES_KEY, params.promoPrices)
                        .putExtra(ANALYTICS_VALUES, params.type)
                        : new Intent(Intent.ACTION_VIEW).setData(Uri.parse(params.link));

        // Request code 0 with FLAG_UPDATE_CURRENT means intents that are equal apart from their
        // extras share one PendingIntent. Posting a new MainActivity notification therefore
        // replaces the extras seen by earlier ones. The channel ID comes from the RES_CH_ID string
        // resource.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext.get(), mContext.get().getString(R.string.RES_CH_ID))
                .setAutoCancel(true)
                .setContentTitle(mContext.get().getResources().getString(R.string.app_name))
                .setOnlyAlertOnce(false)
                .setTicker(params.message)
                .setOngoing(false)
                .setSmallIcon(R.drawable.ic_notify_sellanor)
                .setLargeIcon(bmp)
                .setContentText(params.message)
                .setContentIntent(PendingIntent.getActivity(
                        mContext.get(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setChannelId(mContext.get().getString(R.string.RES_CH_ID))
                .setWhen(System.currentTimeMillis());

        Log.d("DEBUG", mLastId + "");

        NotificationManager notificationManager = (NotificationManager) mContext.get().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(mLastId, builder.build());
    }

    /**
     * Downloads and decodes an image URL, blocking the calling thread. After each failed attempt
     * it sleeps five minutes and retries. Any successful connection ends the loop, even if
     * decoding returned null.
     */
    private Bitmap getBMP(String imageUrl) {
        Bitmap bitmap = null;

        boolean loaded = false;
        int time_out = 0;

        do {
            HttpURLConnection connection = null;

            try {
                connection = (HttpURLConnection) (new URL(imageUrl)).openConnection();
                bitmap = BitmapFactory.decodeStream(new BufferedInputStream(connection.getInputStream()));
                loaded = true;
            } catch (Exception e) {

            }

            if (!loaded) { //image not loaded
                try {
                    TimeUnit.MINUTES.sleep(5);
                    time_out++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    connection.disconnect();
                }
            }
        }while (!loaded && time_out < (24 * 12 * 3) && bitmap ==null);
        return bitmap;
    }

    /**
     * Writes the bitmap as a JPEG at quality 100, replacing any existing file. Failures are
     * logged, not thrown, so the notification is still posted with the promo file name.
     */
    private void saveImage(Bitmap finalBitmap, File file) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("DEBUG", "Error saving ad image");
        }
    }
}

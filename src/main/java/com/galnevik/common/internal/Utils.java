/*
 * Collects static helpers shared by screens: building namespaced intent strings, acting for either
 * a FragmentActivity or a Fragment, opening the settings and store pages, checking runtime
 * permissions, copying a stream to a file, parsing HTML and logging. The activity-or-fragment
 * helpers pass through checkActivityAndFragmentNotNull and then prefer the fragment when both are
 * given, so results and permission callbacks reach the fragment. Checks on Build.VERSION.SDK_INT
 * pick the framework call that the running release offers.
 */
package com.galnevik.common.internal;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.IntDef;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

public final class Utils {

    private static final boolean LOG_DEBUG = false;
    private static final Locale LOG_LOCALE = Locale.ENGLISH;

    // Package name pieces
    private static final String PACKAGE_DOMAIN = "com";
    private static final String PACKAGE_COMPANY = "galnevik";
    private static final String PACKAGE_PROJECT = "intent";

    // Our common package name
    private static final String PREFIX_PACKAGE = PACKAGE_DOMAIN + '.'
            + PACKAGE_COMPANY + '.' + PACKAGE_PROJECT;

    // Common prefixes
    private static final String PREFIX_ACTION = PREFIX_PACKAGE + ".action";
    /**
     * These prefixes give, for example, wrapCategory("X") = "com.galnevik.intent.category.X".
     */
    private static final String PREFIX_CATEGORY = PREFIX_PACKAGE + ".category";
    private static final String PREFIX_EXTRAS = PREFIX_PACKAGE + ".extras";

    private static final String TAG = "Utils";

    /**
     * Each %s receives the app's package name. The market scheme targets the store app, and the
     * http form is the browser fallback.
     */
    private static final String GOOGLE_PLAY_APP_URL_FORMAT = "market://details?id=%s";
    private static final String GOOGLE_PLAY_BROWSER_URL_FORMAT = "http://play.google.com/store/apps/details?id=%s";

    private static final String EXC_ACTIVITY_OR_FRAGMENT_IS_NULL =
            "Only one of the activity or fragment mustn't be a null!";


    /**
     * Example: wrapAction("SYNC") returns "com.galnevik.intent.action.SYNC".
     */
    public static String wrapAction(String action) {
        return PREFIX_ACTION + '.' + action;
    }

    public static String wrapCategory(String category) {
        return PREFIX_CATEGORY + '.' + category;
    }

    /**
     * wrapExtra("ID") gives "com.galnevik.intent.extras.ID", which logBnd later shortens back to
     * "ID".
     */
    public static String wrapExtra(String extra) {
        return PREFIX_EXTRAS + '.' + extra;
    }


    /**
     * Throws only when both arguments are null. Passing both is accepted, and every caller then
     * uses the fragment.
     */
    private static void checkActivityAndFragmentNotNull(FragmentActivity activity, Fragment fragment) {
        if (activity == null && fragment == null) {
            throw new IllegalArgumentException(EXC_ACTIVITY_OR_FRAGMENT_IS_NULL);
        }
    }

    /**
     * With a fragment, the context comes from the host it is attached to, so the fragment must be
     * attached for a non-null result.
     */
    public static Context getContext(FragmentActivity activity, Fragment fragment) {
        checkActivityAndFragmentNotNull(activity, fragment);
        return (fragment != null ? fragment.getContext() : activity);
    }

    public static FragmentManager getFragmentManager(FragmentActivity activity, Fragment fragment) {
        checkActivityAndFragmentNotNull(activity, fragment);
        // For a fragment this is the manager that holds it, not its child manager. For an activity
        // it is the support manager.
        return (fragment != null ? fragment.getFragmentManager() : activity.getSupportFragmentManager());
    }

    public static LoaderManager getLoaderManager(FragmentActivity activity, Fragment fragment) {
        checkActivityAndFragmentNotNull(activity, fragment);
        return (fragment != null ? fragment.getLoaderManager() : activity.getSupportLoaderManager());
    }

    public static void startActivityForResult(FragmentActivity activity, Fragment fragment,
                                              Intent intent, int requestCode, Bundle options) {
        checkActivityAndFragmentNotNull(activity, fragment);
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode, options);
        } else {
            activity.startActivityForResult(intent, requestCode, options);
        }
    }

    public static void startActivity(FragmentActivity activity, Fragment fragment,
                                     Intent intent, Bundle options) {
        checkActivityAndFragmentNotNull(activity, fragment);
        if (fragment != null) {
            fragment.startActivity(intent, options);
        } else {
            activity.startActivity(intent, options);
        }
    }

    /**
     * Opens the system details screen for this app's own package, addressed as "package:" plus the
     * package name, for example "package:a.b". Launching for a result lets the caller see
     * requestCode when the user returns.
     */
    public static void showStandardApplicationSettings(FragmentActivity activity,
                                                       Fragment fragment, int requestCode) {
        Context context = getContext(activity, fragment);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:" + context.getPackageName()))
                .addCategory(Intent.CATEGORY_DEFAULT);
        startActivityForResult(activity, fragment, intent, requestCode, null);
    }

    public static void openMeOnGooglePlay(FragmentActivity activity, Fragment fragment) {
        String packageName = getContext(activity, fragment).getPackageName();
        try {
            startActivity(activity, fragment, new Intent(Intent.ACTION_VIEW,
                    Uri.parse(String.format(Locale.ENGLISH,
                            GOOGLE_PLAY_APP_URL_FORMAT, packageName))), null);
        } catch (ActivityNotFoundException e) {
            startActivity(activity, fragment, new Intent(Intent.ACTION_VIEW,
                    Uri.parse(String.format(Locale.ENGLISH,
                            GOOGLE_PLAY_BROWSER_URL_FORMAT, packageName))), null);
        }
    }

    public static void requestPermissions(FragmentActivity activity, Fragment fragment,
                                          String[] permissions, int requestCode) {
        checkActivityAndFragmentNotNull(activity, fragment);
        if (fragment != null) {
            // Asking through the fragment makes the permission result arrive in the fragment's
            // callback rather than the activity's.
            fragment.requestPermissions(permissions, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    public static boolean shouldShowRequestPermissionRationale(FragmentActivity activity,
                                                               Fragment fragment, String permission) {
        // Runtime permission prompts start at API 23, so earlier releases return false before the
        // null check and never throw for missing arguments.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        checkActivityAndFragmentNotNull(activity, fragment);
        return (fragment != null
                ? fragment.shouldShowRequestPermissionRationale(permission)
                : ActivityCompat.shouldShowRequestPermissionRationale(activity, permission));
    }

    public static int checkSelfPermission(FragmentActivity activity, Fragment fragment,
                                          String permission) {
        // Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for the given permission.
        return ContextCompat.checkSelfPermission(getContext(activity, fragment), permission);
    }

    /**
     * Takes ownership of inputStream and closes it even on failure. FileOutputStream creates or
     * truncates the destination file before any copying.
     */
    public static void copyFile(InputStream inputStream, File destFile) throws IOException {
        OutputStream outputStream = new FileOutputStream(destFile);
        try {
            byte[] buf = new byte[8192];
            int len;
            // Copies in 8192-byte chunks and stops at the first read that returns no bytes, which
            // includes -1 at end of stream.
            while ((len = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, len);
            }
        } finally {
            // The nested finally closes the output stream even when closing the input stream
            // throws.
            try {
                inputStream.close();
            } finally {
                outputStream.close();
            }
        }
    }

    public static Spanned fromHtmlCompat(String source) {
        // Before API 24 only the single-argument fromHtml exists. Later releases use legacy mode.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Html.fromHtml(source);
        } else {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        }
    }


    /**
     * Logs nothing unless needMsg is set. Each key is cut to the part after its last dot. For
     * example, "com.galnevik.intent.extras.NAME" logs as "NAME".
     */
    public static void logBnd(String tag, boolean needMsg, Bundle bundle) {
        if (!needMsg) {
            return;
        }

        Log.v(tag, "/*** Bundle ***");
        for (String key : bundle.keySet()) {
            // A key with no dot has lastIndexOf -1, so substring starts at 0 and the whole key is
            // printed. Values go through string concatenation, so a null value prints as "null".
            Log.v(tag, " * " + key.substring(key.lastIndexOf(".") + 1) + ": " + bundle.get(key));
        }
        Log.v(tag, " **************/");
    }

    /**
     * Logs the throwable's message when it has one. An empty or null message falls back to the
     * full stack trace string.
     */
    public static void log(@LogLevel int level, String logTag, Throwable throwable) {
        String message = throwable.getMessage();
        if (!TextUtils.isEmpty(message)) {
            Log.println(level, logTag, message);
        } else {
            Log.println(level, logTag, Log.getStackTraceString(throwable));
        }
    }

    public static void log(@LogLevel int level,
                           String logTag,
                           Locale loc,
                           String msg,
                           Object... args) {
        // Formatting happens only when arguments are given. A message containing a percent sign
        // with no arguments is therefore logged verbatim instead of being parsed as a pattern.
        if (args != null && args.length > 0) {
            Log.println(level, logTag, String.format(loc, msg, args));
        } else {
            Log.println(level, logTag, msg);
        }
    }


    /**
     * Restricts level to the android.util.Log priority constants. Lint does the check, and the
     * annotation is discarded after compiling.
     */
    @IntDef({Log.ASSERT, Log.ERROR, Log.DEBUG, Log.INFO, Log.VERBOSE, Log.WARN})
    @Retention(RetentionPolicy.SOURCE)
    public @interface LogLevel {
    }
}

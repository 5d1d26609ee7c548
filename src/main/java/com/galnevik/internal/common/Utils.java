package com.galnevik.internal.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.internal.Util;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicClassMembers;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * <p/>
 * Simplified utility class.
 */
@Keep
@KeepPublicProtectedClassMembers
public final class Utils
{
  
  private static final boolean LOG_DEBUG = false;
  private static final String TAG = Utils.class.getSimpleName();
  private static final Locale LOG_LOCALE = Locale.ENGLISH;
  private static final String PACKAGE_COMPANY = "galnevik";
  private static final String PACKAGE_DOMAIN = "com";
  private static final String PACKAGE_PROJECT = "intent";
  private static final String PACKAGE_PREFIX = TextUtils.join(".", new String[]{PACKAGE_DOMAIN, PACKAGE_COMPANY, PACKAGE_PROJECT});
  private static final String PREFIX_ACTION = TextUtils.join(".", new String[]{PACKAGE_PREFIX, "action"});
  private static final String PREFIX_EXTRAS = TextUtils.join(".", new String[]{PACKAGE_PREFIX, "extras"});
  private static final String PREFIX_CATEGORY = TextUtils.join(".", new String[]{PACKAGE_PREFIX, "category"});
  private static final String PREFIX_PACKAGE = PACKAGE_PREFIX;
  private static final String EXC_ACTIVITY_OR_FRAGMENT_IS_NULL = "Only one of the activity or fragment mustn't be a null!";
  private static final String GOOGLE_PLAY_APP_URL_FORMAT = "market://details?id=%s";
  private static final String GOOGLE_PLAY_BROWSER_URL_FORMAT = "http://play.google.com/store/apps/details?id=%s";
  private static final int AVAILABLE_PROCESSORS = Runtime.getRuntime().availableProcessors();
  /**
   * With 4 processors this gives 5 core and 8 maximum threads. With 1 processor it gives 2 and 2,
   * so the maximum is never below the core size, which ThreadPoolExecutor requires.
   */
  public static final int CORE_POOL_SIZE = AVAILABLE_PROCESSORS + 1;
  public static final int MAX_POOL_SIZE = 2 * AVAILABLE_PROCESSORS;
  
  /**
   * <p>
   * Wrap action name with a package-like prefix.
   *
   * @param action origin intent's action name.
   * @return wrapped intent's action name.
   */
  public static String wrapAction(String action)
  {
    // With the action "open" the result is PACKAGE_PREFIX + ".action.open".
    return PREFIX_ACTION + "." + action;
  }
  
  /**
   * <p>
   * Wrap category name with a package-like prefix.
   *
   * @param category origin intent's category name.
   * @return wrapped intent's category name.
   */
  public static String wrapCategory(String category)
  {
    // With the category "main" the result is PACKAGE_PREFIX + ".category.main".
    return PREFIX_CATEGORY + "." + category;
  }
  
  /**
   * <p>
   * Wrap extra name with a package-like prefix.
   *
   * @param extra origin extra name.
   * @return wrapped extra's name.
   */
  public static String wrapExtra(String extra)
  {
    // With the extra "id" the result is PACKAGE_PREFIX + ".extras.id". logBnd strips this prefix
    // back off when it prints keys.
    return PREFIX_EXTRAS + "." + extra;
  }
  
  /**
   * <p>
   * Check whether activity or fragment is not null.
   * <strong>Only one of that can be a null!</strong>
   *
   * @param activity activity to check.
   * @param fragment fragment to check.
   * @throws IllegalArgumentException if both represents as null.
   */
  private static void checkActivityAndFragmentNotNull(final FragmentActivity activity, final Fragment fragment)
  {
    // Only the case where both are null is rejected. When both are set, the callers use the
    // fragment.
    if (activity == null && fragment == null)
    {
      throw new IllegalArgumentException(EXC_ACTIVITY_OR_FRAGMENT_IS_NULL);
    }
  }
  
  /**
   * <p>
   * Retrieves context from fragment (if set) or activity (otherwise).
   * <strong>Only one of further parameters can be a null!</strong>
   *
   * @param activity to retrieve context if fragment is not present.
   * @param fragment to retrieve context if presents.
   * @return determined context.
   * @throws IllegalArgumentException if both parameters are null.
   */
  public static Context getContext(final FragmentActivity activity, final Fragment fragment)
  {
    checkActivityAndFragmentNotNull(activity, fragment);
    // When both are given, the fragment wins. A fragment that is not attached yields a null
    // context.
    return fragment != null ? fragment.getContext() : activity;
  }
  
  /**
   * <p>
   * Retrieves fragment manager from fragment (if set) or activity (otherwise).
   * <strong>Only one of further parameters can be a null!</strong>
   *
   * @param activity to retrieve fragment manager if fragment is not present.
   * @param fragment to retrieve fragment manager if presents.
   * @return determined fragment manager.
   * @throws IllegalArgumentException if both parameters are null.
   */
  public static FragmentManager getFragmentManager(final FragmentActivity activity, final Fragment fragment)
  {
    checkActivityAndFragmentNotNull(activity, fragment);
    // The fragment route uses the manager the fragment belongs to, not its child manager.
    return fragment != null ? fragment.getFragmentManager() : activity.getSupportFragmentManager();
  }
  
  /**
   * <p>
   * Retrieves loader manager from fragment (if set) or activity (otherwise).
   * <strong>Only one of further parameters can be a null!</strong>
   *
   * @param activity to retrieve loader manager if fragment is not present.
   * @param fragment to retrieve loader manager if presents.
   * @return determined loader manager.
   * @throws IllegalArgumentException if both parameters are null.
   */
  public static LoaderManager getLoaderManager(final FragmentActivity activity, final Fragment fragment)
  {
    checkActivityAndFragmentNotNull(activity, fragment);
    return fragment != null ? fragment.getLoaderManager() : activity.getSupportLoaderManager();
  }
  
  /**
   * <p>
   * Start activity for result from passed fragment or activity.
   * <strong>Only one of further parameters can be a null!</strong>
   *
   * @param activity    to start activity if fragment is not present.
   * @param fragment    to start activity if presents.
   * @param intent      to launch activity with it.
   * @param requestCode to start activity for.
   * @param options     to pass additional launch parameters.
   * @throws IllegalArgumentException if both parameters are null.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public static void startActivityForResult(final FragmentActivity activity, final Fragment fragment, final Intent intent, final int requestCode, @Nullable final Bundle options)
  {
    checkActivityAndFragmentNotNull(activity, fragment);
    if (fragment != null)
    {
      fragment.startActivityForResult(intent, requestCode, options);
    }
    else
    {
      activity.startActivityForResult(intent, requestCode, options);
    }
  }
  
  /**
   * <p>
   * Start activity from passed fragment or activity.
   * <strong>Only one of further parameters can be a null!</strong>
   *
   * @param activity to start activity if fragment is not present.
   * @param fragment to start activity if presents.
   * @param intent   to launch activity with it.
   * @param options  to pass additional launch parameters.
   * @throws IllegalArgumentException if both parameters are null.
   */
  public static void startActivity(final FragmentActivity activity, final Fragment fragment, final Intent intent, @Nullable final Bundle options)
  {
    checkActivityAndFragmentNotNull(activity, fragment);
    if (fragment != null)
    {
      fragment.startActivity(intent, options);
    }
    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
    {
      activity.startActivity(intent, options);
    }
  }
  
  /**
   * <p>
   * Show standard's application settings screen.
   *
   * @param activity    to start activity if fragment is not present.
   * @param fragment    to start activity if presents.
   * @param requestCode to receive the result with.
   */
  public static void showStandardApplicationSettings(final FragmentActivity activity, final Fragment fragment, final int requestCode)
  {
    // getContext runs while the intent is being built, so two nulls throw IllegalArgumentException
    // before any activity is started.
    startActivityForResult(activity, fragment,
        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext(activity, fragment).getPackageName())).addCategory(Intent.CATEGORY_DEFAULT)
        , requestCode, null);
  }
  
  /**
   * <p>
   * Open the provider Google Play (if presents) or web-browser application to the current application page.
   *
   * @param activity from which parameter is coming from.
   * @param fragment from which parameter is coming from.
   */
  public static void openMeOnGooglePlay(final FragmentActivity activity, final Fragment fragment)
  {
    final String applicationIdentifier = getContext(activity, fragment).getPackageName();
    try
    {
      // The market scheme is handled by the Play Store app. If nothing handles it, the http store
      // page is opened instead.
      Utils.startActivity(activity, fragment, new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.ENGLISH, GOOGLE_PLAY_APP_URL_FORMAT, applicationIdentifier))), null);
    }
    catch (final ActivityNotFoundException anfe)
    {
      Utils.startActivity(activity, fragment, new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.ENGLISH, GOOGLE_PLAY_BROWSER_URL_FORMAT, applicationIdentifier))), null);
    }
  }
  
  /**
   * <p>
   * Requests permissions to be granted to this application.
   * <strong>Only one of further parameters can be a null!</strong>
   *
   * @param activity    to start activity if fragment is not present.
   * @param fragment    to start activity if presents.
   * @param permissions array to process.
   * @param requestCode from which method was invoked.
   * @throws IllegalArgumentException if both parameters are null.
   */
  public static void requestPermissions(final FragmentActivity activity, final Fragment fragment, @NonNull final String[] permissions, final int requestCode)
  {
    checkActivityAndFragmentNotNull(activity, fragment);
    if (fragment != null)
    {
      // When the request is made through the fragment, its result goes to the fragment's
      // onRequestPermissionsResult and not to the activity's.
      fragment.requestPermissions(permissions, requestCode);
    }
    else
    {
      ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
  }
  
  /**
   * <p>
   * Gets whether you should show UI with rationale for requesting a permission.
   * <strong>Only one of further parameters can be a null!</strong>
   *
   * @param activity   to start activity if fragment is not present.
   * @param fragment   to start activity if presents.
   * @param permission to display UI for.
   * @return true if you should show UI with rationale, false otherwise.
   * @throws IllegalArgumentException if both parameters are null.
   */
  public static boolean shouldShowRequestPermissionRationale(final FragmentActivity activity, final Fragment fragment, @NonNull final String permission)
  {
    // Below Marshmallow this returns false before the null check, so passing two nulls does not
    // throw here.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
    {
      return false;
    }
    checkActivityAndFragmentNotNull(activity, fragment);
    return fragment != null ? fragment.shouldShowRequestPermissionRationale(permission) : ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
  }
  
  /**
   * <p>
   * Determine whether you have been granted a particular permission.
   * <strong>Only one of further parameters can be a null!</strong>
   *
   * @param activity   to start activity if fragment is not present.
   * @param fragment   to start activity if presents.
   * @param permission name of the permission.
   * @return {@link android.content.pm.PackageManager#PERMISSION_GRANTED} if you have the
   * permission, or {@link android.content.pm.PackageManager#PERMISSION_DENIED} if not.
   * @throws IllegalArgumentException if both parameters are null.
   */
  public static int checkSelfPermission(final FragmentActivity activity, final Fragment fragment, @NonNull final String permission)
  {
    // The result is PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED, not a boolean.
    return ContextCompat.checkSelfPermission(getContext(activity, fragment), permission);
  }
  
  /**
   * <p>
   * Copies file from input stream to output.
   *
   * @param inputStream  to read file content from.
   * @param outputNewFIle to write out content.
   * @throws IOException if it occurs.
   */
  public static void copyFile(final InputStream inputStream, final File outputNewFIle) throws IOException
  {
    final FileOutputStream outputStream = new FileOutputStream(outputNewFIle);
    try
    {
      final byte[] buf = new byte[8 * 1024];
      int len;
      // The loop stops at the first read that returns no bytes, which includes end of stream.
      while ((len = inputStream.read(buf)) > 0)
      {
        outputStream.write(buf, 0, len);
      }
    }
    finally
    {
      // The input stream is closed here as well, so the caller must not reuse it.
      try
      {
        inputStream.close();
      }
      finally
      {
        outputStream.close();
      }
    }
  }
  
  /**
   * <p>
   * Wrapper on deprecated method {@link Html#fromHtml(String)} to take into account new approach of SDK >= 24.
   *
   * @param text to convert to HTML representation.
   * @return result spanned.
   */
  @SuppressLint("NewApi")
  public static Spanned fromHtmlCompat(final String text)
  {
    // From Nougat on, FROM_HTML_MODE_LEGACY keeps the behaviour of the one-argument call used on
    // older versions. The version check is why NewApi is suppressed.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Html.fromHtml(text) : Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
  }
  
  /**
   * <p>
   * Logs {@link Bundle} content into logcat, if any.
   * <strong>Note:</strong> It is applicable only for {@link Log#VERBOSE} log level.
   *
   * @param TAG   logger tag.
   * @param force whether the bundle must be logged.
   * @param bnd   bundle to log out.
   */
  public static void logBnd(final String TAG, final boolean force, final Bundle bnd)
  {
    // Logging happens only when force is true, whatever the log level is set to.
    if (!force)
    {
      return;
    }
    Log.v(TAG, "/*** Bundle ***");
    final Set<String> keys = bnd.keySet();
    for (final String key : keys)
    {
      // Only the part after the last dot is logged, so the key PREFIX_EXTRAS + ".id" prints as
      // "id". A key with no dot gives lastIndexOf -1, and the whole key is printed.
      Log.v(TAG, " * " + key.substring(key.lastIndexOf(".") + 1) + ": " + bnd.get(key));
    }
    Log.v(TAG, " **************/");
  }
  
  /**
   * <p>
   * Logs data to Logcat according to passed parameters. In most cases it is using just to LOG with a
   * huge parametrized messages.
   *
   * @param level  log level.
   * @param tag    log tag.
   * @param locale to format with message.
   * @param text   text to format and to log it out.
   * @param args   if there are any.
   */
  public static void log(@LogLevel final int level, @NonNull final String tag, @NonNull final Locale locale, @NonNull final String text, final Object... args)
  {
    // Without arguments the text is printed as it is, so a literal '%' in it is never read as a
    // format specifier.
    if (args == null || args.length == 0)
    {
      Log.println(level, tag, text);
    }
    else
    {
      Log.println(level, tag, String.format(locale, text, args));
    }
  }
  
  /**
   * <p>
   * Logs data to Logcat according to passed parameters.
   *
   * @param level     log level.
   * @param tag       log tag.
   * @param throwable exception.
   */
  public static void log(@LogLevel final int level, @NonNull final String tag, @NonNull final Throwable throwable)
  {
    final String message = throwable.getMessage();
    // A null or empty message falls back to the full stack trace, so the log line is never blank.
    if (!TextUtils.isEmpty(message))
    {
      Log.println(level, tag, message);
    }
    else
    {
      Log.println(level, tag, Log.getStackTraceString(throwable));
    }
  }
  
  /**
   * <p>
   * Copies all bytes from there input stream to output.
   *
   * @param input  stream to get content from.
   * @param out    stream to put content to.
   * @param buffer where to keep temporary chunk for writing-to/reading-from streams.
   * @return <code>true</code> if content was successfully copied,<code>false</code> in otherwise.
   */
  public static boolean copyInToOut(@NonNull final InputStream input, @NonNull final OutputStream out, @Nullable final BuffersPool buffer)
  {
    // A pooled buffer is used when one is given. Otherwise a fresh buffer is allocated for this
    // call.
    final byte[] properBuf = buffer != null ? buffer.getBuffer() : BuffersPool.newBuffer();
    boolean res;
    try
    {
      for (int record; (record = input.read(properBuf)) != -1; )
      {
        out.write(properBuf, 0, record);
      }
      res = true;
    }
    catch (final IOException cause)
    {
      // A read or write failure is reported by the return value and is not rethrown.
      res = false;
    }
    finally
    {
      // Both streams are closed on success and on failure, so the caller must not use them
      // afterwards.
      Util.closeQuietly(input);
      Util.closeQuietly(out);
    }
    return res;
  }
  
  /**
   * <p>
   * Prepare common pool for async tasks.
   *
   * @return fresh executor.
   */
  public static ExecutorService newExecutor()
  {
    // Because the work queue is unbounded, the pool grows only to CORE_POOL_SIZE threads, and
    // further tasks wait in the queue instead of starting threads up to MAX_POOL_SIZE. The zero
    // keep-alive applies only to threads above the core size.
    return new ThreadPoolExecutor(CORE_POOL_SIZE /* core pool size */,
        MAX_POOL_SIZE /* max pool size */,
        0L, TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue<Runnable>());
  }
  
  /**
   * <p>
   * Forces executor to stop, waits for timeout and returns terminate result.
   *
   * @param executor service to stop.
   * @param timeout  to wait for executor to become totally done.
   * @param timeUnit to use timeout with.
   * @return result of stopping process.
   */
  @NonNull
  public static TerminateResult stopExecutor(@NonNull final ExecutorService executor, final long timeout, final TimeUnit timeUnit)
  {
    // shutdownNow interrupts running tasks and returns the queued tasks that never started, so the
    // result lists work that was dropped.
    List<Runnable> tasks = executor.shutdownNow();
    TerminateResult result;
    try
    {
      result = new TerminateResult(tasks, executor.awaitTermination(timeout, timeUnit));
    }
    catch (final InterruptedException e)
    {
      Log.w(TAG, e);
      // An interrupted wait is reported as INTERRUPT, keeping the list of dropped tasks.
      result = new TerminateResult(tasks);
    }
    return result;
  }
  
  /**
   * <p>
   * Gives executor to execute passed tasks in formed order, with timeout. If it won't make it, terminates it.
   *
   * @param executor service to stop.
   * @param timeout  to wait for executor to become totally done.
   * @param timeUnit to use timeout with.
   * @return result of stopping process.
   */
  @NonNull
  public static TerminateResult waitExecutor(@NonNull final ExecutorService executor, final long timeout, final TimeUnit timeUnit)
  {
    // shutdown stops new submissions but lets tasks that are already queued keep running until the
    // timeout.
    executor.shutdown();
    // This stays INTERRUPT if awaitTermination is interrupted before it returns.
    @TerminateResult.TerminateCode int result = TerminateResult.TerminateCode.INTERRUPT;
    try
    {
      result = !executor.awaitTermination(timeout, timeUnit) ? TerminateResult.TerminateCode.TIMEOUT : TerminateResult.TerminateCode.NORMAL;
    }
    catch (final InterruptedException e)
    {
      Log.w(TAG, e);
    }
    // After a normal finish shutdownNow returns an empty list. After a timeout or interrupt it
    // interrupts running tasks and returns the queued tasks that never started.
    return new TerminateResult(executor.shutdownNow(), result);
  }
  
  /**
   * This holds the outcome of stopping an executor: the tasks that never ran and a TerminateCode.
   */
  @Keep
  @KeepPublicClassMembers
  public static final class TerminateResult
  {
    @NonNull
    private final List<Runnable> mTasks;
    private final
    @TerminateCode
    int mCode;
    
    private TerminateResult(@NonNull final List<Runnable> tasks)
    {
      mTasks = tasks;
      mCode = TerminateCode.INTERRUPT;
    }
    
    /**
     * The flag is the result of awaitTermination. True means the executor terminated in time and
     * maps to NORMAL, and false maps to TIMEOUT.
     */
    private TerminateResult(@NonNull final List<Runnable> tasks, final boolean terminated)
    {
      mTasks = tasks;
      mCode = !terminated ? TerminateCode.TIMEOUT : TerminateCode.NORMAL;
    }
    
    private TerminateResult(@NonNull final List<Runnable> tasks, final @TerminateCode int code)
    {
      mTasks = tasks;
      mCode = code;
    }
    
    @NonNull
    public final List<Runnable> getTasks()
    {
      return mTasks;
    }
    
    public final
    @TerminateCode
    int getCode()
    {
      return mCode;
    }
    
    @Override
    public final String toString()
    {
      return "TerminateResult{" + "mTasks=" + mTasks + ", " + "mCode=" + mCode + "}";
    }
    
    /**
     * These codes have SOURCE retention, so they are checked only at compile time. At runtime
     * getCode returns a plain int from 0 to 2.
     */
    @IntDef(value = {TerminateCode.NORMAL, TerminateCode.TIMEOUT, TerminateCode.INTERRUPT})
    @Retention(RetentionPolicy.SOURCE)
    @Keep
    @KeepPublicClassMembers
    public @interface TerminateCode
    {
      int NORMAL = 0;
      int TIMEOUT = 1;
      int INTERRUPT = 2;
    }
  }
  
  /**
   * This limits log levels to the android.util.Log priority constants that Log.println accepts.
   */
  @Retention(RetentionPolicy.SOURCE)
  @IntDef(value = {Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.ASSERT})
  @Keep
  @KeepPublicProtectedClassMembers
  public @interface LogLevel
  {
  }
}

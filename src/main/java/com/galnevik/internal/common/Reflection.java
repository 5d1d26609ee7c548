/*
 * Static helpers look up declared methods and fields by name, make them accessible, and read or
 * write their values. This includes static final fields, whose final bit is cleared through the
 * Field class's own modifiers field. Each helper swallows its reflection failures and reports them
 * only as a null result or as no change. The remaining methods are native, with bodies from the
 * library loaded in the static initializer; if that load failed, calling any of them throws
 * UnsatisfiedLinkError. The class cannot be instantiated.
 */
package com.galnevik.internal.common;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.Response;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * This class allow to get or set private or static methods, fields or classes,
 * using Java Reflection. May be used with Android-specific classes also.
 */

@Keep
@KeepPublicProtectedClassMembers
public final class Reflection {

    // region Constants.
    private static final String TAG = "reflection";
    private static final String LOG_FORMAT_LOAD_NATIVE_LIB_FAILED = "Load native library %s failed.";
    // endregion

    // region Initializers
    static {
        // This runs before MODIFIERS is set, because static initializers execute in text order. A
        // failed load is only logged, and only when warn logging is enabled for the tag, so the
        // Java helpers stay usable.
        try {
            System.loadLibrary(TAG);
        } catch (UnsatisfiedLinkError e) {
            if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, "Can't load native library reflection", e);
        }
    }
    /**
     * This is resolved once when the class loads. It is null when the runtime's Field declares no
     * modifiers field, and then setPrivateStaticFinal cannot clear FINAL.
     */
    private static final Field MODIFIERS = getModifiersField();
    // endregion

    private Reflection() {
        // This throws even when the constructor is reached reflectively, so no instance is ever
        // created.
        throw new AssertionError();
    }

    // region Public methods.
    @Nullable
    public static Method getMethodForClass(String className, String methodName, Class<?>... parameterTypes) {
        // Any exception, whether an unknown class, an unknown method or an access failure,
        // produces null instead of being thrown.
        Method method;
        try {
            // Class.forName loads and initializes the class, so its static initializers run here;
            // className must be fully qualified.
            Class<?> cls = Class.forName(className);
            // Only methods that the class itself declares are found; an inherited method yields
            // null.
            method = cls.getDeclaredMethod(methodName, parameterTypes);
            if (method != null) method.setAccessible(true);
        } catch (Exception e) {
            method = null;
        }
        return method;
    }

    /**
     * This is the same lookup for a class that is already loaded, again limited to methods
     * declared by cls itself.
     */
    @Nullable
    public static Method getMethodForClass(Class<?> cls, String methodName, Class<?>... parameterTypes) {
        Method method;
        try {
            method = cls.getDeclaredMethod(methodName, parameterTypes);
            if (method != null) method.setAccessible(true);
        } catch (Exception e) {
            method = null;
        }
        return method;
    }

    /**
     * Reads a static field's value, boxing primitives. The result is null when the field is
     * missing or cannot be read, which a caller cannot tell apart from a field that holds null.
     */
    @Nullable
    public static Object getStaticFieldOfClass(Class<?> cls, String fieldName) {
        Object staticField = null;
        try {
            Field field = cls.getDeclaredField(fieldName);
            field.setAccessible(true);
            staticField = field.get(null);
        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException ignored) {
        }
        return staticField;
    }

    /**
     * Returns the field made accessible so the caller can get or set it on any instance, or null
     * when cls declares no such field.
     */
    @Nullable
    public static Field getPrivateField(Class<?> cls, String fieldName) {
        Field privateField = null;
        try {
            privateField = cls.getDeclaredField(fieldName);
            if (privateField != null) privateField.setAccessible(true);
        } catch (NoSuchFieldException | IllegalArgumentException ignored) {
        }
        return privateField;
    }

    /**
     * The field is looked up on the receiver's runtime class, so a field declared only in a
     * superclass is not found and nothing happens; a value of the wrong type is also dropped
     * without notice.
     */
    public static void setPrivateField(Object receiver, String fieldName, Object value) {
        try {
            Field field = receiver.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(receiver, value);
        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException ignored) {
        }
    }

    /**
     * Writes a static field even if it is final, because clearing FINAL in its modifiers stops
     * Field.set from rejecting it. Example: modifiers 0x18 for static final, masked with ~0x10,
     * become 0x08 for static only. Without MODIFIERS, the set on a final field fails and the
     * failure is ignored.
     */
    public static void setPrivateStaticFinal(Class<?> cls, String fieldName, Object value) {
        try {
            Field field = cls.getDeclaredField(fieldName);
            field.setAccessible(true);
            if (MODIFIERS != null) MODIFIERS.setInt(field, field.getModifiers() & ~Modifier.FINAL);
            field.set(null, value);
        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException ignored) {
        }
    }

    /**
     * Fetches the private modifiers field of Field and makes it writable, returning null on
     * runtimes that do not declare it.
     */
    private static Field getModifiersField() {
        Field field = null;
        try {
            field = Field.class.getDeclaredField("modifiers");
            field.setAccessible(true);
        } catch (NoSuchFieldException ignored) {
        }
        return field;
    }

    /**
     * These native methods need the library loaded above. Each RequiresApi gives the lowest
     * platform level for its method, and CheckResult marks results that callers are expected to
     * use.
     */
    @CheckResult
    @NonNull
    @RequiresApi(value = Build.VERSION_CODES.BASE)
    public static native ContentValues bundleToValues(@NonNull Bundle bundle);

    @RequiresApi(value = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static native void setCursorExtras(@NonNull Cursor cursor, @NonNull Bundle cursorExtras);

    @CheckResult
    @NonNull
    @RequiresApi(value = Build.VERSION_CODES.BASE)
    public static native ContentValues getContentProviderOperationValues(@NonNull ContentProviderOperation op);

    @CheckResult
    @Nullable
    @RequiresApi(value = Build.VERSION_CODES.BASE)
    public static native Bundle getCursorExtras(@NonNull Cursor cursor);

    @CheckResult
    @RequiresApi(value = Build.VERSION_CODES.BASE)
    public static native boolean fullyUnlock(@NonNull LinkedBlockingQueue<?> queue);

    @CheckResult
    @RequiresApi(value = Build.VERSION_CODES.BASE)
    public static native boolean fullyLock(@NonNull LinkedBlockingQueue<?> queue);

    @CheckResult
    @RequiresApi(value = Build.VERSION_CODES.BASE)
    public static native boolean isFragmentCreated(@NonNull Fragment fragment);

    @CheckResult
    @Nullable
    @RequiresApi(value = Build.VERSION_CODES.BASE)
    public static native Cursor getLoaderCursor(@NonNull CursorLoader loader);

    @CheckResult
    @Nullable
    @RequiresApi(value = Build.VERSION_CODES.BASE)
    public static native Loader<Cursor>.ForceLoadContentObserver getLoaderObserver(@NonNull CursorLoader loader);

    @CheckResult
    @RequiresApi(value = Build.VERSION_CODES.BASE)
    public static native Response.Builder newResponseBuilder(@NonNull Response response);

    @CheckResult
    @RequiresApi(value = Build.VERSION_CODES.LOLLIPOP)
    public static native boolean update(@NonNull ColorMatrixColorFilter filter);
    // endregion

}

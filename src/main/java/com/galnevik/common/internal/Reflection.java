/*
 * Looks up methods and fields through reflection, makes them accessible, and reads or writes their
 * values. Each helper catches its expected lookup and access exceptions and then returns null or
 * does nothing, so callers must treat a null result or an unchanged field as failure. The shared
 * MODIFIERS handle is resolved once when the class loads. setPrivateStaticFinal uses it to clear
 * the final bit before writing a static field.
 */
package com.galnevik.common.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class Reflection {

    /**
     * Handle to the internal modifiers field of Field itself, or null when the runtime does not
     * expose it.
     */
    private static final Field MODIFIERS = getModifiersField();


    private Reflection() {
        // Constructor for avoiding instantiation
    }


    /**
     * Resolves the class by name, then the method declared directly on it, so inherited methods
     * are not found. Any failure, including an unknown class name, returns null.
     */
    public static Method getMethodForClass(@NonNull String className,
                                           @NonNull String methodName,
                                           @Nullable Class<?>... paramTypes) {
        try {
            Class<?> clazz = Class.forName(className);
            Method method = clazz.getDeclaredMethod(methodName, paramTypes);
            if (method != null) {
                method.setAccessible(true);
            }
            return method;
        } catch (Exception e) {
            return null;
        }
    }

    public static Method getMethodForClass(@NonNull Class<?> clazz,
                                           @NonNull String methodName,
                                           @Nullable Class<?>... paramTypes) {
        try {
            Method method = clazz.getDeclaredMethod(methodName, paramTypes);
            if (method != null) {
                method.setAccessible(true);
            }
            return method;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads a static field by passing null as the receiver. A missing field and a field whose
     * value is null both yield null.
     */
    public static Object getStaticFieldOfClass(@NonNull Class<?> clazz,
                                               @NonNull String fieldName) {
        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(null);
        } catch (NoSuchFieldException | IllegalAccessException |
                IllegalArgumentException e) {
            return null;
        }
    }

    public static Field getPrivateField(@NonNull Class<?> clazz,
                                        @NonNull String fieldName) {
        try {
            Field field = clazz.getDeclaredField(fieldName);
            if (field != null) {
                field.setAccessible(true);
            }
            return field;
        } catch (NoSuchFieldException | IllegalArgumentException e) {
            return null;
        }
    }

    public static void setPrivateField(@NonNull Object object,
                                       @NonNull String fieldName,
                                       @Nullable Object value) {
        try {
            // Only fields declared on the object's runtime class are searched, so for a field
            // inherited from a superclass the call does nothing.
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(object, value);
        } catch (NoSuchFieldException | IllegalAccessException |
                IllegalArgumentException e) {
        }
    }

    public static void setPrivateStaticFinal(@NonNull Class<?> clazz,
                                             @NonNull String name,
                                             @Nullable Object value) {
        try {
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            // Clearing the FINAL bit in the field's modifiers lets the following set succeed on a
            // static final field. When MODIFIERS is null the bit stays set, and any resulting
            // IllegalAccessException is swallowed.
            if (MODIFIERS != null) {
                MODIFIERS.setInt(field, field.getModifiers() & ~Modifier.FINAL);
            }
            field.set(null, value);
        } catch (NoSuchFieldException | IllegalAccessException |
                IllegalArgumentException e) {
        }
    }


    /**
     * Fetches the modifiers field of Field once. A missing field leaves the result null instead of
     * failing class initialization.
     */
    private static Field getModifiersField() {
        Field field = null;
        try {
            field = Field.class.getDeclaredField("modifiers");
            field.setAccessible(true);
        } catch (NoSuchFieldException e) {
        }
        return field;
    }
}

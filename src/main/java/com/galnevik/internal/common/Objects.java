package com.galnevik.internal.common;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * The few {@link java.util.Objects} helpers the library uses, plus {@link Math#toIntExact(long)}.
 */
@Keep
@KeepPublicProtectedClassMembers
public final class Objects {

    private Objects() {throw new AssertionError();}

    public static boolean equals(Object a, Object b) {return java.util.Objects.equals(a, b);}

    public static String toString(Object o) {return String.valueOf(o);}

    public static <T> T requireNonNull(T obj) {return java.util.Objects.requireNonNull(obj);}

    /**
     * @throws ArithmeticException when the value doesn't fit in an int.
     */
    public static int toIntExact(long value) {return Math.toIntExact(value);}
}

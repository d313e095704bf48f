package com.garvevik.chickadee;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /** Equality where two nulls are equal and null differs from any object. */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}

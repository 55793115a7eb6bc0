/*
 * Compares two objects by equals, treating two nulls as equal.
 */
package com.tallador.SubmarineSoundsLite;

/**
 * Null-safe equality.
 */
public final class EqualsUtil {

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}

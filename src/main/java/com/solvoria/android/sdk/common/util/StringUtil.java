package com.solvoria.android.sdk.common.util;

/**
 * Blank checks for strings: null, empty or only whitespace counts as blank.
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }
}

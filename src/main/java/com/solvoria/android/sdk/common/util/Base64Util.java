/*
 * Passes text and flags straight to android.util.Base64, so callers choose padding, line wrapping
 * and alphabet with its own flag constants.
 */
package com.solvoria.android.sdk.common.util;

import android.util.Base64;

/**
 * Base64 on android.util.Base64 (flags as there).
 */
public final class Base64Util {

    private Base64Util() {
    }

    public static byte[] decode(String text, int flags) {
        return Base64.decode(text, flags);
    }

    public static String encode(byte[] data, int flags) {
        return Base64.encodeToString(data, flags);
    }
}

/*
 * Routes the SDK's log lines to android.util.Log: the d overloads write only while Config.IS_DEBUG
 * is true, and the e overloads always write.
 */
package com.solvoria.android.sdk.common.util;

import android.util.Log;

import com.solvoria.android.sdk.common.Config;

/**
 * The SDK's log: debug lines only when Config.IS_DEBUG, errors always.
 */
public final class AmLog {

    private AmLog() {
    }

    public static void d(String tag, String format, Object... args) {
        if (Config.IS_DEBUG) {
            // Without args the format is logged as it stands, so a message holding '%' never goes
            // through String.format.
            Log.d(tag, args.length == 0 ? format : String.format(format, args));
        }
    }

    public static void d(String tag, Throwable t) {
        if (Config.IS_DEBUG) {
            Log.d(tag, String.valueOf(t.getMessage()), t);
        }
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t.getMessage()), t);
    }
}

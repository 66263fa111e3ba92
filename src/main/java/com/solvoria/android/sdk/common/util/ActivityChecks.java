/*
 * Tells whether an activity exists and is neither finishing nor, where the platform can detect it,
 * destroyed.
 */
package com.solvoria.android.sdk.common.util;

import android.app.Activity;
import android.os.Build;

/**
 * Whether an activity can still show UI.
 */
public final class ActivityChecks {

    private ActivityChecks() {
    }

    public static boolean isAvailable(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        // isDestroyed needs API 17; older versions skip that check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed();
    }
}

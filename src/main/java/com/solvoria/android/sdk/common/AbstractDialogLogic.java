package com.solvoria.android.sdk.common;

import android.os.Handler;
import android.os.Looper;

/**
 * Base of the logics that open the SDK's dialogs: at most one SDK dialog is open at a time, and
 * dialogs are opened on the UI thread.
 */
abstract class AbstractDialogLogic {

    /** @return false while another SDK dialog is shown (or about to be) */
    protected boolean canOpenDialog() {
        return !AbstractOAuthDialogFragment.isAnyOpen();
    }

    /** Runs now when on the UI thread, else posts to it. */
    protected void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}

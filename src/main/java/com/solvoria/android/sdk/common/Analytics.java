/*
 * Registration steps are recorded by passing an Event to track, which writes it as a debug log
 * line tagged with this class's simple name.
 */
package com.solvoria.android.sdk.common;

import com.solvoria.android.sdk.common.util.AmLog;

/**
 * The SDK's own event log for the registration steps.
 */
final class Analytics {

    private static final String TAG = Analytics.class.getSimpleName();

    enum Event {
        AMEROKU_ENTRY, AMEROKU_CONFIRM, AMEROKU_COMPLETED, AMEROKU_MAILER, ACCOUNTS_ENTRY, ACCOUNTS_COMPLETED
    }

    private Analytics() {
    }

    static void track(Event event) {
        AmLog.d(TAG, "track %s", event);
    }
}

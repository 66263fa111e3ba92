/*
 * Stand-in for Crashlytics' core (com.crashlytics.android.core), which no registry serves:
 * logException writes the exception to the log. Only what the app calls.
 */
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {

    public void logException(Throwable throwable) {
        Log.w("Crashlytics", "logged exception", throwable);
    }
}

/*
 * Stand-in for Crashlytics (com.crashlytics.android), which no registry serves: a Fabric kit whose
 * core logs the exceptions it is given. It works whether or not Fabric.with ran.
 */
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static Crashlytics instance;

    public final CrashlyticsCore core = new CrashlyticsCore();

    public Crashlytics() {
        synchronized (Crashlytics.class) {
            if (instance == null) {
                instance = this;
            }
        }
    }

    public static synchronized Crashlytics getInstance() {
        if (instance == null) {
            instance = new Crashlytics();
        }
        return instance;
    }
}

/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics, Play services), which no
 * registry serves: one instance per process that makes trackers, keeps the opt-out flag and logs
 * activity starts and stops. Only what the app calls.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private boolean appOptOut;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A tracker configured by the given R.xml resource. */
    public Tracker newTracker(int configResId) {
        return new Tracker(this, configResId);
    }

    public boolean getAppOptOut() {
        return appOptOut;
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    public boolean isDryRunEnabled() {
        return false;
    }

    public void reportActivityStart(Activity activity) {
        Log.i("GoogleAnalytics", "activity start " + activity.getClass().getName());
    }

    public void reportActivityStop(Activity activity) {
        Log.i("GoogleAnalytics", "activity stop " + activity.getClass().getName());
    }
}

/*
 * Stand-in for Firebase Analytics (com.google.firebase.analytics), which no registry serves:
 * logEvent() logs each event and keeps it in LOGGED. Only what the app calls.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {

    /** Every event logged in this process: its name, then its parameters. */
    public static final List<String> LOGGED = Collections.synchronizedList(new ArrayList<>());

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        String event = name + " " + params;
        Log.i("FirebaseAnalytics", event);
        LOGGED.add(event);
    }
}

/*
 * Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics, Play services), which
 * no registry serves: send() logs each hit with the current screen name and keeps it in SENT
 * unless the app opted out. Only what the app calls.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    /** Every hit sent in this process, in order. */
    public static final List<Map<String, String>> SENT = Collections.synchronizedList(new ArrayList<>());

    private final GoogleAnalytics analytics;
    private final int configResId;
    private String screenName;

    Tracker(GoogleAnalytics analytics, int configResId) {
        this.analytics = analytics;
        this.configResId = configResId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        if (analytics.getAppOptOut()) {
            return;
        }
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&cd", screenName);
        hit.put("tracker", Integer.toHexString(configResId));
        Log.i("GoogleAnalytics", "hit " + hit);
        SENT.add(hit);
    }
}

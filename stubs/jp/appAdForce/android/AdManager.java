/*
 * Stand-in for the Fox ad-measurement SDK's AdManager (jp.appAdForce.android), which no registry
 * serves: logs each conversion it is sent and keeps it in SENT. Only what the app calls.
 */
package jp.appAdForce.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdManager {

    /** Everything the Fox stand-ins were sent in this process, as "kind value" lines. */
    public static final List<String> SENT = Collections.synchronizedList(new ArrayList<>());

    public AdManager(Context context) {
    }

    static void record(String kind, Object value) {
        Log.i("Fox", kind + " " + value);
        SENT.add(kind + " " + value);
    }

    public void sendConversion(String url) {
        record("conversion", url);
    }

    public void sendConversionWithCAReward(String url) {
        record("conversionWithCAReward", url);
    }

    public void setUrlScheme(Intent intent) {
        record("urlScheme", intent == null ? null : intent.getData());
    }

    public void sendReengagementConversion(Intent intent) {
        record("reengagement", intent == null ? null : intent.getData());
    }
}

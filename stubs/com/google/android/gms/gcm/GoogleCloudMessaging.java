/*
 * Stand-in for Google Cloud Messaging (com.google.android.gms.gcm, Play services), which no
 * registry serves and whose service Google has shut down: register() issues a registration id per
 * app and sender ids and keeps it for the process; getMessageType() reads the type of an intent
 * that the push service delivers (see GcmReceiver). Only what the app calls.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    /** package + sender ids → registration id. */
    private static final Map<String, String> REGISTRATIONS = new ConcurrentHashMap<>();

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || Arrays.asList(senderIds).contains("")) {
            throw new IOException("INVALID_SENDER");
        }
        String key = context.getPackageName() + "/" + String.join(",", senderIds);
        String id = REGISTRATIONS.computeIfAbsent(key, k -> "gcm-" + UUID.randomUUID());
        Log.i("GCM", "registered " + key + " as " + id);
        return id;
    }

    /** The intent's "message_type" extra; a plain message carries none. */
    public String getMessageType(Intent intent) {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}

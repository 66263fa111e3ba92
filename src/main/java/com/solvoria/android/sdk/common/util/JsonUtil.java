/*
 * Converts between objects and JSON text with a new JsonParser for each call, returning null
 * instead of throwing.
 */
package com.solvoria.android.sdk.common.util;

import com.solvoria.android.sdk.common.http.json.JsonParser;

import org.json.JSONException;

/**
 * JSON text of plain objects through JsonParser; null where the object or text is unusable.
 */
public final class JsonUtil {

    private static final String TAG = JsonUtil.class.getSimpleName();

    private JsonUtil() {
    }

    public static String toJson(Object value) {
        try {
            // A null value gives null without making a parser.
            return value == null ? null : new JsonParser().toJson(value);
        } catch (JSONException e) {
            AmLog.e(TAG, e);
            return null;
        }
    }

    public static <T> T fromJson(String json, Class<T> type) {
        if (StringUtil.isBlank(json)) {
            return null;
        }
        // Blank text has already returned null; a parse failure is logged only while debugging,
        // whereas toJson errors are always logged.
        try {
            return new JsonParser().parse(json, type);
        } catch (JSONException | RuntimeException e) {
            AmLog.d(TAG, e);
            return null;
        }
    }
}

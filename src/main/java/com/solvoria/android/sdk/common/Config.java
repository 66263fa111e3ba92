package com.solvoria.android.sdk.common;

import java.util.ResourceBundle;

/**
 * The SDK's settings, read once from solvoria.properties. SKELETON: the SDK issue completes it.
 */
public class Config {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("solvoria");

    public static final boolean IS_DEBUG = Boolean.parseBoolean(get("IS_DEBUG"));

    public static final String AUTHORIZE_URL = get("AUTHORIZE_URL");

    public static final String REDIRECT_URL = get("REDIRECT_URL");

    private static String get(String key) {
        return BUNDLE.containsKey(key) ? BUNDLE.getString(key).trim() : "";
    }
}

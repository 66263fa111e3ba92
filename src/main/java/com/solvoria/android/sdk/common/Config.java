package com.solvoria.android.sdk.common;

import java.util.ResourceBundle;

/**
 * The SDK's settings, read once from solvoria.properties (bundle "solvoria").
 */
public class Config {

    private static final ResourceBundle BUNDLE = BundleRegistry.loadBundle("solvoria");

    public static final boolean IS_DEBUG = Boolean.parseBoolean(get("IS_DEBUG"));

    /** May be empty: the authorize URL is then Constants.DAUTH_SERVER_URL + "authorize". */
    public static final String AUTHORIZE_URL = get("AUTHORIZE_URL");

    public static final String REDIRECT_URL = get("REDIRECT_URL");

    public static final String CLIENT_ID = get("CLIENT_ID");

    public static final String SCOPE = get("SCOPE");

    /** null when the key is missing. */
    public static final String APP_ID = getOrNull("APP_ID");

    /** null when the key is missing. */
    public static final String SCHEME_SUFFIX = getOrNull("SCHEME_SUFFIX");

    public static final boolean SSO_ENABLE = Boolean.parseBoolean(get("SSO_ENABLE"));

    /** The package of the SSO app (empty: none). */
    public static final String SSO_APP_PACKAGE = get("SSO_APP_PACKAGE");

    public static final boolean SET_REDIRECT_URL = Boolean.parseBoolean(get("SET_REDIRECT_URL"));

    public static final String CALLBACK_URL = get("CALLBACK_URL");

    public static final String CONNECT_CALLBACK_URL = get("CONNECT_CALLBACK_URL");

    public static final String REAUTH_REDIRECT_URL = get("REAUTH_REDIRECT_URL");

    /** The app's own custom-scheme URL (ending "/") that the browser returns to. */
    public static final String DAUTH_REDIRECT_URL = get("DAUTH_REDIRECT_URL");

    static String get(String key) {
        return BUNDLE.containsKey(key) ? BUNDLE.getString(key).trim() : "";
    }

    private static String getOrNull(String key) {
        return BUNDLE.containsKey(key) ? get(key) : null;
    }
}

package com.solvoria.android.sdk.common;

/**
 * Header values of the SDK's API requests.
 */
public final class HttpHeader {

    private HttpHeader() {
    }

    public static String getValueUserAgent() {
        return Solvoria.getUserAgent();
    }

    /** The responses may come gzip-compressed (ApiExecutor unpacks them). */
    public static boolean isAcceptGzip() {
        return true;
    }

    public static String getValueAcceptGzip() {
        return "gzip";
    }

    /** @return "Bearer &lt;access token&gt;" of the stored token, or null when none is stored */
    public static String getValueAuthorize(Solvoria client) {
        OAuthToken token = client.getOAuthToken();
        return token == null || token.getAccessToken() == null ? null : "Bearer " + token.getAccessToken();
    }
}

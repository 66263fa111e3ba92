package com.solvoria.android.sdk.common;

/**
 * One cookie of a CallbackResponse (JSON keys: name, value, maxAge in seconds, path, domain,
 * secured).
 */
class CallbackCookie {

    private String name;

    private String value;

    private long maxAge;

    private String path;

    private String domain;

    private Boolean secured;

    String getName() {
        return name;
    }

    String getValue() {
        return value;
    }

    Long getMaxAgeSeconds() {
        return maxAge;
    }

    String getPath() {
        return path;
    }

    String getDomain() {
        return domain;
    }

    Boolean getSecured() {
        return secured;
    }
}

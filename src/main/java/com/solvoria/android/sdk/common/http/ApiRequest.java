package com.solvoria.android.sdk.common.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A GET request to one of the SDK's servers: URL and headers.
 */
public class ApiRequest {

    final String url;

    final Map<String, String> headers;

    private ApiRequest(Builder builder) {
        url = builder.url;
        headers = new LinkedHashMap<String, String>(builder.headers);
    }

    public static Builder build(String url) {
        return new Builder(url);
    }

    public static class Builder {

        private final String url;

        private final Map<String, String> headers = new LinkedHashMap<String, String>();

        private Builder(String url) {
            this.url = url;
        }

        /** Adds a header; a null value leaves it out. */
        public Builder header(String name, String value) {
            if (value != null) {
                headers.put(name, value);
            }
            return this;
        }

        public ApiRequest create() {
            return new ApiRequest(this);
        }
    }
}

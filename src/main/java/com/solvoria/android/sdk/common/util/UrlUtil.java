package com.solvoria.android.sdk.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * URL encoding helpers.
 */
public final class UrlUtil {

    private UrlUtil() {
    }

    /** @return the encoded text, or null when value is null or the charset is unknown */
    public static String urlEncode(String value, String charset) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, charset);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /** key=value pairs joined by '&', both encoded; a null value gives "key=". */
    public static String convertMapToQueryString(Map<String, String> map, String charset) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(urlEncode(entry.getKey(), charset)).append('=');
            if (entry.getValue() != null) {
                builder.append(urlEncode(entry.getValue(), charset));
            }
        }
        return builder.toString();
    }
}

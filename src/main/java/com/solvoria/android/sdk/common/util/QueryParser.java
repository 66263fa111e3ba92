package com.solvoria.android.sdk.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the parameters of a URL: the query, or the query and the fragment (where an implicit
 * grant puts the token).
 */
public final class QueryParser {

    private QueryParser() {
    }

    /** @return the query's parameters, decoded (empty when none) */
    public static Map<String, String> parseQuery(String url) {
        Map<String, String> map = new HashMap<String, String>();
        if (url != null) {
            int hash = url.indexOf('#');
            String head = hash < 0 ? url : url.substring(0, hash);
            int q = head.indexOf('?');
            if (q >= 0) {
                put(map, head.substring(q + 1));
            }
        }
        return map;
    }

    /** @return the query's and the fragment's parameters; the fragment's win */
    public static Map<String, String> parseParams(String url) {
        Map<String, String> map = parseQuery(url);
        int hash = url == null ? -1 : url.indexOf('#');
        if (hash >= 0) {
            put(map, url.substring(hash + 1));
        }
        return map;
    }

    private static void put(Map<String, String> map, String pairs) {
        for (String pair : pairs.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}

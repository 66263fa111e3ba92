package com.solvoria.android.sdk.common.util;

import android.content.Context;

import org.apache.http.cookie.Cookie;

import java.util.Date;

/**
 * Removes the cookies that the WebView sends to one URL, by expiring each.
 */
public final class CookieCleaner {

    private CookieCleaner() {
    }

    public static void clear(Context context, String url) {
        for (Cookie cookie : CookieUtil.getCookies(context, url)) {
            CookieUtil.setCookie(context, url,
                    CookieUtil.buildSetCookie(cookie.getName(), "", new Date(0), "/", null, null));
        }
    }
}

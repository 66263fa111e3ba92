/*
 * Reads and writes the WebView's cookie jar. Each access gets the jar through manager(), and each
 * write is followed by flush() so that it is persisted. getCookies turns the Cookie header for a
 * URL back into BasicClientCookie objects. buildSetCookie makes the Set-Cookie strings that
 * setCookie and setCookies store.
 */
package com.solvoria.android.sdk.common.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The WebView's cookie jar (android.webkit.CookieManager), shared by the SDK's dialogs.
 */
public final class CookieUtil {

    private CookieUtil() {
    }

    /**
     * Before Lollipop, CookieSyncManager.getInstance() in flush() throws unless createInstance has
     * run, so it runs on every access there.
     */
    private static CookieManager manager(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context);
        }
        return CookieManager.getInstance();
    }

    /**
     * Lollipop and later persist with flush(); older versions sync through the sync manager.
     */
    private static void flush(CookieManager manager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            manager.flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }

    public static void setCookie(Context context, String url, String setCookie) {
        CookieManager manager = manager(context);
        manager.setCookie(url, setCookie);
        flush(manager);
    }

    /** @return the Cookie header the WebView would send to url, or null */
    public static String getCookie(Context context, String url) {
        return manager(context).getCookie(url);
    }

    public static List<Cookie> getCookies(Context context, String url) {
        // Domain defaults to the URL's host and path to "/", since the header carries neither.
        return getCookies(context, url, Uri.parse(url).getHost(), "/");
    }

    /** The cookies sent to url, each given domain and path (the jar does not tell them). */
    public static List<Cookie> getCookies(Context context, String url, String domain, String path) {
        List<Cookie> list = new ArrayList<Cookie>();
        String header = getCookie(context, url);
        if (!TextUtils.isEmpty(header)) {
            // For a header "a=1; b=x=y", pairs split on ';', are trimmed, then split at the first
            // '=' only, so b gets "x=y"; a pair without '=' is dropped.
            for (String pair : header.split(";")) {
                String[] nv = pair.trim().split("=", 2);
                if (nv.length == 2) {
                    BasicClientCookie cookie = new BasicClientCookie(nv[0], nv[1]);
                    cookie.setDomain(domain);
                    cookie.setPath(path);
                    list.add(cookie);
                }
            }
        }
        return list;
    }

    /** A Set-Cookie value; null attributes are left out. */
    public static String buildSetCookie(String name, String value, Date expires, String path, String domain,
                                        Boolean secure) {
        StringBuilder builder = new StringBuilder(name).append('=').append(value == null ? "" : value);
        if (expires != null) {
            // US locale keeps day and month names English on any device, and GMT fixes the zone,
            // so new Date(0) gives "Thu, 01 Jan 1970 00:00:00 GMT".
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            builder.append("; Expires=").append(format.format(expires));
        }
        if (!TextUtils.isEmpty(path)) {
            builder.append("; Path=").append(path);
        }
        if (!TextUtils.isEmpty(domain)) {
            builder.append("; Domain=").append(domain);
        }
        // A null or false secure leaves the flag out.
        if (Boolean.TRUE.equals(secure)) {
            builder.append("; Secure");
        }
        return builder.toString();
    }

    /** A cookie domain (".example.jp" or "example.jp") as the URL of its root. */
    public static String toUrl(String domain) {
        return "http://" + (domain.startsWith(".") ? domain.substring(1) : domain) + "/";
    }

    public static void removeAllCookies(Context context) {
        CookieManager manager = manager(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lollipop and later take an optional callback, none here; older versions only have
            // removeAllCookie.
            manager.removeAllCookies(null);
        } else {
            manager.removeAllCookie();
        }
        flush(manager);
    }

    /** Sets each cookie on its url (map key). */
    public static void setCookies(Context context, Map<String, Cookie> cookies) {
        for (Map.Entry<String, Cookie> entry : cookies.entrySet()) {
            Cookie c = entry.getValue();
            // The map key is the URL the cookie is set on; isSecure() is boxed into the Boolean
            // parameter.
            setCookie(context, entry.getKey(), buildSetCookie(c.getName(), c.getValue(), c.getExpiryDate(),
                    c.getPath(), c.getDomain(), c.isSecure()));
        }
    }
}

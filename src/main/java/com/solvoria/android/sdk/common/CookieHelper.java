/*
 * Reads and writes WebView cookies for the sign-in servers: it blanks the ticket, tstate and
 * site-session cookies, writes DSSO cookies from a map, reads one DSSO cookie back by name, and
 * keeps only the P cookies across a full wipe. Some writes go through CookieUtil and others
 * straight through CookieManager. The direct paths create CookieSyncManager first, then sync, wait
 * 100 ms and restart syncing. Reads parse the name=value string that CookieManager returns into
 * BasicClientCookie objects filled with the caller's domain and path.
 */
package com.solvoria.android.sdk.common;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.solvoria.android.sdk.common.util.AmLog;
import com.solvoria.android.sdk.common.util.CookieUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * manipulate cookie for sso & session.
 * 
 */
final class CookieHelper {

	public static final String TAG = CookieHelper.class.getSimpleName();

	private CookieHelper() {
	}

	/**
	 * delete dauth server session
	 * 
	 * @param context
	 */
	public static void clearSession(Context context) {
		// Logs the current auth cookie before it is blanked, so debug output shows the value being
		// replaced.
		logAuthCookie(context);
		// Clearing reuses the setter with an empty ticket, which writes the cookie with an empty
		// value rather than removing it.
		setTicketCookie(context, "");
	}

	/**
	 * set ticket cookie for dauth server
	 * 
	 * @param context
	 */
	public static void setTicketCookie(Context context, String ticket) {
		// With ticket "abc" this gives TICKET_COOKIE_NAME followed by
		// =abc;Domain=USER_MELVOZA_DOMAIN;Path=/, stored against DAUTH_SERVER_URL.
		String cookieStr = Constants.TICKET_COOKIE_NAME + "=" + ticket + ";Domain="
				+ Constants.USER_MELVOZA_DOMAIN + ";Path=/";
		CookieUtil.setCookie(context, Constants.DAUTH_SERVER_URL, cookieStr);
    	AmLog.d(TAG, "domain : %s", Constants.TICKET_COOKIE_NAME);
    	logAuthCookie(context);
	}

	private static void logAuthCookie(Context context) {
		String cookieStr = CookieUtil.getCookie(context, Constants.DAUTH_SERVER_URL);
    	AmLog.d(TAG, "AuthCookie:", cookieStr);
	}

	/**
	 * delete melvoza session
	 * 
	 * @param context
	 */
	public static void clearMelvozaCookies(Context context) {
		logMelvozaCookie(context);
		// Both site-session cookies are overwritten with empty values rather than removed.
		setMelvozaCookies(context, "", "");
	}

	private static void setMelvozaCookies(Context context, String associatedBy, String dssoPrefSso) {
		String melvozaUrl = CookieUtil.toUrl(Constants.MELVOZA_DOMAIN);
		// Each cookie carries a Domain attribute but no Path, and each one is written by its own
		// setCookie call.
		String cookieStrAssBy = "_login_sig=" + associatedBy + ";Domain="
				+ Constants.MELVOZA_DOMAIN + ";";
		CookieUtil.setCookie(context, melvozaUrl, cookieStrAssBy);
		String cookieStrDpsSso = "N=" + dssoPrefSso + ";Domain=" + Constants.MELVOZA_DOMAIN + ";";
		CookieUtil.setCookie(context, melvozaUrl, cookieStrDpsSso);
		logMelvozaCookie(context);
	}

	private static void logMelvozaCookie(Context context) {
		// The read-back only happens in debug builds, so release builds skip the extra cookie
		// lookup.
		if (Config.IS_DEBUG) {
			String melvozaUrl = CookieUtil.toUrl(Constants.MELVOZA_DOMAIN);
			String cookieStr = CookieUtil.getCookie(context, melvozaUrl);
			AmLog.d(TAG, "MelvozaCookie:", cookieStr);
		}
	}

	/**
	 * reset tstate cookie.
	 * 
	 * @param context
	 */
	public static void resetTstateCookie(Context context) {
		// Debug builds log the cookies before and after the reset so the change can be compared;
		// both branches reset in the same way.
		if (Config.IS_DEBUG) {
			logDauthCookies();
			setTstateCookie(context, "");
			logDauthCookies();
		} else {
			setTstateCookie(context, "");
		}
	}

	private static void setTstateCookie(Context context, String tstate) {
		// createInstance must run before CookieSyncManager.getInstance, which throws
		// IllegalStateException if no instance was created.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
		// The cookie has no Domain or Path attribute and is keyed only by DAUTH_SERVER_DOMAIN,
		// which is passed as the URL.
		String cookieString = "tstate=" + tstate;
		cookieManager.setCookie(Constants.DAUTH_SERVER_DOMAIN,
				cookieString);
		// Forces the write to storage, blocks the calling thread for 100 ms, then resumes periodic
		// syncing.
		cookieSyncManager.sync();
		SystemClock.sleep(100);
		cookieSyncManager.startSync();
	}

	private static void logDauthCookies() {
		CookieManager cookieManager = CookieManager.getInstance();
		String cookie = cookieManager.getCookie(Constants.DAUTH_SERVER_DOMAIN);
		AmLog.d(TAG, "logDauthCookies cookie = %s", cookie);
	}

	private static void setDssoCookie(CookieManager cookieManager, String key, String value) {
		setCookieWithAttributes(cookieManager, Constants.DSSO_SERVER_URL, Constants.DSSO_DOMAIN, "/", key, value);
	}
	
	/**
	 * Writes every map entry as a cookie on DSSO_SERVER_URL with DSSO_DOMAIN and path /, then
	 * syncs once for the whole batch with the same 100 ms wait used in setTstateCookie; an empty
	 * map still triggers the sync.
	 */
	public static void setCookies(Context context, Map<String, String> cookies) {
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
		for(Map.Entry<String, String> cookie : cookies.entrySet()) {
			setDssoCookie(cookieManager, cookie.getKey(), cookie.getValue());
		}
		cookieSyncManager.sync();
		SystemClock.sleep(100);
		cookieSyncManager.startSync();
	}
	
	/**
	 * Example: key "a", value "1", domain "d" and path "/" give a=1;Domain=d;Path=/; an empty or
	 * null domain or path drops that attribute, leaving a=1.
	 */
	private static void setCookieWithAttributes(CookieManager cookieManager, String url, String domain, String rootPath, String key, String value) {
		StringBuilder builder = new StringBuilder();
		builder.append(key);
		builder.append("=");
		builder.append(value);
		if (!TextUtils.isEmpty(domain)) {
			builder.append(";Domain=");
			builder.append(domain);
		}
		if (!TextUtils.isEmpty(rootPath)) {
			builder.append(";Path=");
			builder.append(rootPath);
		}
		cookieManager.setCookie(url, builder.toString());
	}
	
	private static List<BasicClientCookie> getWebViewCookies(String url, String domain, String path) {
		CookieManager cookieManager = CookieManager.getInstance();
        // CookieManager returns only name=value pairs joined by semicolons, without attributes,
        // which is why the domain and path come from the caller.
        String strCookiesFull = cookieManager.getCookie(url);
        AmLog.d(TAG, "getWebViewCookies strCookiesFull : %s", strCookiesFull);

        // Null or empty means the URL has no cookies, and an immutable empty list is returned.
        if (TextUtils.isEmpty(strCookiesFull)) {
            return Collections.emptyList();
        }
        String[] strCookieList = strCookiesFull.split(";");
        List<BasicClientCookie> cookieList = new ArrayList<BasicClientCookie>();
        for (String s: strCookieList) {
        	String nameValuePair = s.trim();
        	// A limit of 2 splits only on the first =, so "t=x=y" gives name t and value x=y; a
        	// piece with no = yields one element and is skipped.
        	String[] nv = nameValuePair.split("=", 2);
        	AmLog.d(TAG, "getWebViewCookies nameValuePair : %s", nameValuePair);
        	if (nv.length == 2) {
        		BasicClientCookie cookie = new BasicClientCookie(nv[0], nv[1]);
        		cookie.setDomain(domain);
        		cookie.setPath(path);
        		cookieList.add(cookie);
        	}
        }
        return cookieList;
	}

	public static String getDssoCookieValue(String key) {
		// Returns the value of the first cookie whose name equals key exactly, or null when key is
		// empty or no cookie matches.
		List<BasicClientCookie> cookies = getWebViewCookies(Constants.DSSO_SERVER_URL, Constants.DSSO_DOMAIN, "/");
		if (cookies == null || TextUtils.isEmpty(key)) {
			return null;
		}
		for (Cookie cookie : cookies) {
			if (key.equals(cookie.getName())) {
				return cookie.getValue();
			}
		}
		return null;
	}


	/**
	 * restore P cookies after removing all cookies
	 *
	 * @param context
	 */
	public static void restorePCookies(Context context) {

		// The P cookies are collected before the wipe because removeAllCookies would erase them;
		// writing them back afterwards leaves them as the only cookies kept.
		Map<String, Cookie> pCookies = collectPCookies(context, Constants.P_COOKIE_DOMAIN_LIST, "P");
		CookieUtil.removeAllCookies(context);
		CookieUtil.setCookies(context, pCookies);
	}

	/**
	 * collect the first cookie named cookieName for each domain, keyed by url
	 * @param context
	 */
	private static Map<String, Cookie> collectPCookies(Context context, List<String> domainList, String cookieName) {
		// The map is keyed by URL, so if two domains produce the same URL the later domain's
		// cookie replaces the earlier one; a domain with no matching cookie adds no entry.
		Map<String, Cookie> cookies = new HashMap<String, Cookie>();
		for (String domain: domainList) {
			String url = CookieUtil.toUrl(domain);
			for (Cookie c: CookieUtil.getCookies(context, url, domain, "/")) {
				if (cookieName.equals(c.getName())) {
					cookies.put(url, c);
					break;
				}
			}
		}
		return cookies;
	}


}

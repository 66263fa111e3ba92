/*
 * Reads one named cookie's value for a domain from the WebView CookieManager. It returns "" when
 * the name is empty, when the domain has no cookies, or when no pair matches.
 */
package jp.melvoza.game.android.ahg.util;

import android.text.TextUtils;
import android.webkit.CookieManager;

public class CookieUtil {

	private CookieUtil(){}
	public static String getCookie(String cookieName, String domain) {
		if (TextUtils.isEmpty(cookieName))
			return "";

		String ret = "";
		String cookieStr = CookieManager.getInstance().getCookie(domain);
		if(TextUtils.isEmpty(cookieStr))
			return ret;

		String[] cookies = cookieStr.split(";");
		String[] pair;
		String name;
		for(String cookie : cookies) {
			// Only the text between the first and second '=' is kept, so "k=a=b" yields "a". A
			// pair with an empty value such as "k=" has length 1 and is skipped.
			pair = cookie.split("=");
			if(pair == null || pair.length  < 2)
				continue;
			name = pair[0].trim();
			if(cookieName.equals(name)) {
				ret = pair[1].trim();
				break;
			}
		}
		return ret;
	}
}

package jp.melvoza.game.android.ahg.util;

import android.text.TextUtils;
import android.webkit.CookieManager;

public class CookieUtil {

	private CookieUtil(){}
	/**
	 * Returns "" when the name is empty, when the domain has no cookies, or when nothing matches.
	 * The first match wins.
	 */
	public static String getCookie(String cookieName, String domain) {
		if (TextUtils.isEmpty(cookieName))
			return "";

		String ret = "";
		String cookieStr = CookieManager.getInstance().getCookie(domain);
		if(TextUtils.isEmpty(cookieStr))
			return ret;

		String[] cookies = cookieStr.split(";");
		String[] set;
		String name;
		for(String cookie : cookies) {
			// Only the text between the first and second '=' is kept. For example, "t=a=b" yields
			// "a".
			set = cookie.split("=");
			if(set == null || set.length  < 2)
				continue;
			name = set[0].trim();
			if(cookieName.equals(name)) {
				ret = set[1].trim();
				break;
			}
		}
		return ret;
	}
}

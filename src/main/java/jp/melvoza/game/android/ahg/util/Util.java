/*
 * Collects static helpers for the app. They build and parse URL query parameters and store links,
 * dump objects through reflection, find views by tag, and read asset files. They also decide
 * whether hardware acceleration is used, cache the screen size, map the configured purchase
 * environment, and extract URL paths. The hardware check reads GameSetting and the environment
 * helpers read GamePlatformSetting, so both setting classes are initialized on first use.
 */
package jp.melvoza.game.android.ahg.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.solvoria.android.sdk.common.Solvoria;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.melvoza.game.android.ahg.activity.GameWebView;
import jp.melvoza.game.android.ahg.setting.GamePlatformSetting;
import jp.melvoza.game.android.ahg.setting.GameSetting;
import jp.melvoza.game.android.purchase.AHGPurchase;

public class Util {
	private static final String ENCODING = "UTF-8";

	public static String getMarketUrl(String packageName) {
		return getMarketUrl(packageName, null);
	}

	public static String getMarketUrl(String packageName, String referrer) {
		String strUri = "market://details?";
		strUri = addParamToUrl(strUri, "id", packageName);
		if (!TextUtils.isEmpty(referrer)) {
			strUri = addParamToUrl(strUri, "referrer", referrer);
		}
		return strUri;
	}

	/**
	 * The separator is '?' only when the URL has none yet. The value is URL-encoded as UTF-8, and
	 * the raw value is used if that encoding is unsupported.
	 */
	public static String addParamToUrl(String url, String name, String value) {
		String ret;
		ret = url;
		ret += (ret.indexOf("?") < 0 ? "?" : "&");
		ret += name + "=";
		try {
			ret += URLEncoder.encode(value, ENCODING);
		} catch (UnsupportedEncodingException e) {
			ret += value;
		}
		return ret;
	}

	public static String getParamFromUrl(String url, String name) {
		Matcher mat = PAT_GET_URL.matcher(url);
		while (mat.find()) {
			String kv = mat.group(1);
			String[] ary = kv.split("=");
			if (ary.length < 2)
				continue;

			String key = ary[0];
			if (!name.equals(key)) {
				continue;
			} else {
				String value = ary[1];
				return TextUtils.isEmpty(value) ? "" : value;
			}
		}
		return "";
	}

	/**
	 * Each match captures one key=value pair in which neither side contains '=', '?', '&' or '#'.
	 * The pair may be preceded by '?', '#' or '&' and followed by '&' or '#'.
	 */
	private static final Pattern PAT_GET_URL = Pattern.compile("[\\?#&]?([^=\\?&#]*=[^=\\?&#]*)[\\&#]?");

	/**
	 * Lists each no-argument method whose name starts with "get" and that is declared on the
	 * object's own class, in the unspecified order of getDeclaredMethods. String, Long, Integer
	 * and Boolean results are printed directly, other objects are recursed into inside braces, and
	 * any invocation failure prints as "null".
	 */
	public static String toString(Object target) {
		String ret;
		if (target == null) {
			ret = "null";
		} else {
			ret = "";
			List<Method> mets = new ArrayList<Method>(Arrays.asList(target.getClass().getDeclaredMethods()));
			Iterator<Method> itr = mets.iterator();
			while (itr.hasNext()) {
				Method met = itr.next();
				String metName = met.getName();
				if (metName.startsWith("get") && met.getParameterTypes().length <= 0) {
					// replace removes every occurrence of "get", not only the prefix, so
					// "getTarget" becomes "Tar".
					metName = metName.replace("get", "");
					Object valueObj = null;
					try {
						// No setAccessible call is made, so private getters throw
						// IllegalAccessException here and print as "null".
						valueObj = met.invoke(target);
					} catch (IllegalArgumentException e) {
					} catch (IllegalAccessException e) {
					} catch (InvocationTargetException e) {
					}
					if (valueObj == null) {
						valueObj = "null";
					} else if (
						valueObj instanceof String
						|| valueObj instanceof Long
						|| valueObj instanceof Integer
						|| valueObj instanceof Boolean) {
					} else {
						ret += metName + ":{" + toString(valueObj) + "} ";
						continue;
					}
					ret += metName + ":" + valueObj.toString() + " ";
				}
			}
		}
		return ret;
	}


	/**
	 * Matches by substring. A null URL or an empty rule list gives false.
	 */
	public static boolean isInclude(String orgUrl,List<String> rule){
		boolean retFlg = false;
		if(orgUrl != null){
			for(String ruleItem:rule){
				if(orgUrl.contains(ruleItem)){
					retFlg = true;
					break;
				}
			}
		}
		return retFlg;
	}

	/**
	 * Searches depth first, adding a matching ViewGroup before its descendants. Every tag in the
	 * tree must be a String or null, since each one is cast to String.
	 */
	public static List<View> findViewsWithTag(ViewGroup root, String tag) {
		List<View> allViews = new ArrayList<View>();

		final int childCount = root.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View childView = root.getChildAt(i);
			if (childView instanceof ViewGroup) {
				String cTag = (String) childView.getTag();
				if (cTag != null && cTag.equals(tag)) {
					allViews.add(childView);
				}
				if (((ViewGroup)childView).getChildCount() > 0) {
					allViews.addAll(findViewsWithTag((ViewGroup) childView, tag));
				}
			} else {
				String cTag = (String) childView.getTag();
				if (cTag != null && cTag.equals(tag)) {
					allViews.add(childView);
				}
			}
		}
		return allViews;
	}
	/**
	 * The layout is inflated with no parent, so no parent layout parameters are applied.
	 */
	public static View getViewInXML(int resId,int id,Context context){
		View view = View.inflate(context, resId, null);
		view.setId(id);
		return view;
	}

	/**
	 * The buffer is sized by available() and filled by a single read call, then decoded with the
	 * platform default charset. If open fails, "" is returned.
	 */
	public static final String getJsonString(
			Context con,
			String jsonFileName){
		String str="";
		try {
			InputStream input = con.getAssets().open(jsonFileName);
			int size = input.available();
			byte[] buffer = new byte[size];
			input.read(buffer);
			input.close();
			str = new String(buffer);
		}catch (IOException e){
			e.printStackTrace();
		}
		return str;
	}

	public static final boolean isHardwareAccelerated(){
		boolean result = true;
		// Acceleration is turned off on API level 10 or lower, or when the device model contains
		// any entry of the configured list.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 ||
			isInclude(Build.MODEL, GameSetting.DISABLE_HWA_BUILD_MODEL_LIST)
		) {
			result = false;
		}

		return result;
	}

	public static final String getUserAgent(){
		return Solvoria.getUserAgent();
	}


	/**
	 * A value of -1 means the size has not been read yet. After the first call, each value is kept
	 * for the life of the process and is never read again.
	 */
	private static int appWidth = -1;
	private static int appHeight = -1;


	public static final int getAppWidth(Context context) {
		if(appWidth < 0) {
			final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			final Display disp = wm.getDefaultDisplay();
			appWidth = disp.getWidth();
		}
		return appWidth;
	}
	public static final int getAppHeight(Context context) {
		if(appHeight < 0) {
			final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			final Display disp = wm.getDefaultDisplay();
			appHeight = disp.getHeight();
		}
		return appHeight;
	}

	/**
	 * "dev", "stg" and "pro" map to their environments. A null value or any other string, for
	 * example "prod", falls back to DEVELOPMENT.
	 */
	public static AHGPurchase.Environment getEnvironment() {
		AHGPurchase.Environment env = AHGPurchase.Environment.DEVELOPMENT;
		final String gsEnv = GamePlatformSetting.PURCHASE_ENVIRONMENT;
		if(gsEnv != null) {
			if (gsEnv.equals("dev")) {
				env = AHGPurchase.Environment.DEVELOPMENT;
			} else if (gsEnv.equals("stg")) {
				env = AHGPurchase.Environment.STAGING;
			} else if (gsEnv.equals("pro")) {
				env = AHGPurchase.Environment.PRODUCTION;
			}
		}
		return env;
	}

	/**
	 * This method and the two that follow recompute the environment on every call.
	 */
	public static boolean isDevelopment(){
		final AHGPurchase.Environment env = getEnvironment();
		if(env == AHGPurchase.Environment.DEVELOPMENT) {
			return true;
		} else {
			return false;
		}
	}
	public static boolean isStaging(){
		final AHGPurchase.Environment env = getEnvironment();
		if(env == AHGPurchase.Environment.STAGING) {
			return true;
		} else {
			return false;
		}
	}
	public static boolean isProduction(){
		final AHGPurchase.Environment env = getEnvironment();
		if(env == AHGPurchase.Environment.PRODUCTION) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returned when there is no view, no URL, or the URL cannot be parsed.
	 */
	private static final String UNKNOWN_PATH = "unknown";

	public static String getPath(final GameWebView webView) {
		if(webView == null || webView.getUrl() == null) {
			return UNKNOWN_PATH;
		} else {
			return getPath(webView.getUrl());
		}
	}

	public static String getPath(final String urlString) {
		if (urlString == null) {
			return UNKNOWN_PATH;
		} else {
			try {
				// A NullPointerException thrown during parsing is logged, and "unknown" is
				// returned instead.
				final Uri uri = Uri.parse(urlString);
				if(uri != null) {
					return uri.getPath();
				}
			} catch (NullPointerException e) {
				LogUtil.e("AHG@ Util getPath() : Uri parse error.");
			}

			return UNKNOWN_PATH;
		}
	}

	/**
	 * A mutable holder for one value of each numeric type, with every field set to zero unless the
	 * three-argument constructor is used.
	 */
	public static class NumberContainer {
		public int intValue = 0;
		public float floatValue = 0f;
		public double doubleValue = 0.0;

		public NumberContainer(){
		}

		public NumberContainer(int iVal, float fVal, double dVal){
			intValue = iVal;
			floatValue = fVal;
			doubleValue = dVal;
		}
	}
}

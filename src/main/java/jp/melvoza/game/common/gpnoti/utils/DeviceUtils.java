/*
 * Gathers the device model, the Android release, the default locale's language, the time zone id,
 * and the app's own version name and version code. All of them are strings for a device
 * registration.
 */
package jp.melvoza.game.common.gpnoti.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The device details that go with a push registration.
 */
public class DeviceUtils {

	private DeviceUtils() {
	}

	public static String getDevice() {
		return Build.MODEL;
	}

	public static String getOs() {
		return "Android " + Build.VERSION.RELEASE;
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static String getTimeZone() {
		return TimeZone.getDefault().getID();
	}

	/** The app's version name. */
	public static String getVersion(Context context) {
		PackageInfo info = packageInfo(context);
		return info == null ? "" : info.versionName;
	}

	/** The app's version code. */
	public static String getBuild(Context context) {
		PackageInfo info = packageInfo(context);
		return info == null ? "" : String.valueOf(info.versionCode);
	}

	/**
	 * Looks up this app's own package. If the package manager cannot find it, both version getters
	 * return an empty string instead of failing.
	 */
	private static PackageInfo packageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}

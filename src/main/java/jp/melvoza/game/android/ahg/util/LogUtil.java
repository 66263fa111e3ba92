package jp.melvoza.game.android.ahg.util;

import android.util.Log;

import com.solvoria.android.sdk.common.Config;

/**
 * The game base's log. Debug lines are written only in debug builds (Config.IS_DEBUG).
 */
public class LogUtil {

	private static final String TAG = "AHG";

	private LogUtil() {
	}

	public static void d(String message) {
		if (Config.IS_DEBUG) {
			Log.d(TAG, message);
		}
	}

	public static void w(String message) {
		Log.w(TAG, message);
	}

	public static void w(String message, Throwable t) {
		Log.w(TAG, message, t);
	}

	public static void e(String message) {
		Log.e(TAG, message);
	}

	public static void e(String message, Throwable t) {
		Log.e(TAG, message, t);
	}
}

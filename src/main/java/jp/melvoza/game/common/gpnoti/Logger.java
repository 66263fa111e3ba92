/*
 * Writes GpNoti's log lines under one tag: debug and info lines appear only after setDebug(true),
 * while warning and error lines are always written.
 */
package jp.melvoza.game.common.gpnoti;

import android.util.Log;

/**
 * GpNoti's log; info and debug lines only in debug mode.
 */
public class Logger {

	private static final String TAG = "GpNoti";

	/**
	 * False until setDebug is called, so debug and info lines are silent by default.
	 */
	private boolean debug;

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void debug(String message) {
		if (debug) {
			Log.d(TAG, message);
		}
	}

	public void info(String message) {
		if (debug) {
			Log.i(TAG, message);
		}
	}

	public void warning(String message) {
		Log.w(TAG, message);
	}

	public void error(String message) {
		Log.e(TAG, message);
	}
}

/*
 * Static logging helper for the purchase code. The public d, w and e wrappers pass a level to one
 * private method. That method drops the entry unless debugging is switched on, puts the class name
 * in front of the message and writes it to Android's Log under one shared tag.
 */
package jp.melvoza.game.android.purchase.log;

import android.util.Log;

import jp.melvoza.game.android.purchase.AHGPurchase;

public class Logger {
	private static final String AHG_PURCHASE_TAG = AHGPurchase.TAG;
	private static final int LOGGING_CLASS_LENGTH = 20;
	/**
	 * Shared by all callers and false until setDebug(true) is called, so by default nothing is
	 * logged.
	 */
	private static boolean DEBUGGABLE = false;

	public static boolean isDebug() {
		return DEBUGGABLE;
	}

	public static void setDebug(boolean debuggableFlag) {
		DEBUGGABLE = debuggableFlag;
	}

	private static void log(Level l, String className, String msg, Throwable t) {
		if (! DEBUGGABLE) {
			return;
		}
		// A null class name or message drops the entry instead of printing the word null.
		if(className == null || msg == null) {
			return;
		}
        // フォーマット
        // 「##### @ class #####   msg」
        String outMsg = "##### @ " + className + " #####   " + msg;

		switch (l) {
		case DEBUG:
			Log.d(AHG_PURCHASE_TAG, outMsg);
		break;
		// Warnings and errors pass the Throwable on only when one is given, so its stack trace is
		// added to the entry.
		case WARN:
			if (t == null) Log.w(AHG_PURCHASE_TAG, outMsg);
			else Log.w(AHG_PURCHASE_TAG, outMsg, t);
		break;
		case ERROR:
			if (t == null) Log.e(AHG_PURCHASE_TAG, outMsg);
			else Log.e(AHG_PURCHASE_TAG, outMsg, t);
		break;
		default:
			Log.v(AHG_PURCHASE_TAG, outMsg, t);
		}
	}

	public static void d(String className, String msg) {
        log(Level.DEBUG , className, msg, null);
    }
	public static void e(String className, String msg) {
        log(Level.ERROR, className, msg, null);
    }
	public static void e(String className, String msg, Throwable t) {
		log(Level.ERROR, className, msg, t);
	}
	public static void w(String className, String msg) {
        log(Level.WARN, className, msg, null);
    }
	public static void w(String className, String msg, Throwable t) {
		log(Level.WARN, className, msg, t);
	}

	private enum Level {
		DEBUG,
		WARN,
		ERROR
	}

}

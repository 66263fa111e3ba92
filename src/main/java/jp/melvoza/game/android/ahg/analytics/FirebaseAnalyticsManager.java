package jp.melvoza.game.android.ahg.analytics;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * 各種Analyticsの付加的な処理、設定、カスタマイズを行う。
 */
public class FirebaseAnalyticsManager {

	/**
	 * Firebase Analyticsの開始処理。
	 * 
	 * @param activity
	 *            Activity
	 */
	public static void startFirebaseAnalytics(Activity activity) {
		// The result is discarded. The call only makes the shared FirebaseAnalytics instance exist
		// before the first event is logged.
		FirebaseAnalytics.getInstance(activity);
	}

	/**
	 * Firebase Analyticsのイベント送信処理。
	 * 
	 * @param activity
	 *            Activity
	 * @param key
	 *            イベント名
	 * @param params
	 *            パラメータ群
	 */
	public static void setFirebaseAnalyticsEventLog(Activity activity, String key, Bundle params) {
		FirebaseAnalytics.getInstance(activity).logEvent(key, params);
	}
}

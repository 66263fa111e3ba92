package jp.melvoza.game.android.ahg.analytics;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jp.melvoza.game.android.ahg.R;
import jp.melvoza.game.android.ahg.application.CustomApplication;
import jp.melvoza.game.android.ahg.setting.GameSetting;
import jp.melvoza.game.android.ahg.util.LogUtil;

/**
 * GoogleAnalyticsManager
 */
public class GoogleAnalyticsManager {

	/**
	 * 複数のトラッカー管理用
	 */
	public enum TrackerName {
		/**
		 * アプリ用トラッカー
		 */
		APP_TRACKER(R.xml.app_tracker), // Tracker used only in this app.
		/**
		 * 全アプリ共通トラッカー
		 */
		GLOBAL_TRACKER(R.xml.global_tracker), // Tracker used by all the apps from a company. eg: roll-up tracking.
		/**
		 * e-commerceトラッカー
		 */
		ECOMMERCE_TRACKER(R.xml.ecommerce_tracker), // Tracker used by all ecommerce transactions from a company.
		/**
		 * This semicolon ends the constant list. It must stay before the field and constructor
		 * below.
		 */
		;
		/**
		 * Holds the R.xml resource id of that tracker's configuration.
		 */
		private int value;

		TrackerName(int value) {
			this.value = value;
		}

		public int value() {
			return this.value;
		}
	}

	// シングルトンインスタンス
	private static GoogleAnalyticsManager _instance = null;

	// GoogleAnalytics スクリーンネーム(この変数はオプション)
	private static String _screenName = null;

	// GoogleAnalytics 機能無効化フラグ
	private static boolean _disableGoogleAnalytics = !GameSetting.USE_GOOGLE_ANALYTICS;

	// インスタンス生成を外部から行わせない
	private GoogleAnalyticsManager() {
	}

	// インスタンス返却
	public static GoogleAnalyticsManager getInstance() {
		if (_instance == null) {
			// インスタンス未生成の場合生成する。
			_instance = new GoogleAnalyticsManager();
		}
		return _instance;
	}

	/**
	 * GoogleAnalytics計測オプトイン/オプトアウトの設定
	 * 
	 * <pre>
	 * ・ユーザのGoogleAnalytics計測のオプトイン/オプトアウトを設定する。
	 * ・オプトアウト時は本クラスの計測処理も無効化される。
	 * </pre>
	 * 
	 * @param activity
	 * @param isOptoutFlag
	 *            true:オプトアウト(計測無効)、false:オプトイン(計測有効)
	 */
	public static void setGaOptOut(Activity activity, boolean isOptoutFlag) {
		GoogleAnalytics.getInstance(activity).setAppOptOut(isOptoutFlag);
		// Opting out also sets the class flag. Afterwards getTracker returns null and every
		// reporting method returns early; opting back in clears both, unless the game setting
		// (USE_GOOGLE_ANALYTICS) turns analytics off.
		_disableGoogleAnalytics = isOptoutFlag || !GameSetting.USE_GOOGLE_ANALYTICS;
	}

	/**
	 * Google Analytics用のトラッカーを取得
	 * 
	 * <pre>
	 * 取得方法 Tracker tracker = getTracker(TrackerName.APP_TRACKER);
	 * </pre>
	 * 
	 * @param trackerName
	 *            トラッカー名（enumで指定）
	 * @return ・GA機能有効=Tracker ・GA機能無効=null
	 */
	public static Tracker getTracker(TrackerName trackerName) {
		// Callers must handle null. It is returned whenever tracking is disabled, either by
		// GameSetting.USE_GOOGLE_ANALYTICS or by opt-out.
		return (_disableGoogleAnalytics) ? null : CustomApplication.application.getTracker(trackerName);
	}

	/**
	 * GoogleAnalytics計測開始処理
	 * 
	 * @param activity
	 */
	public static void reportActivityStart(Activity activity) {
		if (_disableGoogleAnalytics) {
			return;
		}

		LogUtil.d("AHG@ debug GoogleAnalyticsManager reportActivityStart() : GoogleAnalytics reportActivityStart()");

		// Google Analytics
		GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
	}

	/**
	 * GoogleAnalytics計測終了処理
	 * 
	 * @param activity
	 */
	public static void reportActivityStop(Activity activity) {
		if (_disableGoogleAnalytics) {
			return;
		}

		LogUtil.d("AHG@ debug GoogleAnalyticsManager reportActivityStop() : GoogleAnalytics reportActivityStop()");

		// Google Analytics
		GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
	}

	/**
	 * GoogleAnalytics初回起動時の計測イベントタグセット
	 */
	public static void gaTrackingFirstBoot() {
		if (_disableGoogleAnalytics) {
			return;
		}

		LogUtil.d("AHG@ debug GoogleAnalyticsManager gaTrackingFirstBoot() START");

		String eventCategory = "launch";
		String eventAction = "first_launch";
		String eventLabel = "初回起動";

		// GA Tracking セット
		gaTracking(TrackerName.APP_TRACKER, eventCategory, eventAction, eventLabel);
	}

	/**
	 * GoogleAnalytics新規登録時の計測イベントタグセット
	 */
	public static void gaTrackingNewRegist() {
		if (_disableGoogleAnalytics) {
			return;
		}

		LogUtil.d("AHG@ debug GoogleAnalyticsManager gaTrackingNewRegist() START");

		String eventCategory = "regist";
		String eventAction = "regist";
		String eventLabel = "新規会員登録(インストール)";

		// GA Tracking セット
		gaTracking(TrackerName.APP_TRACKER, eventCategory, eventAction, eventLabel);
	}

	/**
	 * GoogleAnalytics計測イベントタグセット
	 * 
	 * @param eventCategory
	 * @param eventAction
	 * @param eventLabel
	 */
	public static void gaTracking(
			String eventCategory,
			String eventAction,
			String eventLabel) {
		if (_disableGoogleAnalytics) {
			return;
		}

		gaTracking(TrackerName.APP_TRACKER, eventCategory, eventAction, eventLabel);
	}

	/**
	 * GoogleAnalytics計測イベントのトラッキング処理
	 * 
	 * 複数のトラッカーが存在した際、トラッカーを指定できる
	 * 
	 * @param trackerName
	 * @param eventCategory
	 * @param eventAction
	 * @param eventLabel
	 */
	private static void gaTracking(
			TrackerName trackerName,
			String eventCategory,
			String eventAction,
			String eventLabel) {
		// This repeats the callers' check so that a disabled state returns silently instead of
		// reaching the null-tracker error log.
		if (_disableGoogleAnalytics) {
			return;
		}

		StringBuilder sb = new StringBuilder();
		// Example log text: "APP_TRACKER,launch,first_launch,初回起動". The enum appends its constant
		// name.
		sb.append(trackerName).append(",");
		sb.append(eventCategory).append(",");
		sb.append(eventAction).append(",");
		sb.append(eventLabel);
		String trackingElements = sb.toString();

		LogUtil.d("AHG@ debug GoogleAnalyticsManager gaTracking() : " + trackingElements);

		Tracker tracker = GoogleAnalyticsManager.getTracker(trackerName);
		if (tracker != null) {
			// Set screen name.
			tracker.setScreenName(_screenName);

			// This screen name value will remain set on the tracker and sent with
			// hits until it is set to a new value or to null.
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory(eventCategory)
					.setAction(eventAction)
					.setLabel(eventLabel)
					.build());
		} else {
			// Reached only while enabled when no tracker was returned; the event is dropped.
			LogUtil.e("AHG@ debug GoogleAnalyticsManager gaTracking() : Tracker is null.");
		}

	}

	/**
	 * 画面スクリーン名設定
	 * 
	 * @param screenName
	 */
	public static void setScreenName(String screenName) {
		// Applied to the tracker at each later gaTracking call. Null clears the screen name there.
		_screenName = screenName;
	}

}

package jp.melvoza.game.android.ahg.notification;

import android.text.TextUtils;

import jp.melvoza.game.common.gpnoti.GpNoti;

/**
 * Static hooks for reporting push opens, events and tags to the push server (GpNoti), which takes
 * them for a user only: without a user id (signed out) nothing is sent.
 */
public class GpNotiSendEvent {

	private static final String EVENT_NAME_PUSH_NOTIFICATION = "Launch via push notification ";

	// PREF 情報
	private static String PREF_KEY = "growth_send_date";
	private static String DATE_KEY = "date";
	private static String DATE_KEY2 = "date_2";
	private static String TOTAL_LOGIN_KEY = "total_login";
	private static String TOTAL_LOGIN_KEY_2 = "total_login_2";

	/**
	 * プッシュ関連
	 */
	public static void notiOpen() {

	}
	/**
	 * プッシュ開封
	 * 通知から渡される Intent の中に、notification ID が含まれるため
	 * そこから取得
	 *
	 * @param notificationId
	 */
	public static void notiOpen(String notificationId) {
		if (hasUser() && notificationId != null) {
			GpNoti.getInstance().trackEvent(EVENT_NAME_PUSH_NOTIFICATION + notificationId);
		}
	}

	/**
	 * イベント送信
	 *
	 * @param eventName
	 */
	public static void sendEvent(String eventName) {
		if (hasUser()) {
			GpNoti.getInstance().trackEvent(eventName);
		}
	}

	/**
	 * タグ送信
	 *
	 * @param key
	 * @param value
	 */
	public static void sendTag(String key, String value) {
		if (hasUser()) {
			GpNoti.getInstance().setTag(key, value);
		}
	}

	private static boolean hasUser() {
		return !TextUtils.isEmpty(GpNoti.getInstance().getUserId());
	}

}

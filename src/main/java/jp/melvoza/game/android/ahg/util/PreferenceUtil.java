/*
 * Reads and writes one private SharedPreferences file. Each static accessor opens that file by
 * PREF_NAME through the given Context and handles one key, except setOAuthInfo, which writes five
 * at once. Writes use commit(), so the values are on disk when the setter returns. A missing key
 * gives a default: first boot is true, strings are empty and the expiry is 0.
 */
package jp.melvoza.game.android.ahg.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own stored state: the first-boot flag and the OAuth data that the session API gives
 * for the game site's session (OAuth id = session id, access token, expiry, asId, asUserId).
 */
public class PreferenceUtil {

	/** Also read by GpNotiUserPreference. */
	public static final String PREF_NAME = "jp.melvoza.game.android.ahg.util.preference";
	/**
	 * Public, unlike the other keys, so code outside this class can read the stored user id from
	 * the same file.
	 */
	public static final String KEY_AS_USER_ID = "asUserId";

	private static final String KEY_FIRST_BOOT = "isFirstBoot";
	private static final String KEY_OAUTH_ID = "oAuthId";
	private static final String KEY_ACCESS_TOKEN = "accessToken";
	private static final String KEY_EXPIRE_DATE = "expireDate";
	private static final String KEY_AS_ID = "asId";

	private PreferenceUtil() {
	}

	private static SharedPreferences pref(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static boolean getIsFirstBoot(Context context) {
		// Defaults to true, so a fresh install counts as a first boot until setIsFirstBoot(false,
		// ...) is stored.
		return pref(context).getBoolean(KEY_FIRST_BOOT, true);
	}

	public static void setIsFirstBoot(boolean isFirstBoot, Context context) {
		pref(context).edit().putBoolean(KEY_FIRST_BOOT, isFirstBoot).commit();
	}

	public static void setOAuthInfo(String oAuthId, String accessToken, long expireDate, String asId,
			String asUserId, Context context) {
		// All five values go through one editor and one commit, so they are stored together.
		// UserUtil.logout passes empty strings and 0 here to wipe them.
		pref(context).edit()
				.putString(KEY_OAUTH_ID, oAuthId)
				.putString(KEY_ACCESS_TOKEN, accessToken)
				.putLong(KEY_EXPIRE_DATE, expireDate)
				.putString(KEY_AS_ID, asId)
				.putString(KEY_AS_USER_ID, asUserId)
				.commit();
	}

	public static String getOAuthId(Context context) {
		return pref(context).getString(KEY_OAUTH_ID, "");
	}

	public static String getAccessToken(Context context) {
		return pref(context).getString(KEY_ACCESS_TOKEN, "");
	}

	public static long getExpireDate(Context context) {
		// 0 when no expiry was ever stored, and also after logout wiped it.
		return pref(context).getLong(KEY_EXPIRE_DATE, 0);
	}

	public static String getAsId(Context context) {
		return pref(context).getString(KEY_AS_ID, "");
	}

	public static String getAsUserId(Context context) {
		return pref(context).getString(KEY_AS_USER_ID, "");
	}
}

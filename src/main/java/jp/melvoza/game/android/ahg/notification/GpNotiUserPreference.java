package jp.melvoza.game.android.ahg.notification;

import android.content.Context;
import android.content.SharedPreferences;

import jp.melvoza.game.android.ahg.util.PreferenceUtil;

/**
 * Reads the user's stored data for push (e.g. "asUserId") from PreferenceUtil's store.
 */
public class GpNotiUserPreference {

	private SharedPreferences pref;

	public void initSharedPreferences(Context context) {
		pref = context.getSharedPreferences(PreferenceUtil.PREF_NAME, Context.MODE_PRIVATE);
	}

	/** "" when the key is not stored. */
	public String getUserPreference(String key) {
		return pref.getString(key, "");
	}
}

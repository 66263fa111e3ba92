package jp.melvoza.game.android.ahg.notification;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the push registration id with the app version it was issued for.
 */
public class GpNotiGCMRegister {

	private static final String PREF_NAME = "jp.melvoza.game.android.ahg.notification.gcm";
	private static final String KEY_REG_ID = "registrationId";
	private static final String KEY_VERSION = "appVersion";

	private SharedPreferences pref;

	public void initSharedPreferences(Context context) {
		pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/** "" when none is stored or it was issued for another app version. */
	public String getRegistrationId(int versionCode) {
		if (pref.getInt(KEY_VERSION, Integer.MIN_VALUE) != versionCode) {
			return "";
		}
		return pref.getString(KEY_REG_ID, "");
	}

	public void storeRegistrationId(String registrationId, int versionCode) {
		pref.edit().putString(KEY_REG_ID, registrationId).putInt(KEY_VERSION, versionCode).commit();
	}
}

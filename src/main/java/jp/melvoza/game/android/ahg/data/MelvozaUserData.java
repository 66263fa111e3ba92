package jp.melvoza.game.android.ahg.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The signed-in user's profile as the last login check saw it (UserUtil), kept in preferences so
 * that it outlives the process (a push that names the user may start the app cold). Empty when
 * logged out.
 */
public class MelvozaUserData {

	private static final String PREF_NAME = "jp.melvoza.game.android.ahg.data.user";
	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";

	private final SharedPreferences pref;

	private MelvozaUserData(Context context) {
		pref = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static MelvozaUserData getInstance(Context context) {
		return new MelvozaUserData(context);
	}

	public String getId() {
		return pref.getString(KEY_ID, "");
	}

	public String getName() {
		return pref.getString(KEY_NAME, "");
	}

	public boolean getIsLogin() {
		return !TextUtils.isEmpty(getId());
	}

	public void setUser(String id, String name) {
		pref.edit().putString(KEY_ID, id).putString(KEY_NAME, name).commit();
	}

	public void clear() {
		pref.edit().clear().commit();
	}
}

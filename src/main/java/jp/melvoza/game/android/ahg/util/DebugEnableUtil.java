/*
 * Binds BaseEnableUtil's flag storage to one fixed preference file used for debug flags. Keys that
 * were never set read as true.
 */
package jp.melvoza.game.android.ahg.util;

import android.content.Context;

public class DebugEnableUtil extends BaseEnableUtil {
	
	private static String PREF_NAME = "jp.melvoza.game.android.ahg.util.debug";
	
	public static String KEY_DEBUG_URL = "jp.melvoza.game.android.ahg.util.debugurl";
	
	public static void setEnable(Context context, boolean bOn, String key){
		setEnable(context, PREF_NAME, bOn , key);
	}
	
	public static boolean getEnable(Context context, String key){
		return getEnable(context, PREF_NAME, key);
	}
}

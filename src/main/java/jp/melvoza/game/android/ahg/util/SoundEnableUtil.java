/*
 * Binds BaseEnableUtil's flag storage to one fixed preference file and names the keys it is used
 * with. Every key reads true until it is set to false. This file shares the base class's single
 * cached handle with DebugEnableUtil.
 */
package jp.melvoza.game.android.ahg.util;

import android.content.Context;

public class SoundEnableUtil extends BaseEnableUtil {
	
	
	private static String PREF_NAME = "jp.melvoza.game.android.ahg.util.soundenable";
	
	public static String KEY_BGM = "jp.melvoza.game.android.ahg.util.bgm";
	
	public static String KEY_SE = "jp.melvoza.game.android.ahg.util.se";
	
	public static String KEY_NOTI_SE = "jp.melvoza.game.android.ahg.util.notification";
	
	public static String KEY_DEBUG_URL = "jp.melvoza.game.android.ahg.util.url";
	
	public static void setSoundEnable(Context context, boolean bOn, String key){
		setEnable(context, PREF_NAME, bOn , key);
	}
	
	public static boolean getSoundEnable(Context context, String key){
		return getEnable(context, PREF_NAME, key);
	}
		
}

/*
 * Stores and reads boolean flags in SharedPreferences for subclasses that each supply their own
 * file name. One cached SharedPreferences instance and its file name are shared by every subclass,
 * so alternating between files reopens the preferences on each switch.
 */
package jp.melvoza.game.android.ahg.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class BaseEnableUtil {
	
	private static SharedPreferences pref; 
	// name of the preference file currently held in pref
	private static String prefFileName;
	
	public static void setEnable(
			Context context
			, String prefName
			, boolean bOn 
			, String key){
		// The file is reopened when nothing is cached yet, or when a context is given and the name
		// differs. With a null context, a cached handle for a different file is used as is.
		if( pref == null || (context != null && !TextUtils.equals(prefName, prefFileName))){
			pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
			prefFileName = prefName;
		}
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(key, bOn);
		// commit writes the change synchronously before this method returns.
		edit.commit();
	}
	
	
	public static boolean getEnable(Context context, String prefName , String key){
		if( pref == null || (context != null && !TextUtils.equals(prefName, prefFileName))){
			pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
			prefFileName = prefName;
		}
		// A key that was never written reads as true.
		return pref.getBoolean(
				key
				, true);
	}
}

package jp.melvoza.game.android.ahg.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's BGM volume (0.0 - 1.0), as the sidebar's volume bar sets it. It is kept in the
 * preferences, so it outlives the game screen; bgm.json's "volume" is only its first value.
 */
public class BgmVolumeManager {

	private static final String PREF_NAME = "jp.melvoza.game.android.ahg.manager.bgmvolume";
	private static final String KEY_VOLUME = "volume";

	private static BgmVolumeManager instance = null;

	private SharedPreferences pref = null;
	private float volume = 1.0f;

	public static synchronized BgmVolumeManager getInstance() {
		if (instance == null) {
			instance = new BgmVolumeManager();
		}
		return instance;
	}

	/**
	 * @param defaultVolume volume used until the user sets one; -1 (bgm.json gave none) means 1.0.
	 */
	public void initialize(Context context, float defaultVolume) {
		this.pref = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		this.volume = this.pref.getFloat(KEY_VOLUME, defaultVolume < 0 ? 1.0f : defaultVolume);
	}

	public void setVolume(float volume) {
		this.volume = Math.max(0f, Math.min(1f, volume));
		if (this.pref != null) {
			this.pref.edit().putFloat(KEY_VOLUME, this.volume).commit();
		}
	}

	public float getVolume() {
		return this.volume;
	}

	public static synchronized void destroy() {
		instance = null;
	}
}

package jp.melvoza.game.android.ahg.manager;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.melvoza.game.android.ahg.util.LogUtil;
import jp.melvoza.game.android.ahg.util.SoundEnableUtil;

/**
 * Sound effects: plays the raw sound of a given name (res/raw/se_*.wav), one player per effect,
 * so that effects overlap. Silent while the SE switch (SoundEnableUtil.KEY_SE) is off.
 */
public class SoundEffectManager {

	private final Context context;
	/** the effects now sounding */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	public SoundEffectManager(Context context) {
		this.context = context;
	}

	/**
	 * @param name raw resource name, e.g. "se_1button"
	 * @param volume 0.0 - 1.0
	 */
	public void playSe(String name, float volume) {
		if (!SoundEnableUtil.getSoundEnable(context, SoundEnableUtil.KEY_SE)) {
			return;
		}
		final int resId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
		final MediaPlayer player = resId == 0 ? null
				: MediaPlayer.create(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + resId));
		if (player == null) {
			LogUtil.w("AHG@ debug SoundEffectManager playSe() no playable sound: " + name);
			return;
		}
		player.setVolume(volume, volume);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				players.remove(mp);
				mp.release();
			}
		});
		players.add(player);
		player.start();
	}

	/** Stops and frees every effect still sounding. */
	public void destroy() {
		for (MediaPlayer player : players) {
			player.release();
		}
		players.clear();
	}
}

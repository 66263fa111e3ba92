package jp.melvoza.game.android.ahg.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONException;

import jp.melvoza.game.android.ahg.manager.BgmJsonManager;
import jp.melvoza.game.android.ahg.manager.BgmVolumeManager;
import jp.melvoza.game.android.ahg.util.LogUtil;
import jp.melvoza.game.android.ahg.util.SoundEnableUtil;

/**
 * Plays the BGM of assets/bgm.json: a BGM's intro (raw sound), then its main part, looped if its
 * "loop" says so. Only while the BGM switch (SoundEnableUtil.KEY_BGM) is on.
 */
public class BgmController {

	public interface BGMCallback {
		void onFinish(Object... o);
	}

	private static final long FADE_STEP_MS = 50;

	private static BgmController instance = null;

	private final Context context;
	private final BgmJsonManager bgmJsonMgr;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/** the part now sounding: the intro, then the main part */
	private MediaPlayer player = null;
	/** bgm.json id of the BGM playing or paused, -1 when none */
	private int currentBgmJsonId = -1;
	/** paused by pause() (the screen left): resume() plays it on, also after stop() */
	private boolean paused = false;
	/** the players' volume: the user's volume, or the level a fade has reached */
	private float volume = 1.0f;

	private Runnable fadeRunnable = null;
	private BGMCallback fadeCallback = null;

	public static synchronized BgmController getInstance(Context context) {
		if (instance == null) {
			instance = new BgmController(context.getApplicationContext());
		}
		return instance;
	}

	private BgmController(Context context) {
		this.context = context;
		this.bgmJsonMgr = new BgmJsonManager(context);
	}

	public int getCurrentBgmJsonId() {
		return currentBgmJsonId;
	}

	/**
	 * Plays the BGM of a bgm.json id from its intro; the BGM already playing keeps on. -1 (a page
	 * without BGM) keeps the current BGM if bgm.json's "takeover" says so, else stops it.
	 */
	public void start(int bgmJsonId) {
		if (bgmJsonId == -1 ? bgmJsonMgr.isBGMTakeOver() : bgmJsonId == currentBgmJsonId) {
			return;
		}
		end();
		if (bgmJsonId == -1 || !SoundEnableUtil.getSoundEnable(context, SoundEnableUtil.KEY_BGM)) {
			return;
		}
		currentBgmJsonId = bgmJsonId;
		volume = BgmVolumeManager.getInstance().getVolume();
		play();
	}

	/** Plays the bgm.json BGM whose intro or main part is the raw sound of this name. */
	public void start(String fileName) {
		final int bgmJsonId = bgmJsonMgr.getBgmJsonId(fileName);
		if (bgmJsonId == -1) {
			LogUtil.w("AHG@ debug BgmController start() not in bgm.json: " + fileName);
			return;
		}
		start(bgmJsonId);
	}

	/**
	 * Stops the BGM. One that pause() paused (the screen left) is kept for resume(): still loaded if
	 * bgm.json's "keepFile", else resume() plays it again from its intro.
	 */
	public void stop() {
		if (!paused) {
			end();
		} else if (!bgmJsonMgr.isBGMKeepFile()) {
			release();
		}
	}

	public void pause() {
		if (player != null && player.isPlaying()) {
			player.pause();
			paused = true;
		}
	}

	public void resume() {
		if (!paused) {
			return;
		}
		paused = false;
		if (player != null) {
			player.start();
		} else {
			play();
		}
	}

	/** Sets and keeps the user's BGM volume (0.0 - 1.0). */
	public void setBgmVolume(float volume) {
		BgmVolumeManager.getInstance().setVolume(volume);
		applyVolume(BgmVolumeManager.getInstance().getVolume());
	}

	/**
	 * Moves the volume step by step to toVolume within ms, then calls the callback; the user's
	 * volume is left as it is. A fade still running ends where it is, and its callback is called.
	 */
	public void fade(final long ms, final float toVolume, BGMCallback callback) {
		finishFade();
		final float fromVolume = volume;
		final long begin = SystemClock.uptimeMillis();
		fadeCallback = callback;
		fadeRunnable = new Runnable() {
			@Override
			public void run() {
				final float rate = ms <= 0 ? 1f : Math.min(1f, (SystemClock.uptimeMillis() - begin) / (float) ms);
				applyVolume(fromVolume + (toVolume - fromVolume) * rate);
				if (rate < 1f) {
					handler.postDelayed(this, FADE_STEP_MS);
				} else {
					fadeRunnable = null;
					finishFade();
				}
			}
		};
		fadeRunnable.run();
	}

	private void finishFade() {
		if (fadeRunnable != null) {
			handler.removeCallbacks(fadeRunnable);
			fadeRunnable = null;
		}
		final BGMCallback callback = fadeCallback;
		fadeCallback = null;
		if (callback != null) {
			callback.onFinish();
		}
	}

	private void applyVolume(float volume) {
		this.volume = volume;
		if (player != null) {
			player.setVolume(volume, volume);
		}
	}

	/** Starts currentBgmJsonId: the intro, and on its completion the main part. */
	private void play() {
		try {
			final int introId = bgmJsonMgr.getIntroFileId(currentBgmJsonId);
			final int mainId = bgmJsonMgr.getMainFileId(currentBgmJsonId);
			final boolean loop = bgmJsonMgr.getLoop(currentBgmJsonId);
			player = open(introId > 0 ? introId : mainId);
			if (player == null) {
				return;
			}
			if (introId > 0) {
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer intro) {
						intro.release();
						player = open(mainId);
						if (player != null) {
							player.setLooping(loop);
							player.start();
						}
					}
				});
			} else {
				player.setLooping(loop);
			}
			player.start();
		} catch (JSONException e) {
			LogUtil.e("AHG@ debug BgmController play() bad bgm.json entry: " + currentBgmJsonId, e);
		}
	}

	private MediaPlayer open(int resId) {
		final MediaPlayer mp = resId <= 0 ? null
				: MediaPlayer.create(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + resId));
		if (mp == null) {
			LogUtil.w("AHG@ debug BgmController no playable sound: " + resId);
		} else {
			mp.setVolume(volume, volume);
		}
		return mp;
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void end() {
		release();
		currentBgmJsonId = -1;
		paused = false;
	}
}

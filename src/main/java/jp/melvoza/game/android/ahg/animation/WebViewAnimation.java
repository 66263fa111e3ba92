package jp.melvoza.game.android.ahg.animation;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;

/**
 * Page change animation of the game's WebView: the new page slides in over the width of the
 * screen while the snapshot of the old page (cloneImage) slides out; forward from the right, back
 * from the left.
 */
public class WebViewAnimation {

	public enum AnimationType {
		ANIM_TRANSRATE_FOWARD, ANIM_TRANSRATE_BACK
	}

	private static final long DURATION_MS = 300;

	private final WebView webView;

	public WebViewAnimation(WebView webView) {
		this.webView = webView;
	}

	public void startAnimation(AnimationType type, final ImageView cloneImage) {
		final float from = type == AnimationType.ANIM_TRANSRATE_FOWARD ? 1f : -1f;
		final Animation pageIn = slide(from, 0f);
		final Animation snapshotOut = slide(0f, -from);
		snapshotOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// the snapshot stays in front of the WebView: empty, it shows the page
				cloneImage.setImageDrawable(null);
			}
		});
		webView.startAnimation(pageIn);
		cloneImage.startAnimation(snapshotOut);
	}

	private static Animation slide(float fromXRate, float toXRate) {
		final Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromXRate,
				Animation.RELATIVE_TO_PARENT, toXRate, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		animation.setDuration(DURATION_MS);
		return animation;
	}
}

package jp.melvoza.game.android.ahg.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The game screen's root layout. The soft keyboard shrinks it (the window resizes): a height more
 * than KEYBOARD_MIN_DP below the full height at this width counts as the keyboard shown.
 */
public class DetectableKeyboardLinearLayout extends LinearLayout {

	public interface OnKeyboardShownListener {
		void onKeyboardShown();

		void onKeyboardHidden();
	}

	private static final int KEYBOARD_MIN_DP = 100;

	private OnKeyboardShownListener listener = null;
	/** the tallest height seen at the current width */
	private int fullHeight = 0;
	private boolean keyboardShown = false;

	public DetectableKeyboardLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(OnKeyboardShownListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// a new width (rotation) starts a new measure of the full height
		fullHeight = w != oldw ? h : Math.max(fullHeight, h);
		final boolean shown = fullHeight - h > KEYBOARD_MIN_DP * getResources().getDisplayMetrics().density;
		if (shown != keyboardShown) {
			keyboardShown = shown;
			if (listener != null) {
				if (shown) {
					listener.onKeyboardShown();
				} else {
					listener.onKeyboardHidden();
				}
			}
		}
	}
}

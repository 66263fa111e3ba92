package jp.melvoza.game.android.ahg.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageButton;

import jp.melvoza.game.android.ahg.R;

/**
 * An image button that can grey its image while disabled (setEnabledWithGrayScale) and, with the
 * attribute isAutoHighlight, tints its image while pressed: darker, or lighter when highlightMode is
 * 1 (the modes of SideBarView.CellHighlightMode: 0 Default, 1 Light, 2 Dark). The layouts draw
 * the button's state as its image (src), so the filters act on the image.
 */
public class GameImageButton extends ImageButton {

	private static final int HIGHLIGHT_MODE_LIGHT = 1;

	private int highlightMode;
	private boolean isAutoHighlight;
	private boolean isGrayScale;

	public GameImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GameImageButton);
		highlightMode = a.getInt(R.styleable.GameImageButton_highlightMode, 0);
		isAutoHighlight = a.getBoolean(R.styleable.GameImageButton_isAutoHighlight, false);
		a.recycle();
	}

	/** Enables or disables the button; a disabled one shows its image in grey. */
	public void setEnabledWithGrayScale(boolean enabled) {
		isGrayScale = !enabled;
		setEnabled(enabled);
		updateFilter();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (isAutoHighlight) {
			updateFilter();
		}
	}

	private void updateFilter() {
		if (isGrayScale) {
			final ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(0);
			setColorFilter(new ColorMatrixColorFilter(matrix));
		} else if (isAutoHighlight && isPressed()) {
			if (highlightMode == HIGHLIGHT_MODE_LIGHT) {
				setColorFilter(Color.argb(34, 255, 255, 255), PorterDuff.Mode.LIGHTEN);
			} else {
				setColorFilter(Color.argb(68, 0, 0, 0), PorterDuff.Mode.DARKEN);
			}
		} else {
			clearColorFilter();
		}
	}
}

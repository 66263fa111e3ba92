package jp.melvoza.game.android.ahg.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Bitmap copies that never share the source, so callers may recycle or lose the source at once.
 * Out of memory gives null.
 */
public class ImageUtil {

	private ImageUtil() {
	}

	public static Bitmap createBitmap(Bitmap source) {
		return createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), null, false);
	}

	public static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m,
			boolean filter) {
		try {
			Bitmap bitmap = Bitmap.createBitmap(source, x, y, width, height, m, filter);
			// Bitmap.createBitmap hands back the source itself when nothing changes.
			return bitmap != source ? bitmap : source.copy(
					source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888, false);
		} catch (OutOfMemoryError e) {
			LogUtil.e("AHG@ ImageUtil createBitmap() : OutOfMemoryError", e);
			return null;
		}
	}
}

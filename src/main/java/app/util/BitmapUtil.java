package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtil {
	/**
	 * The largest power of two that keeps both sides at or above the requested size.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// A 4000 x 3000 image asked for at 900 x 700 gives 4, which decodes at 1000 x 750. 8 would
		// give 500 x 375, which is too small.
		int sample = 1;
		// A requested side of 0 or less keeps the full size.
		if (reqWidth < 1 || reqHeight < 1)
			return sample;
		while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight)
			sample *= 2;
		return sample;
	}

	public static Bitmap createBitmap(int width, int height) {
		// Sides below 1 become 1, since Bitmap.createBitmap refuses zero.
		return Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
	}

	/**
	 * Null when the file cannot be decoded, and always null for a bounds-only pass.
	 */
	public static Bitmap decodeFile(String path, BitmapFactory.Options options) {
		try {
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}
}

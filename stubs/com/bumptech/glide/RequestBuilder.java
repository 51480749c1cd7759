// Stand-in for Glide, whose AARs a plain Maven build cannot resolve: it decodes the file itself.
package com.bumptech.glide;

import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.bumptech.glide.request.RequestOptions;

/**
 * Decodes the image file at the size that the options ask for, at once, into the view.
 */
public class RequestBuilder {
	private String path;
	private int width;
	private int height;

	public RequestBuilder load(String path) {
		this.path = path;
		return this;
	}

	/**
	 * Centre crop, which the view's own scale type already gives here.
	 */
	public RequestBuilder centerCrop() {
		return this;
	}

	public RequestBuilder apply(RequestOptions options) {
		width = options.width;
		height = options.height;
		return this;
	}

	/**
	 * Decodes at once on this thread, whereas Glide loads in the background.
	 */
	public void into(ImageView view) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (width > 0 && height > 0) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inJustDecodeBounds = false;
			int sample = 1;
			while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height)
				sample *= 2;
			options.inSampleSize = sample;
		}
		view.setImageBitmap(path == null ? null : BitmapFactory.decodeFile(path, options));
	}
}

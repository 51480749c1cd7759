// Stand-in for Glide, whose AARs a plain Maven build cannot resolve: it decodes the file itself.
package com.bumptech.glide;

import android.content.Context;

public class Glide {
	public static RequestBuilder with(Context context) {
		return new RequestBuilder();
	}
}

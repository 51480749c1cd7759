// Stand-in for Glide's request options, whose AARs a plain Maven build cannot resolve.
package com.bumptech.glide.request;

public class RequestOptions {
	public int width;
	public int height;

	public RequestOptions override(int width, int height) {
		this.width = width;
		this.height = height;
		return this;
	}
}

// Stand-in for Glide's request options, whose AARs a plain Maven build cannot resolve.
package imaging;

public class ImageRequestOptions {
	public int width;
	public int height;

	public ImageRequestOptions override(int width, int height) {
		this.width = width;
		this.height = height;
		return this;
	}
}

/*
 * Serves the 100 built-in pictures bundled as app resources.
 */
package app.album;

import app.constants.Defaults;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ResourceSource extends AlbumSource {
    private Context context = null;

    public ResourceSource(Context context) {
        this.context = context;
    }

    @Override
    public int getLevelCount() {
        return 100;
    }

    @Override
    public Bitmap decodeLevel(int level, BitmapFactory.Options options) {
        final int baseID = Defaults.BASE_IMAGE_ID;

        // RGB_565 uses two bytes per pixel instead of four. Level n loads resource BASE_IMAGE_ID +
        // n - 1, so the IDs must be consecutive; level 1 is the base ID itself.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeResource(context.getResources(), baseID + level - 1, options);
    }
}

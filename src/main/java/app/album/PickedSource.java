/*
 * Decodes the one picked file named by info.name for whatever level is asked.
 */
package app.album;

import app.constants.AlbumInfo;

import app.util.BitmapUtil;
import app.util.StorageUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class PickedSource extends AlbumSource {
    private final AlbumInfo info;
    private Context context;

    public PickedSource(Context context, AlbumInfo info) {
        this.context = context;
        this.info = info;
    }

    /**
     * Resolves the picked file inside the picked_images storage folder.
     */
    public static File getPickedFile(Context context, AlbumInfo info) {
        return StorageUtils.getFile(context, "picked_images", info.name);
    }

    @Override
    public int getLevelCount() {
        // The level count comes from info.count, while every level decodes the same file.
        return info.count;
    }

    @Override
    public Bitmap decodeLevel(int level, BitmapFactory.Options options) {
        return BitmapUtil.decodeFile(getPickedFile(context, info).getAbsolutePath(), options);
    }
}

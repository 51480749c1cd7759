/*
 * Treats each file in the favorites folder as one level, in sorted name order, and decodes the
 * file at that level's place.
 */
package app.album;

import app.constants.AlbumInfo;

import app.util.BitmapUtil;
import app.util.StorageUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.Arrays;

public class FavoriteSource extends AlbumSource {
    private String[] files;
    private Context context;
    private AlbumInfo info;

    public FavoriteSource(Context context, AlbumInfo info) {
        this.context = context;
        this.info = info;
        this.files = null;

        // A missing folder leaves files null, which reads as zero levels, so load reports that no
        // picture is left.
        File filePath = StorageUtils.getFile(context, "/favorites/", null);
        if (filePath.exists())
            files = filePath.list();
        // Sorted, as the favorites screen lists them, so that a level is the picture at that place.
        if (files != null)
            Arrays.sort(files);
    }

    @Override
    public int getLevelCount() {
        if (null == files)
            return 0;
        return files.length;
    }

    @Override
    public Bitmap decodeLevel(int level, BitmapFactory.Options options) {
        if (null == files)
            return null;

        if (files.length < 1)
            return null;

        // level is 1-based, so level 1 is files[0]; load never passes a level below 1.
        if (level > files.length)
            return null;

        // Stores the chosen name back into the shared AlbumInfo as a side effect, so after a
        // decode info.name names the last decoded favorite.
        info.name = files[(level - 1)];
        File file = StorageUtils.getFile(context, "favorites", info.name);
        return BitmapUtil.decodeFile(file.getAbsolutePath(), options);
    }
}

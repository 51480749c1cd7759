/*
 * Serves a single picture, the image for info.id, downloaded fresh on every decode.
 */
package app.album;

import app.constants.AlbumInfo;
import app.constants.UrlUtils;

import app.util.ActionHelper;
import app.util.BitmapUtil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class BottleSource extends AlbumSource {
    private Context context = null;
    private AlbumInfo info = null;

    public BottleSource(Context context, AlbumInfo info) {
        this.context = context;
        this.info = info;
    }

    @Override
    public int getLevelCount() {
        return 1;
    }

    @Override
    public Bitmap decodeLevel(int level, BitmapFactory.Options options) {
        // The level is ignored. Each call, including the bounds-only pass, downloads to a temp
        // file, decodes it and deletes the file, so one load downloads twice.
        Bitmap src = null;
        String url = UrlUtils.getImageUrl(info.id, null);
        File filePath = ActionHelper.downloadToTempFile(url, "bottle", ".webp");
        if (filePath == null)
            return null;

        src = BitmapUtil.decodeFile(filePath.getAbsolutePath(), options);

        filePath.delete();
        return src;
    }
}

/*
 * Exposes the results of an ImageSearcher as levels and downloads each picture when it is decoded.
 */
package app.album;

import app.constants.AlbumInfo;

import app.util.ActionHelper;
import app.util.BitmapUtil;

import com.melmetro.android.game.yopuzzle.ImageSearcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class NetSource extends AlbumSource {
    private ImageSearcher searcher = null;
    private Context context;

    public NetSource(Context context, AlbumInfo info) {
        this.context = context;
        this.searcher = info.searcher;
    }

    @Override
    public int getLevelCount() {
        // No searcher means zero levels.
        if (null == searcher)
            return 0;
        return searcher.getCount();
    }

    @Override
    public Bitmap decodeLevel(int level, BitmapFactory.Options options) {
        if (null == searcher)
            return null;

        // Level n maps to result index n-1. The download goes to a temp file that is removed after
        // decoding, so nothing is cached and the bounds pass and the full decode each download
        // again.
        File filePath = ActionHelper.downloadToTempFile(searcher.getPhotoUrl(level - 1), "net",
                ".jpg");
        if (filePath == null)
            return null;

        Bitmap src = BitmapUtil.decodeFile(filePath.getAbsolutePath(), options);

        filePath.delete();
        return src;
    }
}

/*
 * Serves an online album level by level and keeps each downloaded picture in a per-album cache, so
 * later loads read it from storage. Its key, the album name, lets load reuse a running worker. It
 * also enables preloading, so the worker fetches following levels into the cache with bounds-only
 * decodes. Counting and the fully-loaded check are answered from the cache.
 */
package app.album;

import app.constants.AlbumInfo;
import app.constants.UrlUtils;

import app.util.ActionHelper;
import app.util.BitmapUtil;
import app.util.StorageUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class WebSource extends AlbumSource {
    private AlbumInfo info = null;
    private Context context = null;

    public WebSource(Context context, AlbumInfo info) {
        this.context = context;
        this.info = info;
    }

    @Override
    public String getKey() {
        return info.name;
    }

    @Override
    public int getLevelCount() {
        return info.count;
    }

    @Override
    public int getCount() {
        // Counts only levels already cached, so an album of 20 with 3 cached pictures reports 3.
        int totalCount = getLevelCount();
        int imageCount = 0;
        for (int i = 1; i <= totalCount; i++) {
            if (isLevelLoaded(i)) {
                imageCount++;
            }
        }
        return imageCount;
    }

    @Override
    public boolean isFullyLoaded() {
        int totalCount = getLevelCount();
        for (int i = 1; i <= totalCount; i++) {
            if (!isLevelLoaded(i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isPreloadEnabled() {
        return true;
    }

    @Override
    public boolean isLevelLoaded(int level) {
        // A level counts as loaded when a readable cached .webp or .jpg exists.
        return findCachedFile(info.name, level) != null;
    }

    @Override
    public Bitmap decodeLevel(int level, BitmapFactory.Options options) {
        Bitmap src = null;

        String album = info.name;

        // 首先在缓存中查看
        File cacheFile = findCachedFile(album, level);
        if (cacheFile != null) {
            // 缓存中读取
            src = BitmapUtil.decodeFile(cacheFile.getAbsolutePath(), options);
            if (src != null) {
                Log.d("WebSource", "Load " + cacheFile.getAbsolutePath());
                return src;
            }

            // In bounds-only mode no bitmap comes back, so valid sizes mean the cached file is
            // good. Only an unreadable file falls through and is deleted to be downloaded again.
            if (options.inJustDecodeBounds && options.outWidth > 0 && options.outHeight > 0) {
                return null;
            }

            cacheFile.delete();
        }

        // 从网络下载
        String url = UrlUtils.getImageUrl(album, String.valueOf(level));
        File filePath = ActionHelper.downloadToTempFile(url, album + "-" + level, ".webp");
        if (filePath == null)
            return null;

        // 解码Bitmap
        src = BitmapUtil.decodeFile(filePath.getAbsolutePath(), options);
        // In bounds-only mode a null result is expected, so the download is still cached; this is
        // how preloading fills the cache.
        if (src == null && !options.inJustDecodeBounds)
            return null;

        // 把图片缓存起来
        cacheFile = cacheFile(album, level);
        if (cacheFile != null) {
            try (InputStream in = new FileInputStream(filePath);
                    FileOutputStream out = new FileOutputStream(cacheFile)) {
                StorageUtils.copy(in, out);
                Log.d("WebSource", "Write " + cacheFile.getAbsolutePath());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        filePath.delete();
        return src;
    }

    private File cacheFile(String albumName, int level) {
        return StorageUtils.getAlbumFile(context, albumName, level + ".webp");
    }
    private File findCachedFile(String albumName, int level) {
        File cacheFile = StorageUtils.getAlbumFile(context, albumName, level + ".webp");
        if (!cacheFile.exists() || !cacheFile.canRead()) {
            cacheFile = null;
        }

        // Falls back to a .jpg of the same level when no readable .webp exists; new cache entries
        // are always written as .webp.
        if (cacheFile == null) {
            cacheFile = StorageUtils.getAlbumFile(context, albumName, level + ".jpg");
            if (!cacheFile.exists() || !cacheFile.canRead())
                cacheFile = null;
        }

        return cacheFile;
    }
}

/*
 * Supplies puzzle pictures numbered from level 1 and decodes them off the UI thread. create picks
 * a concrete source from the album type. load posts status codes to the caller's Handler and then
 * starts, reuses or replaces one LoadThread for this source. The thread decodes the start level
 * scaled to fit the requested size and sends it as message 1. For sources that enable preloading,
 * it then walks the following levels and calls decodeLevel in bounds-only mode on those not yet
 * loaded. Subclasses supply the level count and decodeLevel, and may override the key, the count
 * and the loaded checks.
 */
package app.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.constants.AlbumInfo;

import app.util.BitmapUtil;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AlbumSource {
    // 读取进程
    private LoadThread loader = null;

    /**
     * Maps info.type to a subclass: 0 resources, 1 favorites, 2 web album, 3 picked file, 4 search
     * results, 5 single downloaded picture. Any other type returns null, so callers must check.
     */
    public static AlbumSource create(Context context, AlbumInfo info) {
        AlbumSource source = null;
        switch (info.type) {
            case 0:
                source = new ResourceSource(context);
                break;
            case 1:
                source = new FavoriteSource(context, info);
                break;
            case 2:
                source = new WebSource(context, info);
                break;
            case 4: // 网络
                source = new NetSource(context, info);
                break;
            case 3: // 本地拾取
                source = new PickedSource(context, info);
                break;
            case 5: // 本地画报
                source = new BottleSource(context, info);
                break;
        }
        return source;
    }

    public abstract int getLevelCount();

    /**
     * Number of pictures the album shows; by default every level counts, while a subclass may
     * count only what it has on hand.
     */
    public int getCount() {
        return getLevelCount();
    }

    public boolean isFullyLoaded() {
        return true;
    }

    /**
     * Only sets the quit flag; the thread finishes its current decode and stops at its next check,
     * and a bitmap decoded after the request is recycled rather than sent.
     */
    public void cancel() {
        if (loader != null) {
            loader.requestQuit();
            loader = null;
        }
    }

    public String getKey() {
        return null;
    }

    public boolean isPreloadEnabled() {
        return false;
    }

    public boolean isLevelLoaded(int level) {
        return true;
    }

    // 传入的handler接收类型
    // 0，开始加载
    // 1，单张拼图加载完成，Bitmap为传入值
    // 2，加载失败
    // 8，已经无图可以解谜
    public void load(int level, int width, int height, final Handler handler) {
        // An empty album reports code 8 and starts no thread.
        if (getLevelCount() <= 0) {
            // 已经无图可以解谜
            handler.sendEmptyMessage(8);
            return;
        }

        // Levels are 1-based; 0 or a negative level asks for the first picture.
        if (level <= 0)
            level = 1;

        handler.sendEmptyMessage(0);

        // A live worker for the same album that is now at the requested level is retargeted in
        // place, so that picture is not decoded twice; any other live worker is asked to quit.
        // Sources whose key is null never match, so they always get a new thread.
        if (loader != null && loader.isAlive()) {
            String runningAlbum = loader.getAlbumName();
            int runningLevel = loader.getLevel();
            if (runningLevel == level && runningAlbum != null && runningAlbum.equals(getKey())) {
                loader.setTarget(handler, level, width, height);
                return;
            }
            loader.requestQuit();
            loader = null;
        }

        // The target is set before start so run sees a handler and a start level on its first
        // pass.
        loader = new LoadThread(this, getKey());
        loader.setTarget(handler, level, width, height);
        loader.start();
    }

    /**
     * Decodes the picture for a 1-based level. With inJustDecodeBounds set, only the size is read;
     * with it cleared and inSampleSize set, a bitmap is returned, and null then means failure.
     */
    public abstract Bitmap decodeLevel(int level, BitmapFactory.Options options);

    /**
     * Decodes the start level and then preloads later ones. setTarget writes its target fields
     * from the calling thread while run reads them.
     */
    final class LoadThread extends Thread {
        private boolean quitRequested = false;
        private int startLevel;
        private int level;
        private int targetWidth;
        private int targetHeight;
        private AlbumSource source;
        private Handler handler;
        /**
         * setTarget writes the handler and targets under handlerLock, and the send methods read
         * the handler under it; quitLock guards quitRequested.
         */
        private Lock handlerLock;
        private Lock quitLock;
        /**
         * Counts passes after the start level and caps how far preloading runs.
         */
        private int loadCount = 0;

        private String albumName;

        LoadThread(AlbumSource source, String album) {
            this.source = source;
            this.handler = null;
            this.handlerLock = new ReentrantLock();
            this.quitLock = new ReentrantLock();
            this.loadCount = 0;
            this.albumName = album;
        }

        @Override
        public void run() {
            loadCount = 0;

            while(true) {
                // 是否已经要求中断
                if (shouldQuit()) {
                    Log.d("AlbumSourceAdapter", String.format("[%d] Required quit.", getId()));
                    break;
                }

                // 是否到达记载上限
                if (loadCount > 10) {
                    Log.d("AlbumSourceAdapter", String.format("[%d] Reached max limit.", getId()));
                    break;
                }

                // 是否达到最后一张
                if (level > source.getLevelCount()) {
                    Log.d("AlbumSourceAdapter", String.format("[%d] All levels has loaded.", getId()));
                    break;
                }

                // Only the requested level is fully decoded and sent; other levels are just warmed
                // up below.
                if (level == startLevel) {
                    Log.d("AlbumSourceAdapter", String.format("[%d] Load album:%s level:%d", getId(), albumName, level));

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // This first pass reads only the image size, so the sample size can be chosen
                    // before any pixels are allocated.
                    options.inJustDecodeBounds = true;
                    source.decodeLevel(level, options);

                    int sw = options.outWidth;
                    // A zero size means the bounds could not be read; the caller gets code 2 and
                    // the thread ends without preloading.
                    if (sw < 1) {
                        sendMessage(2);
                        break;
                    }

                    int sh = options.outHeight;
                    if (sh < 1) {
                        sendMessage(2);
                        break;
                    }

                    // Fits the picture inside the target and keeps its aspect, because the smaller
                    // ratio wins. Example: target 720x1280 and image 1000x1000 give tx 0.72 and ty
                    // 1.28, so w is 720 and h is 720.
                    float tx = (float)targetWidth / sw;
                    float ty = (float)targetHeight / sh;
                    float w = 0.0f;
                    float h = 0.0f;
                    if (tx > ty) {
                        w = ty * sw;
                        h = targetHeight;
                    } else {
                        w = targetWidth;
                        h = tx * sh;
                    }

                    int rw = (int)w;
                    int rh = (int)h;
                    // Subsampling during decode cuts memory for large images; the scaling step
                    // below then reaches the exact size.
                    options.inSampleSize = BitmapUtil.calculateInSampleSize(options, rw, rh);
                    options.inJustDecodeBounds = false;
                    Bitmap src = source.decodeLevel(level, options);
                    if (null == src) {
                        sendMessage(2);
                        break;
                    }

                    // 尺寸不符时缩放到目标尺寸
                    if (src.getWidth() != w || src.getHeight() != h) {
                        // The scaled copy replaces the decoded one, which is recycled to free its
                        // pixels; if scaling gives null, the unscaled bitmap is kept.
                        Bitmap dst = Bitmap.createScaledBitmap(src, (int)w, (int)h, true);
                        if (dst != null) {
                            src.recycle();
                            src = dst;
                        }
                    }
                    // A quit requested during decode means nobody will use the bitmap, so it is
                    // freed instead of posted.
                    if (shouldQuit())
                        src.recycle();
                    else
                        sendBitmap(src);
                } else {
                    // 判断是否该图片已经加载
                    if (!source.isLevelLoaded(level)) {
                        // 预载图片
                        Log.d("AlbumSourceAdapter", String.format("[%d] Preload album:%s level:%d", getId(), albumName, level));
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        // A bounds-only decode lets a caching source fetch and store the level
                        // without holding a bitmap; the result is ignored.
                        source.decodeLevel(level, options);
                    }
                }

                // 不控制预加载
                if (!source.isPreloadEnabled()) {
                    Log.d("AlbumSourceAdapter", String.format("[%d] Pre-load is disabled.", getId()));
                    break;
                }

                level++;
                loadCount++;
            }

            Log.d("AlbumSourceAdapter", String.format("[%d] Thread has stopped.", getId()));
        }

        private boolean shouldQuit() {
            quitLock.lock();
            boolean bQuit = quitRequested;
            quitLock.unlock();
            return bQuit;
        }

        private void sendBitmap(Bitmap srcBitmap) {
            handlerLock.lock();
            if (handler != null) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = srcBitmap;
                handler.sendMessage(msg);
            }
            handlerLock.unlock();
        }

        private void sendMessage(int msgID) {
            handlerLock.lock();
            if (handler != null)
                handler.sendEmptyMessage(msgID);
            handlerLock.unlock();
        }

        public String getAlbumName() {
            return albumName;
        }

        public int getLevel() {
            return level;
        }

        public void requestQuit() {
            Log.d("AlbumSourceAdapter", String.format("[%d] Require to quit thread.", getId()));
            quitLock.lock();
            quitRequested = true;
            quitLock.unlock();
        }

        public void setTarget(Handler handler, int level, int width, int height) {
            handlerLock.lock();
            this.targetWidth = width;
            this.targetHeight = height;
            this.handler = handler;
            this.startLevel = level;
            this.level = this.startLevel;
            handlerLock.unlock();
        }
    }
}

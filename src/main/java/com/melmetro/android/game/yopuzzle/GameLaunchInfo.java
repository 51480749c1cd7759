/*
 * Carries a game's config and album source and runs the actions offered for the finished picture
 * and the online score. Saving to the app's favorites folder, saving to the shared pictures
 * collection and setting the wallpaper all run on the calling thread. Fetching a share message and
 * submitting a score each run on a new thread. Every outcome is reported as a Handler message: 4/5
 * favorites, 33 favorites full, 30/31 pictures, 6/7 wallpaper, 12/13 share, 10/11 score.
 */
package com.melmetro.android.game.yopuzzle;

import app.album.AlbumSource;
import app.constants.AlbumInfo;
import app.constants.CacheDirs;
import app.constants.ConfigStore;
import app.constants.Defaults;
import app.constants.GameConfig;
import app.constants.GameParams;
import app.util.StorageUtils;

import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class GameLaunchInfo
{
    public ConfigStore saver;
    public GameConfig config;
    public AlbumSource source;
    private final Context context;
    
    GameLaunchInfo(Context context, GameConfig config, AlbumSource source)
    {
        this.config = config;
        this.source = source;
        this.context = context;
        // Settings are loaded once here; submitScore writes the player name back through the same
        // store.
        saver = new ConfigStore(context);
        saver.load();
    }

	private String fileName(String baseName)
	{
		return baseName + ".jpg";
	}
    
    public void fetchShareMessage(String shareKey, Handler cb)
    {
    	// A new thread per call, with no handle kept, so a running fetch cannot be stopped from
    	// here.
    	new Thread(new ShareRequestTask(shareKey,  cb)).start();
    }
    
    public boolean canSubmitScore()
	{
		// True only when the album has levels and enough are required; e.g. 5 levels with
		// requiredCount 5 gives true, requiredCount 4 gives false, and 0 levels always gives
		// false.
		int levelCount = source.getLevelCount();
		return levelCount > 0 && config.requiredCount >= levelCount;
	}

	/**
	 * Expert games (difficulty 2) are scored.
	 */
	public boolean isScoreMode()
	{
		return config.difficulty == 2;
	}

	public boolean isFavorite()
	{
		// config.album must be non-null here.
		return config.album.type == 1;
	}
    
	public void submitScore(String playerName, Handler cb)
	{
		// The name is stored before the thread starts, so it is kept even if the submit fails.
		saver.saveName(playerName);
		new Thread(new ScoreSubmitTask(playerName, cb)).start();
	}

    public void saveToFavorites(Bitmap bitmap, Handler handler, String fileSeed)
    {
        File dir = StorageUtils.getOrCreateDir(context, "/favorites/", null);
        if(Defaults.isFavoritesLimited())
        {
            // When favorites are limited, a folder that already holds 20 entries gets nothing new
            // and the handler receives 33.
            if(dir.list().length >= 20)
            {
                handler.sendEmptyMessage(33);
                return;
            }
        }
        String fileName = fileName(fileSeed);
        String filePath = dir.getAbsolutePath() + File.separator + fileName;
        // The same seed writes to the same path and replaces the earlier file; try-with-resources
        // closes the stream on both paths.
        try(FileOutputStream out = new FileOutputStream(filePath))
        {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        catch(Exception e)
        {
            Log.d("GameController", e.getMessage());
            handler.sendEmptyMessage(5);
            return;
        }
        // Message 4 carries the full path; the media scan is then requested so the file is
        // indexed.
        Message msg = new Message();
        msg.what = 4;
        msg.obj = filePath;
        handler.sendMessage(msg);
        MediaScannerConnection.scanFile(context, new String[]{filePath}, null, null);
    }
    
    public void saveToPictures(Bitmap bitmap, Handler handler, String fileSeed)
    {
        // A null bitmap returns without sending any message.
        if(bitmap == null) return;
        String fileName = "puzzlesite.example-" + fileName(fileSeed);
        OutputStream outStream = null;
        // On Android Q and later the image is inserted through MediaStore under the Pictures
        // relative path; earlier versions write a file into the public Pictures directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            ContentResolver resolver = context.getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            Uri imageUri =
                resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            try
            {
            	outStream  = resolver.openOutputStream(imageUri);
            }
            catch(Exception e)
            {
                Log.e("GameController", e.getMessage());
            }
        }
        else
        {
            File imagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File image = new File(imagePath, fileName);
            try
            {
            	outStream = new FileOutputStream(image);
            	Log.d("GameController", "Completed Puzzle saves to: " + image.getAbsolutePath());
            }
            catch(Exception e)
            {
                Log.e("GameController", e.getMessage());
            }
        }
        // A failure to open or close either kind of stream ends with message 31. Success sends 30
        // with the file name only, not the full path.
        if(outStream == null)
        {
            handler.sendEmptyMessage(31);
            return;
        }
        try(OutputStream out = outStream)
        {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        catch(Exception e)
        {
            Log.e("GameController", e.getMessage());
            handler.sendEmptyMessage(31);
            return;
        }
        Message msg = new Message();
        msg.what = 30;
        msg.obj = fileName;
        handler.sendMessage(msg);
    }
    
    public void setWallpaper(Bitmap bitmap, Handler handler)
    {
        if(bitmap == null) return;
        // Runs on the calling thread; failure sends 7, success 6, and a null bitmap sends nothing.
        WallpaperManager wpm = WallpaperManager.getInstance(context);
        try
        {
            wpm.setBitmap(bitmap);
        }
        catch(Exception e)
        {
            handler.sendEmptyMessage(7);
            return;
        }
        handler.sendEmptyMessage(6);
    }
    
    /**
     * Static, so it uses only the key and handler it is given.
     */
    public static final class ShareRequestTask implements Runnable
    {
    	private final String code;
    	private final Handler handler;
    	
    	ShareRequestTask(String code, Handler handler)
    	{
    		this.code = code;
    		this.handler = handler;
    	}
    	
    	public void run()
    	{
    		Message msg = null;
    		CacheDirs cache = CacheDirs.getInstance();
            // Up to 4 attempts; the first response that parses with err >= 0 and a msg string ends
            // the loop.
            for(int i = 0; i < 4; i++)
            {
	            String resp = cache.fetch(code);
	            // Null responses and those of 4 characters or fewer are skipped without parsing.
	            if(resp == null || resp.length() <= 4) continue;
	            JSONObject json;
				try
				{
					json = new JSONObject(resp);
					int err = json.getInt("err");
					String data = null;
					// A missing "msg" throws JSONException, caught below, so that attempt is
					// skipped.
					try{ data = new String(json.getString("msg").getBytes(), "utf-8"); }catch(UnsupportedEncodingException en){en.printStackTrace();}
					if(err >= 0 && data != null)
					{
						msg = new Message();
						msg.what = 12;
		            	// err goes out in arg1 and the text in obj.
		            	msg.arg1 = err;
		            	msg.obj = data;
		            	break;
					}
				}
				catch(JSONException e){}
            }
            if(msg != null)
            {
            	if(handler != null)
            		handler.sendMessage(msg);
            }
            else
            {
            	// Sent when all 4 attempts fail; a null handler gets no message either way.
            	if(handler != null)
            		handler.sendEmptyMessage(13);
            }
    	}
    }

    /**
     * An inner class, so config is read when run starts, not when the task is made.
     */
    final class ScoreSubmitTask implements Runnable
	{
		private final String playerName;
		private final Handler handler;
		private boolean cancelled;
		
		ScoreSubmitTask(String playerName, Handler handler)
		{
			this.playerName = playerName;
			this.handler = handler;
			cancelled = false;
		}
		/**
		 * Tries the submit up to 3 times, then sends 10 on success or 11 on failure.
		 * config.album must be non-null. A null params sends zeros for every board setting.
		 * Unlike ShareRequestTask, the handler must not be null.
		 */
		public void run()
		{
			CacheDirs cache = CacheDirs.getInstance();
			
			AlbumInfo aInfo = config.album;
			GameParams params = config.params;
			int cols = 0, rows = 0, limit = 0, flipIndex = 0, hintMode = 0, boardMode = 0;
			if(params != null)
			{
				cols = params.columns;
				rows = params.rows;
				limit = params.limit;
				flipIndex = params.flipIndex;
				hintMode = params.hintMode;
				boardMode = params.boardMode;
			}
			boolean ok = false;
			for(int i = 0; i < 3; i++)
			{
				ok = cache.submit(aInfo.key, config.userId, config.serverId,
							config.secret, config.sessionKey, playerName,
							cols, rows, limit, flipIndex, hintMode, boardMode);
				if(ok) break;
			}
			// A cancelled task sends no message at all.
			if(cancelled) return;
			if(ok) handler.sendEmptyMessage(10);
			else handler.sendEmptyMessage(11);
		}
	}
}

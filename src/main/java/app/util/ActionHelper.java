package app.util;

import app.constants.CacheDirs;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ActionHelper {
	/**
	 * Leaves the current screen as the Back key does.
	 */
	public static void close(Context context) {
		// A context that is not an activity is ignored.
		if (context instanceof Activity)
			((Activity) context).onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	public static boolean hasStorageAccess(Context context) {
		return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Asks for storage access: an activity asks at once, any other context opens the app's
	 * settings page, where access is given.
	 */
	public static void requestStorageAccess(Context context) {
		if (context instanceof Activity) {
			((Activity) context).requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
		} else {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.fromParts("package", context.getPackageName(), null));
			// NEW_TASK is needed to start an activity from a context that is not one.
			context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	/**
	 * Downloads the address, after CacheDirs.resolveUrl, into a new temporary file. Null when the
	 * address is null or the download fails.
	 */
	public static File downloadToTempFile(String url, String prefix, String suffix) {
		if (url == null)
			return null;
		File file = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(CacheDirs.resolveUrl(url)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// A reply other than 200 creates no file.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return null;
			}
			// The file goes to the system's temporary folder; the caller owns it and deletes it.
			file = File.createTempFile(prefix, suffix);
			InputStream in = conn.getInputStream();
			// copy closes both streams, also when it fails.
			StorageUtils.copy(in, new FileOutputStream(file));
			conn.disconnect();
			return file;
		} catch (Exception e) {
			// A partly written file is removed, so only a whole download is ever returned.
			if (file != null)
				file.delete();
			return null;
		}
	}
}

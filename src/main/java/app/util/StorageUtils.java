package app.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files of the app live under its own files folder; a folder name may come with or without
 * slashes.
 */
public class StorageUtils {
	/**
	 * The folder, or the named file in it; the folder is made when missing, so the file can be
	 * written at once.
	 */
	public static File getOrCreateDir(Context context, String folder, String name) {
		// Every slash is dropped, so "/saves/" and "saves" name the same folder, and "a/b" becomes
		// "ab".
		File dir = new File(context.getFilesDir(), folder.replace("/", ""));
		dir.mkdirs();
		// A null name returns the folder itself.
		return name == null ? dir : new File(dir, name);
	}

	public static File getDirectory(Context context, String folder, String name) {
		return getOrCreateDir(context, folder, name);
	}

	public static File getFile(Context context, String folder, String name) {
		return getOrCreateDir(context, folder, name);
	}

	/**
	 * A level file of a web album, in the album's own cache folder.
	 */
	public static File getAlbumFile(Context context, String album, String name) {
		// Under the cache folder, so the system may clear these files when space runs low.
		File dir = new File(new File(context.getCacheDir(), "albums"), album);
		dir.mkdirs();
		return new File(dir, name);
	}

	/**
	 * Copies to the end of the input and closes both streams.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		} finally {
			in.close();
			out.close();
		}
	}
}

package app.util;

import android.content.Context;

import java.io.File;
import java.util.HashSet;

/**
 * Keeps track of the images that saves and favorites show. An entry that is deleted takes its
 * image file with it.
 */
public class GameListener {
	private final Context context;
	private final HashSet<String> images = new HashSet<String>();

	public GameListener(Context context) {
		this.context = context;
	}

	/**
	 * Notes an image that a save has just written.
	 */
	public void load(String path) {
		images.add(path);
	}

	/**
	 * The file is deleted whether or not load noted its path.
	 */
	public void remove(String path) {
		if (path == null)
			return;
		images.remove(path);
		new File(path).delete();
	}

	public void onEntryDeleted(String path) {
		remove(path);
	}

	public void close() {
		// Forgets the noted paths but deletes no file.
		images.clear();
	}

	public void release() {
		close();
	}
}

package app.constants;

import com.melmetro.android.game.yopuzzle.R;

/**
 * Fixed values of the free edition.
 */
public class Defaults {
	/**
	 * The first of the 100 built-in level images, whose ids follow each other.
	 */
	public static final int BASE_IMAGE_ID = R.drawable.level_001;
	public static final int DEFAULT_MIN_SIZE = 3;
	public static final int DEFAULT_MAX_SIZE = 8;
	public static final int DEFAULT_LARGE_MAX_SIZE = 12;
	public static final int gridSize = 4;
	/**
	 * Lives only as long as the process; a restart of the app begins a new session.
	 */
	private static boolean sessionStarted = false;

	public static boolean isAdFree() {
		// Always false in this edition.
		return false;
	}

	/**
	 * The free edition keeps at most 20 favorites.
	 */
	public static boolean isFavoritesLimited() {
		return true;
	}

	/**
	 * True only for the first call in this process.
	 */
	public static boolean isNewSession() {
		boolean isNew = !sessionStarted;
		sessionStarted = true;
		return isNew;
	}
}

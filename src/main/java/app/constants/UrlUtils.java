package app.constants;

/**
 * Addresses on the game's server.
 */
public class UrlUtils {
	/**
	 * A level of a web album, or with a null level the one image of a bottle.
	 */
	public static String getImageUrl(String album, String level) {
		// album and level go in unescaped, so they must already be fit for a path.
		if (level == null)
			return "https://games.example/m4/bottles/" + album + ".webp";
		return "https://games.example/m4/albums/" + album + "/" + level + ".webp";
	}

	/**
	 * The name that the last score was sent with, or null.
	 */
	public static String getSavedName() {
		ConfigStore config = ConfigStore.getInstance();
		// Also null before ConfigStore.getInstance(Context) has run.
		return config == null ? null : config.getStr("name", null);
	}
}

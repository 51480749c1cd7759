/*
 * Keeps one shared copy of the game's settings, each as a public field beside its entry in the
 * "config" preferences. getInstance(context) must run before the no-argument getInstance, which
 * returns null until then. load() must also run before the fields hold stored values, since until
 * then they keep Java's defaults. Each named setter changes its field and its preference together.
 * The generic setters change only the preferences, so a field set that way shows the new value
 * only after the next load().
 */
package app.constants;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The game's settings, kept in the app's shared preferences. load() reads every field; each setter
 * stores its value at once.
 */
public class ConfigStore {
	/**
	 * Made once by getInstance(context) and kept for the life of the process.
	 */
	private static ConfigStore instance;
	private final SharedPreferences prefs;

	// Main settings dialog
	public boolean soundEffects;
	public boolean backgroundMusic;
	public boolean showCamera;
	public boolean scaleThumbs;
	public boolean autoSolution;
	public int orientation;
	public boolean rated;
	// Game settings dialog
	public int difficulty;
	public boolean showShadow;
	public boolean keepOnTop;
	public boolean useTray;
	public boolean allowGroupConnection;
	public boolean reminderDismissed;
	public int playCount;
	// Board and result panel options
	public boolean edgesEnabled;
	public boolean autoSave;
	public int traySizeMode;
	public boolean showRetry;
	public boolean showUndo;
	public boolean showHint;
	// Ads
	public boolean bannerEnabled;
	public boolean interstitialEnabled;
	public boolean rewardedEnabled;
	// The name last sent with a score
	public String name;

	public ConfigStore(Context context) {
		// The application context is used so the store does not keep alive whichever activity
		// created it.
		prefs = context.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	public static ConfigStore getInstance(Context context) {
		// A later call with another context returns the first instance unchanged.
		if (instance == null)
			instance = new ConfigStore(context);
		return instance;
	}

	public static ConfigStore getInstance() {
		// Null until getInstance(context) has run once, so callers such as resolveUrl and
		// getSavedName check for null.
		return instance;
	}

	/**
	 * Categories stay locked until the game has been rated.
	 */
	public static boolean isUnlocked(int category) {
		// With no instance yet this is false, and the category argument does not change the
		// result.
		return instance != null && instance.rated;
	}

	/**
	 * Reads each field from its own key, and a key never written gives the default here. For
	 * example, rated starts false, so isUnlocked stays false on a fresh install.
	 */
	public void load() {
		soundEffects = getBool("soundEffects", true);
		backgroundMusic = getBool("backgroundMusic", true);
		showCamera = getBool("showCamera", true);
		scaleThumbs = getBool("scaleThumbs", true);
		autoSolution = getBool("autoSolution", false);
		orientation = getInt("orientation", 0);
		rated = getBool("rated", false);
		difficulty = getInt("difficulty", 0);
		showShadow = getBool("showShadow", true);
		keepOnTop = getBool("keepOnTop", false);
		useTray = getBool("useTray", false);
		allowGroupConnection = getBool("allowGroupConnection", true);
		reminderDismissed = getBool("reminderDismissed", false);
		playCount = getInt("playCount", 0);
		edgesEnabled = getBool("edgesEnabled", true);
		autoSave = getBool("autoSave", true);
		traySizeMode = getInt("traySizeMode", 0);
		showRetry = getBool("showRetry", true);
		showUndo = getBool("showUndo", true);
		showHint = getBool("showHint", true);
		bannerEnabled = getBool("bannerEnabled", true);
		interstitialEnabled = getBool("interstitialEnabled", true);
		rewardedEnabled = getBool("rewardedEnabled", true);
		// Has no default text, so it stays null until saveName has stored one.
		name = getStr("name", null);
	}

	public boolean getBool(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	public long getLong(String key, long defValue) {
		return prefs.getLong(key, defValue);
	}

	public String getStr(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public void setBool(String key, boolean value) {
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so a read right after already sees the new value.
		prefs.edit().putBoolean(key, value).apply();
	}

	public void setInt(String key, int value) {
		prefs.edit().putInt(key, value).apply();
	}

	public void setLong(String key, long value) {
		prefs.edit().putLong(key, value).apply();
	}

	public void setStr(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	/**
	 * Keeps the player name that a score was sent with.
	 */
	public void saveName(String name) {
		// The field is updated as well as the preference, so readers of the name field see it
		// without another load().
		this.name = name;
		setStr("name", name);
	}

	public void setSoundEffects(boolean value) {
		soundEffects = value;
		setBool("soundEffects", value);
	}

	public void setBackgroundMusic(boolean value) {
		backgroundMusic = value;
		setBool("backgroundMusic", value);
	}

	public void setShowCamera(boolean value) {
		showCamera = value;
		setBool("showCamera", value);
	}

	public void setScaleThumbs(boolean value) {
		scaleThumbs = value;
		setBool("scaleThumbs", value);
	}

	public void setAutoSolution(boolean value) {
		autoSolution = value;
		setBool("autoSolution", value);
	}

	public void setOrientation(int value) {
		orientation = value;
		setInt("orientation", value);
	}

	public void setRated(boolean value) {
		rated = value;
		setBool("rated", value);
	}

	public void setDifficulty(int value) {
		difficulty = value;
		setInt("difficulty", value);
	}

	public void setShowShadow(boolean value) {
		showShadow = value;
		setBool("showShadow", value);
	}

	public void setKeepOnTop(boolean value) {
		keepOnTop = value;
		setBool("keepOnTop", value);
	}

	public void setUseTray(boolean value) {
		useTray = value;
		setBool("useTray", value);
	}

	public void setAllowGroupConnection(boolean value) {
		allowGroupConnection = value;
		setBool("allowGroupConnection", value);
	}

	public void setReminderDismissed(boolean value) {
		reminderDismissed = value;
		setBool("reminderDismissed", value);
	}
}

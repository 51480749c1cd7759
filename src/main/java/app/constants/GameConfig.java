package app.constants;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One game: what was chosen (album, game type, difficulty, board settings), how far it got, and
 * the board's saved arrangement. It is kept as a JSON ".yo" file in the app's files folder, one
 * file for each album and game type.
 */
public class GameConfig {
	/**
	 * status: 0 playing, 2 a new best finish, 3 a finish in score mode, 4 every level passed.
	 */
	public static class Progress {
		/**
		 * Must be set before prepare(), which keeps the level within it.
		 */
		public int levelCount;
		public int status;
		public String sourceKey;
	}

	private final Context context;
	public AlbumInfo album;
	public GameParams params;
	public final Progress progress = new Progress();
	/** Game type 1..8; its title is typeTitles[mode - 1]. */
	public int mode;
	/** The game type as the level select names it (GameParams.levelId); a save is kept for each. */
	public int levelId;
	/** 0 normal, 1 hard, 2 expert (score mode). */
	public int difficulty;
	public int kind;
	public int rows;
	public int columns;
	/** The level being played, 1-based. */
	public int level;
	public int startLevel;
	public int puzzleIndex;
	public int albumIndex;
	public int requestedLevel;
	public int passedCount;
	public int solvedCount;
	public int requiredCount;
	/** The moves so far (kept with a snapshot) and the seconds of the last finish. */
	public int moves;
	public int seconds;
	public long savedTime;
	public String saveName;
	public JSONArray savedState;
	public int pieceStyle;
	public int rotationMode;
	public int snapTolerance = 24;
	public int edgeSize = 3;
	/**
	 * Empty rather than null, because CacheDirs.submit encodes them and a null would make the
	 * submit fail.
	 */
	public String userId = "";
	public String serverId = "";
	public String secret = "";
	public String sessionKey = "";

	public GameConfig(Context context) {
		this.context = context;
	}

	/**
	 * album must not be null: its name, type and size are used here.
	 */
	public void setup(int type, int difficulty, int kind, AlbumInfo album, GameParams params) {
		this.mode = this.levelId = type;
		this.difficulty = difficulty;
		this.kind = kind;
		this.album = album;
		this.params = params;
		this.albumIndex = album.type;
		// The expert menu's size wins when both sides are above 0. Otherwise the side follows
		// difficulty: 0 or less gives 3 x 3, 1 gives 4 x 4, and 2 or more gives 5 x 5.
		if (params != null && params.rows > 0 && params.columns > 0) {
			rows = params.rows;
			columns = params.columns;
			rotationMode = params.flipIndex;
		} else {
			rows = columns = 3 + Math.max(0, Math.min(2, difficulty));
		}
		// Columns come first: a board 4 wide and 3 high shows "4 x 3".
		album.size = columns + " x " + rows;
		// One save per album and type: album "My Cats!" with type 2 gives "My_Cats_-2.yo" in the
		// files folder.
		saveName = new File(context.getFilesDir(), fileKey(album.name) + "-" + type + ".yo").getAbsolutePath();
	}

	/**
	 * Every character that is not a letter or digit becomes '_', so "a b" and "a-b" share a file.
	 * A null name gives "null".
	 */
	private static String fileKey(String name) {
		StringBuilder sb = new StringBuilder();
		for (char c : String.valueOf(name).toCharArray())
			sb.append(Character.isLetterOrDigit(c) ? c : '_');
		return sb.toString();
	}

	/**
	 * Picks up the progress of an earlier game of the same album and type, then sets the level
	 * to load: the saved one, else the one the request asked for (requestedLevel), within the level
	 * count.
	 * The size and arrangement stay as they are: a save loaded from Browse brings its own.
	 */
	public void prepare() {
		// A separate object reads the file, so a failed or partial load leaves this one untouched.
		GameConfig saved = new GameConfig(context);
		// A save whose mode differs is ignored; load already refuses modes outside 1..8.
		if (saved.load(saveName) && saved.mode == mode) {
			level = saved.level;
			passedCount = saved.passedCount;
			solvedCount = saved.solvedCount;
			pieceStyle = saved.pieceStyle;
		} else {
			level = requestedLevel;
		}
		// With a levelCount of 0 every level is out of range, and the level becomes 1.
		if (level < 1 || level > progress.levelCount)
			level = 1;
		startLevel = level;
		puzzleIndex = level;
		// An album with every level already passed is marked done (4) at once.
		progress.status = passedCount >= progress.levelCount ? 4 : 0;
		progress.sourceKey = album.name;
	}

	public boolean load(String path) {
		try {
			File file = new File(path);
			// Only the bytes read are parsed. For an empty file read returns -1, and the max keeps
			// the length at 0.
			byte[] data = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			int read = in.read(data);
			in.close();
			JSONObject json = new JSONObject(new String(data, 0, Math.max(read, 0), StandardCharsets.UTF_8));
			// album, mode, difficulty, rows, columns and level must be present. The other keys
			// fall back to 0, null or empty.
			JSONObject albumJson = json.getJSONObject("album");
			album = new AlbumInfo(albumJson.getString("name"), albumJson.optString("key", null),
					albumJson.getInt("count"), albumJson.getInt("type"), null);
			album.id = albumJson.optString("id", null);
			album.size = albumJson.optString("size", "");
			// mode is set before the range check, so a refused file still leaves its mode on this
			// object.
			levelId = mode = json.getInt("mode");
			if (mode < 1 || mode > 8)
				return false;
			difficulty = json.getInt("difficulty");
			kind = json.optInt("kind");
			rows = json.getInt("rows");
			columns = json.getInt("columns");
			level = json.getInt("level");
			passedCount = json.optInt("passed");
			solvedCount = json.optInt("solved");
			moves = json.optInt("moves");
			seconds = json.optInt("seconds");
			savedTime = json.optLong("time");
			pieceStyle = json.optInt("style");
			rotationMode = json.optInt("rotation");
			savedState = json.optJSONArray("state");
			albumIndex = album.type;
			startLevel = level;
			puzzleIndex = level;
			// After loading from a path, later saves write to that same path.
			saveName = path;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns 0 on success and 1 on any failure. The whole file is rewritten each time.
	 */
	private int save() {
		try {
			JSONObject albumJson = new JSONObject();
			// JSONObject.put with a null value removes the key, so a null key or id is left out
			// and reads back as null.
			albumJson.put("name", album.name).put("key", album.key).put("id", album.id);
			albumJson.put("count", album.count).put("type", album.type).put("size", album.size);
			JSONObject json = new JSONObject();
			json.put("album", albumJson).put("mode", mode).put("difficulty", difficulty)
					.put("kind", kind);
			json.put("rows", rows).put("columns", columns).put("level", level);
			json.put("passed", passedCount).put("solved", solvedCount);
			json.put("moves", moves).put("seconds", seconds).put("time", savedTime);
			json.put("style", pieceStyle).put("rotation", rotationMode);
			// Without a snapshot no "state" is written, and load gives null for it.
			if (savedState != null)
				json.put("state", savedState);
			FileOutputStream out = new FileOutputStream(saveName);
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
			return 0;
		} catch (Exception e) {
			return 1;
		}
	}

	/**
	 * Stores the board's arrangement, or clears it with null, and writes the file. 0 on success.
	 */
	public int storeSnapshot(JSONArray state) {
		savedState = state;
		// The time is stamped also when the state is being cleared.
		savedTime = System.currentTimeMillis();
		return save();
	}

	/**
	 * The image of the board that goes with the save.
	 */
	public String getSnapshotPath() {
		// saveName must end in a three-character ending: ".../x-2.yo" gives ".../x-2.png".
		return saveName.substring(0, saveName.length() - 3) + ".png";
	}

	public String getSummary() {
		return getSnapshotPath();
	}

	public void recordMoves(int seconds, int moves) {
		this.seconds = seconds;
		this.moves = moves;
	}

	/**
	 * A finish in score mode.
	 */
	public void markSolved() {
		// The level does not change here; only markCompleted moves it on.
		solvedCount++;
		progress.status = 2;
	}

	/**
	 * A finish: the next level becomes the one to play, and past the last one the album is done.
	 */
	public void markCompleted() {
		passedCount++;
		// On the last level the level stays and the status turns 4. With a levelCount of 5,
		// finishing level 5 leaves level at 5.
		if (level < progress.levelCount) {
			level++;
		} else {
			progress.status = 4;
		}
		puzzleIndex = level;
	}

	/**
	 * Drops the saved arrangement, so the board starts afresh.
	 */
	public void reset() {
		// Only the field is cleared. The file keeps its state until the next storeSnapshot.
		savedState = null;
	}

	public void delete() {
		// Either delete fails quietly, for example when no image was ever written.
		new File(saveName).delete();
		new File(getSnapshotPath()).delete();
	}
}

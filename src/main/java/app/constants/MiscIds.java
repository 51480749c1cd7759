/*
 * Collects string-array resource ids, the first four as literal values and the rest from the
 * generated R class, covering difficulty, album, type, level and orientation lists.
 */
package app.constants;

import com.melmetro.android.game.yopuzzle.R;

public abstract class MiscIds {
    public static int miscA = 0x7f030002;
    public static int miscB = 0x7f030003;
    public static int miscC = 0x7f030004;
    public static int miscD = 0x7f030005;
    public static int difficultyEntries = R.array.difficultyEntries;
    public static int albumNames = R.array.albumNames;
    public static int typeTitles = R.array.typeTitles;
    public static int difficultyDescriptions = R.array.difficultyDescriptions;
    public static int levelNames = R.array.levelNames;
    public static int orientation_options = R.array.orientation_options;
}

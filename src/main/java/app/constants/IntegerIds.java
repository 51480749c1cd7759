/*
 * Collects resource ids under one class. A run of literal ids comes first, then raw-resource ids
 * for ten sound effects, two menu tracks and five battle tracks, all taken from the generated R
 * class.
 */
package app.constants;

import com.melmetro.android.game.yopuzzle.R;

public abstract class IntegerIds {
    /**
     * These literal ids are fixed numbers and stay correct only while the built resource table
     * keeps the same entries.
     */
    public static int integerA = 0x7f0f0003;
    public static int integerB = 0x7f0f000d;
    public static int integerC = 0x7f0f0071;
    public static int integerD = 0x7f0f0072;
    public static int integerE = 0x7f0f0073;
    public static int integerF = 0x7f0f0074;
    public static int integerG = 0x7f0f0075;
    public static int integerH = 0x7f0f0076;
    public static int integerI = 0x7f0f0077;
    public static int integerJ = 0x7f0f0079;
    public static int integerK = 0x7f0f007a;
    public static int integerL = 0x7f0f007b;
    public static int integerM = 0x7f0f007c;
    public static int integerN = 0x7f0f007d;
    public static int integerO = 0x7f0f007e;
    public static int integerP = 0x7f0f007f;
    public static int integerQ = 0x7f0f0080;
    public static int integerR = 0x7f0f0081;
    public static int integerS = 0x7f0f0082;
    /**
     * Despite the class name these are raw audio resources, not integer resources. They resolve
     * through R.raw, so they stay valid when the resource table is rebuilt.
     */
    public static int sound1 = R.raw.sound1;
    public static int sound2 = R.raw.sound2;
    public static int sound3 = R.raw.sound3;
    public static int sound4 = R.raw.sound4;
    public static int sound5 = R.raw.sound5;
    public static int sound6 = R.raw.sound6;
    public static int sound7 = R.raw.sound7;
    public static int sound8 = R.raw.sound8;
    public static int sound9 = R.raw.sound9;
    public static int sound10 = R.raw.sound10;
    public static int menuMusic1 = R.raw.menu_music_1;
    public static int menuMusic2 = R.raw.menu_music_2;
    public static int battleMusic1 = R.raw.battle_music_1;
    public static int battleMusic2 = R.raw.battle_music_2;
    public static int battleMusic3 = R.raw.battle_music_3;
    public static int battleMusic4 = R.raw.battle_music_4;
    public static int battleMusic5 = R.raw.battle_music_5;
}

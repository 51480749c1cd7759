/*
 * Holds one resource id given as a literal value, next to a dimension id.
 */
package app.constants;

import com.melmetro.android.game.yopuzzle.R;

public abstract class BoolIds {
    public static int boolA = 0x7f06002b;
    public static int banner_height = R.dimen.banner_height;
}

/*
 * Gives the dialog theme resource as a static field, which can be reassigned.
 */
package app.constants;

import com.melmetro.android.game.yopuzzle.R;

public abstract class Styles {
    public static int dialogTheme = R.style.GameDialog;
}

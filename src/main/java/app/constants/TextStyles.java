/*
 * Gives the switcher's text style resource as a reassignable static field.
 */
package app.constants;

import com.melmetro.android.game.yopuzzle.R;

public abstract class TextStyles {
    public static int switcherText = R.style.SwitcherText;
}

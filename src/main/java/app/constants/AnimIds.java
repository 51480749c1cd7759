/*
 * Animation resource ids that PuzzleWebView plays when it swaps the loading overlay for the page.
 */
package app.constants;

import com.melmetro.android.game.yopuzzle.R;

public abstract class AnimIds {
    public static int showAnim = R.anim.show_anim;
    public static int hideAnim = R.anim.hide_anim;
}

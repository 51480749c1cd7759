/*
 * Picks one of seven Android interpolators using a fresh Random over eight slots. Slots 6 and 7
 * both give linear, so linear comes up one time in four and each of the others one time in eight.
 */
package app.effects;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import java.util.Random;

/**
 * Generate a random interpolator
 **/
public abstract class RandomInterpolator
{
	public static Interpolator randomInterpolator()
	{
		Random rand = new Random();
		int r = rand.nextInt(8);
		Interpolator interpolator;
		switch (r)
		{
			case 0:
				interpolator = new AccelerateDecelerateInterpolator();
				break;
			case 1:
				interpolator = new AccelerateInterpolator();
				break;
			case 2:
				interpolator = new AnticipateOvershootInterpolator();
				break;
			case 3:
				interpolator = new BounceInterpolator();
				break;
			case 4:
				interpolator = new DecelerateInterpolator();
				break;
			case 5:
				interpolator = new OvershootInterpolator();
				break;
			// Slot 6 falls through to linear, and default is reached only if nextInt(8) ever
			// leaves 0 to 7.
			case 6:
			case 7:
			default:
				interpolator = new LinearInterpolator();
				break;
		}
		return interpolator;
	}
}

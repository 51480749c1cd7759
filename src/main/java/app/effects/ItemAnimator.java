/*
 * Moves sprite nodes in straight lines from a start point to a target point, each over its own
 * duration, with one interpolator shared by all motions. Each animate method clears the motion
 * list, gets target points from ItemArranger (arrange computes a new layout, placeAll reuses
 * current positions) and records one Motion per placed item through the placer callback. It then
 * calls start to reset the clock and the count. The caller drives update with frame times until
 * isFinished returns true.
 */
package app.effects;

import app.constants.SpriteNode;

import app.constants.Geometry;

import android.graphics.Rect;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.Random;

/**
 * Animate SpriteNode items into their positions
 **/
public class ItemAnimator
{
	private final class Motion
	{
		SpriteNode item;
		public long distance;
		float startX, startY;
		float endX, endY;
		public float angle;
		int duration;
		boolean moving = false;
	}

	private Interpolator interpolator;
	private Random rand = new Random();
	private long elapsed;
	private int remaining;
	private ArrayList<Motion> motions;

	public ItemAnimator()
	{
		motions = new ArrayList<Motion>();
	}

	/**
	 * Register a motion to be applied once the animator starts running.
	 **/
	private void addMotion(SpriteNode item, float startX, float startY, float endX, float endY)
	{
		Motion m = new Motion();
		motions.add(m);
		m.distance = Geometry.distance(startX, startY, endX, endY); // movement distance from start to end
		m.angle = (float)Math.toRadians(Geometry.angle(startX, startY, endX, endY));
		m.moving = true;
		m.item = item;
		m.duration = 1000 + (rand.nextInt(20) * 25); // between 1000 and 1475
		m.startX = startX;
		m.startY = startY;
		m.endX = endX;
		m.endY = endY;
	}

	private void start()
	{
		elapsed = 0;
		interpolator = RandomInterpolator.randomInterpolator();
		// Counts the motions still moving; update decrements it once per motion as that motion
		// ends, so isFinished turns true only after the longest duration has passed.
		remaining = motions.size();
	}

	public boolean isFinished()
	{
		return remaining < 1;
	}

	/**
	 * Animate the SpriteNode items from their current positions into
	 * a random arrangement
	 */
	public void animateArrange(final ArrayList items, final int rows, final int cols, final Rect boundary)
	{
		motions.clear();
		ItemArranger.arrange(items, rows, cols, boundary, new ItemArranger.ItemPlacer()
			{
				public void place(SpriteNode it, int x, int y)
				{
					addMotion(it, it.x, it.y, x, y);
				}
			});
		start();
	}

	/**
	 * Animate the SpriteNode items from the edges of the
	 * boundary into a random arrangement
	 **/
	public void animateFromEdges(final ArrayList items, final int rows, final int cols, final Rect boundary)
	{
		motions.clear();
		final int width = boundary.width();
		final int height = boundary.height();
		ItemArranger.arrange(items, rows, cols, boundary, new ItemArranger.ItemPlacer()
			{
				public void place(SpriteNode it, int x, int y)
				{
					float x1, y1;
					// The start point is just off the left or right edge at a random height or,
					// half the time, off the top or bottom at a random x. The item is moved there
					// at once, so it sits at its start point before the first update.
					x1 = rand.nextBoolean() ? -it.width : width;
					y1 = rand.nextInt(height);
					if (rand.nextBoolean())
					{
						x1 = rand.nextInt(width);
						y1 = rand.nextBoolean() ? -it.height : height;
					}
					addMotion(it, x1, y1, x, y);
					it.setPosition(x1, y1);
				}
			});
		start();
	}

	/**
	 * Animate the SpriteNode items from the edges of the
	 * boundary back to their current positions
	 **/
	public void animateInPlace(final ArrayList items, final int rows, final int cols, final Rect boundary)
	{
		motions.clear();
		final int width = boundary.width();
		final int height = boundary.height();
		// placeAll hands every item its own current position as the target, so the items fly in
		// from the edges back to where they already were.
		ItemArranger.placeAll(items, rows, cols, boundary, new ItemArranger.ItemPlacer()
			{
				public void place(SpriteNode it, int x, int y)
				{
					float x1, y1;
					x1 = rand.nextBoolean() ? -it.width : width;
					y1 = rand.nextInt(height);
					if (rand.nextBoolean())
					{
						x1 = rand.nextInt(width);
						y1 = rand.nextBoolean() ? -it.height : height;
					}
					addMotion(it, x1, y1, x, y);
					it.setPosition(x1, y1);
				}
			});
		start();
	}

	/**
	 * Update the positions of the moving items
	 **/
	public int update(long timeElapsed)
	{
		if (remaining < 1) return 0;
		float fraction, progress, travelled;
		elapsed += timeElapsed;
		Motion motion;
		final int count = motions.size();
		for (int i = 0; i < count; i++)
		{
			motion = motions.get(i);
			if (!motion.moving) continue; // stopped from moving
			SpriteNode it = motion.item;
			// All motions share one clock but have their own durations. For example, with elapsed
			// at 1200 and a duration of 1000, the fraction is 1.2 and the item snaps to its end
			// point.
			fraction = (float)elapsed / motion.duration;
			progress = interpolator.getInterpolation(fraction);
			travelled = progress * motion.distance;
			it.setPosition(motion.startX + (float)Math.cos(motion.angle) * travelled,
				motion.startY + (float)Math.sin(motion.angle) * travelled);
			if (fraction > 1)
			{
				it.setPosition(motion.endX, motion.endY);
				motion.moving = false;
				remaining--;
			}
		}
		// Returns 1 if motions were still running when called, and 0 once all are done.
		return 1;
	}
}

package app.effects;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.Random;

/**
 * This class draws geometric symbols on the screen in random "star-burst" locations.
 **/
public class StarBurst
{
	private final class Star
	{
		public int x;
		public int y;
		public int originX; // point from where the star start its movement
		public int originY;
		public float angle; // direction of movement in radians
		public int distance; // total distance the star travels
		public int color;
		public int shape;
		public String symbol;
		public int size;
		public int duration; // total run time
		public int maxAlpha; // alpha base value
		public int alpha; // current alpha
		public boolean alive = false;
	}

	private int width = 320;
	private int height = 480;
	private float scale; // size scale factor
	private Paint pa;
	private int activeCount = 0;
	private ArrayList stars;
	private Random rand = new Random();
	private int elapsed;
	private int starsPerRing = 20; // also known as "rays"
	private int ringCount = 5;
	private Interpolator interpolator;
	private final static int[] COLORS ={
		0x6699FF, 0x99CC33, 0xFFCC00, 0x3366CC, 0x00CC00,
		0xFF9900, 0x003399, 0xFF6600, 0xFF6600, 0xCC0000,
	};
	private final static String[] SYMBOLS ={
		"\u2605", "\u2606",
	};

	public StarBurst(int canvasWidth, int canvasHeight, float scaleRatio)
	{
		width = canvasWidth;
		height = canvasHeight;
		scale = scaleRatio;
		pa = new Paint();
		pa.setAntiAlias(true);
		pa.setTextAlign(Paint.Align.CENTER);
		interpolator = RandomInterpolator.randomInterpolator();
		stars = new ArrayList();
		int x, y;
		for (x = 0; x < ringCount; x++)
		{
			for (y = 0; y < starsPerRing; y++)
				stars.add(new Star());
		}
	}

	private void layoutStars()
	{
		int midX = width / 2; // middle X
		int midY = height / 2; // middle Y
		// With 5 rings this is 36 degrees. Each ring then moves forward by 36 to 71 degrees, so
		// ring origins never repeat the same angle twice in a row.
		int degreePerRing = 360 / (ringCount * 2); // degrees per ring
		float angle = (float)Math.toRadians(rand.nextInt(360)); // random starting angle
		Star star;
		int startX, startY; // start position to spawn stars from (origin)
		double rad;
		int x, y;
		int added = 0;
		for (x = 0; x < ringCount; x++)
		{
			angle += (float)Math.toRadians(degreePerRing + rand.nextInt(degreePerRing));
			rad = angle;
			// Ring origins lie on an ellipse with half the canvas half-extents around the centre.
			startX = (int)(Math.cos(rad) * (midX / 2)) + midX; // add middle offset
			startY = (int)(Math.sin(rad) * (midY / 2)) + midY;
			for (y = 0; y < starsPerRing; y++)
			{
				// This relies on stars holding exactly ringCount * starsPerRing entries, which the
				// constructor sets up.
				star = (Star)stars.get(added);
				star.angle = (float)Math.toRadians(rand.nextInt(360));
				star.originX = startX;
				star.originY = startY;
				star.alpha = 0;
				star.maxAlpha = 255;
				// Duration is 1000 to 1570 ms in steps of 30. Distance is midX plus or minus 10.
				star.duration = 1000 + (rand.nextInt(20) * 30);
				star.distance = midX + rand.nextInt(20) - 10;
				star.color = COLORS[rand.nextInt(COLORS.length)];
				star.shape = 2;
				star.size = 20 + rand.nextInt(4);
				star.symbol = SYMBOLS[rand.nextInt(SYMBOLS.length)];
				// Size is 20 to 23 before scaling, then multiplied by scale and rounded.
				star.size = Math.round(star.size * scale);
				star.alive = true;
				added++;
			}// end inner for
		}// end for
		elapsed = 0;
		activeCount = added;
	}

	public void draw(Canvas cv)
	{
		if (activeCount < 1) return;
		int size;
		int x, y;
		int count = stars.size();
		Star st;
		for (int i = 0; i < count; i++)
		{
			st = (Star)stars.get(i);
			if (!st.alive) continue;
			// On each draw, a star has a 1 in 10 chance of showing white, so the stars flicker.
			if (rand.nextInt(10) == 9)
				pa.setColor(0xFFFFFF); // random white star
			else
				pa.setColor(st.color);
			pa.setAlpha(st.alpha);
			x = st.x;
			y = st.y;
			size = st.size;
			if (st.shape == 0) // circle
				cv.drawCircle(x, y, size, pa);
			else if (st.shape == 1) // square
				cv.drawRect(x - size / 2, y - size / 2, x + size / 2, y + size / 2, pa);
			else // symbols
			{
				pa.setTextSize(size);
				cv.drawText(st.symbol, x, y, pa);
			}
		}
	}

	public void restart()
	{
		// clear old values and set new ones
		interpolator = RandomInterpolator.randomInterpolator();
		layoutStars();
	}

	public void stop()
	{
		activeCount = 0;
	}

	/**
	 * Returns 0 when no star is alive and 1 otherwise. Nothing happens until restart has laid out
	 * the stars.
	 */
	public int update(long passed)
	{
		if (activeCount < 1) return 0; // we're all dead
		elapsed += passed;
		int x, r;
		float initialAlpha;
		float total;
		float f;
		Star st;
		int count = stars.size();
		for (x = 0; x < count; x++)
		{
			st = (Star)stars.get(x);
			if (!st.alive) continue;
			total = (float)elapsed / st.duration;
			f = interpolator.getInterpolation(total);
			initialAlpha = st.maxAlpha * f;
			// Alpha is doubled, so it reaches the 255 cap at half interpolation. It is clamped
			// because overshooting interpolators can go above 1 or below 0.
			r = Math.round(initialAlpha * 2);
			st.alpha = r;
			if (r < 0)
				st.alpha = 0;
			else if (r > 255)
				st.alpha = 255;
			f *= st.distance;
			st.x = st.originX + (int)(Math.cos(st.angle) * f);
			st.y = st.originY + (int)(Math.sin(st.angle) * f);
			// A star does one last move past the end of its run before it dies. activeCount
			// reaching 0 makes draw and update do nothing until restart is called.
			if (total > 1)
			{
				st.alive = false;
				activeCount--;
			}
		}// end for
		return 1;
	}
}

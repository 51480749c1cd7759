package com.melmetro.android.game.yopuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.constants.GameConfig;
import app.constants.PuzzleBoard;
import app.constants.SpriteNode;
import app.constants.ViewIds;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;

import java.util.List;

import org.junit.Test;

/**
 * The jigsaw (mode 6): shaped pieces joined by dragging, turned by taps, kept in the tray, shown
 * by the hint and zoomed on large boards.
 */
public class JigsawTest extends Harness {
	/** A shown loose piece next to a piece of the group. */
	private SpriteNode neighbourOf(SpriteNode group) throws Exception {
		for (SpriteNode n : tiles().tiles)
			for (int i = -1; i < group.getChildCount() && n != group && n.visible; i++) {
				SpriteNode m = i < 0 ? group : group.getChild(i);
				if (Math.abs(m.rowIndex - n.rowIndex) + Math.abs(m.columnIndex - n.columnIndex) == 1)
					return n;
			}
		return null;
	}

	private SpriteNode topPiece() throws Exception {
		List<SpriteNode> all = tiles().tiles;
		// The last entry of the tiles list.
		return all.get(all.size() - 1);
	}

	/** Starts the jigsaw from the expert menu after one press of the given button there. */
	private void startExpert(int button) throws Exception {
		openBuiltInAlbum();
		click(ViewIds.difficultyExpert);
		click(ViewIds.expertStartButton);
		click(button);
		click(ViewIds.startButtonId);
		waitForBoard();
		// The extra 2 s of clock let tasks delayed after the board appears run.
		idleFor(2000);
	}

	@Test
	public void aJigsawIsSolvedByDraggingPiecesTogetherWithTheHintOnTheWay() throws Exception {
		startBuiltIn(0);
		assertEquals("PuzzleBoardView", board().getClass().getSimpleName());
		idleFor(2000);
		PuzzleBoard b = tiles();
		game().pauseGame();
		action(ViewIds.thirdButton);
		// On this 3 x 3 board the centre is hidden, so only the eight border pieces are shown.
		SpriteNode centre = tileOf(1, 1);
		assertFalse(centre.visible);
		SpriteNode group = null;
		// group ends as the last shown tile in the list.
		for (SpriteNode n : b.tiles)
			if (n.visible)
				group = n;
		int moves = 0;
		for (SpriteNode n; (n = neighbourOf(group)) != null; moves++)
			dragOnto(group, n, 0);
		// Eight border pieces make one group in seven joins. The centre then makes the eighth
		// move.
		assertEquals(7, moves);
		// With the border in one group, the hint turns itself off when the board is drawn.
		board().draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		assertTrue(centre.visible);
		dragOnto(centre, group, 0);
		assertEquals(1, b.tiles.size());
		assertResultShows(8);
	}

	/** Pixels of the w x h picture that are not covered by exactly one piece. */
	private static int misfits(PuzzleBoard b, int w, int h) {
		// cover counts, for each pixel of the picture, the pieces whose pixel there has alpha
		// above 127 (the top byte, via >>> 24). A count of 0 means a gap and 2 or more an overlap,
		// and both count as misfits.
		int[] cover = new int[w * h];
		for (SpriteNode[] row : b.grid)
			for (SpriteNode n : row) {
				int pw = n.bitmap.getWidth(), ph = n.bitmap.getHeight();
				int[] px = new int[pw * ph];
				n.bitmap.getPixels(px, 0, pw, 0, 0, pw, ph);
				for (int i = 0; i < px.length; i++)
					if (px[i] >>> 24 > 127)
						cover[(n.bounds.top + i / pw) * w + n.bounds.left + i % pw]++;
			}
		int bad = 0;
		for (int c : cover)
			bad += c == 1 ? 0 : 1;
		return bad;
	}

	@Test
	public void neighbouringPiecesFitTabIntoBlankInEveryStyle() throws Exception {
		startBuiltIn(0);
		PuzzleBoard b = tiles();
		assertTrue(b.grid[1][1].topCell.horizontalTab != 0 && b.grid[1][1].rightCell.verticalTab != 0);
		assertEquals(0, b.grid[0][0].topCell.horizontalTab);
		Bitmap picture = (Bitmap) field(board(), "background");
		int w = picture.getWidth(), h = picture.getHeight();
		// Fewer than w + h misfits allows at most about one stray pixel line across the width and
		// one down the height.
		assertTrue(misfits(b, w, h) < w + h);
		Bitmap plain = b.grid[1][1].bitmap;
		game().pauseGame();
		action(ViewIds.seventhButton);
		// The other style gives the piece a new bitmap, yet the pieces must still cover the
		// picture.
		assertFalse(plain.sameAs(b.grid[1][1].bitmap));
		assertTrue(misfits(b, w, h) < w + h);
	}

	@Test
	public void aQuickTapTurnsAPieceWhenTheGameAllowsRotation() throws Exception {
		startExpert(ViewIds.modeNextButtonId);
		assertEquals(1, ((GameConfig) field(game(), "gameContext")).rotationMode);
		SpriteNode top = topPiece();
		int width = top.bitmap.getWidth(), height = top.bitmap.getHeight();
		for (int turn = 1; turn <= 4; turn++) {
			touch(MotionEvent.ACTION_DOWN, top.x, top.y);
			touch(MotionEvent.ACTION_UP, top.x, top.y);
			// Tap 1 gives 90, tap 2 180, tap 3 270, and tap 4 wraps to 0. Odd turns swap the
			// bitmap's width and height.
			assertEquals(turn % 4 * 90, top.rotation);
			assertEquals(turn % 2 == 1 ? height : width, top.bitmap.getWidth());
		}
		// Turning a piece is not counted as a move.
		assertEquals(0, field(board(), "moves"));
	}

	/**
	 * Scrolls the tray until the piece shows, lifts it up out of the strip and drops it at x, y.
	 */
	private void lift(SpriteNode n, float x, float y) throws Exception {
		Object tray = field(board(), "tray");
		RectF strip = (RectF) field(tray, "area");
		List<?> pieces = (List<?>) field(tray, "pieces");
		float cell = strip.height(), middle = strip.centerY(), from = strip.centerX();
		// The tray scrolls to the piece, capped at the furthest it can go. With 10 pieces, cell 50
		// and strip width 300, the cap is 200. Piece 6 wants 300, gets 200, and is then held at (6
		// + 0.5) * 50 - 200 = 125.
		float scroll = Math.min(pieces.indexOf(n) * cell, Math.max(0, pieces.size() * cell - strip.width()));
		touch(MotionEvent.ACTION_DOWN, from, middle);
		// Adding the current scroll makes the drag end at the target scroll whatever the tray
		// started at.
		touch(MotionEvent.ACTION_MOVE, from - scroll + (Float) field(tray, "scroll"), middle);
		touch(MotionEvent.ACTION_UP, from, middle);
		float at = (pieces.indexOf(n) + 0.5f) * cell - scroll;
		touch(MotionEvent.ACTION_DOWN, at, middle);
		// Moving above the strip's top lifts the piece out of the tray.
		touch(MotionEvent.ACTION_MOVE, at, strip.top - 10);
		touch(MotionEvent.ACTION_MOVE, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	@Test
	public void piecesLiftedFromTheTrayJoinOnlyWithinTheSnapTolerance() throws Exception {
		startBuiltIn(0);
		idleFor(2000);
		game().pauseGame();
		action(ViewIds.fourthButton);
		((CheckBox) dialog().findViewById(ViewIds.thirdOptionCheck)).setChecked(true);
		press(dialog(), 2);
		// With the option on, every piece starts with type 1. A lifted piece has type 0.
		for (SpriteNode n : tiles().tiles)
			assertEquals(1, n.type);
		RectF strip = (RectF) field(field(board(), "tray"), "area");
		SpriteNode a = topPiece(), b = neighbourOf(a);
		lift(a, 100, 100);
		assertEquals(0, a.type);
		assertEquals(100f, a.x, 0.01f);
		// Dropped on the strip, a loose piece goes back in.
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_UP, 5, strip.centerY());
		assertEquals(1, a.type);
		lift(a, 100, 100);
		// Lifted into line with a but just past the tolerance, b stays apart; just within, it joins.
		int tolerance = ((GameConfig) field(game(), "gameContext")).snapTolerance;
		lift(b, a.x - a.pivotX + b.pivotX + tolerance + 0.5f, a.y - a.pivotY + b.pivotY);
		assertEquals(0, b.type);
		assertNull(a.parent);
		dragOnto(b, a, tolerance - 0.5f);
		assertEquals(b, a.parent);
		// Once joined, a is aligned exactly with b, not left where it was dropped.
		assertEquals(b.x - b.pivotX, a.x - a.pivotX, 0.01f);
		assertEquals(b.y - b.pivotY, a.y - a.pivotY, 0.01f);
		assertEquals(4, field(board(), "moves"));
	}

	/** Two fingers spread from one distance to another along the middle of the board, then lift. */
	private void pinch(float from, float to) throws Exception {
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		props[1].id = 1;
		for (float d : new float[] { from, from, to }) {
			// The fingers sit d apart, centred on x 200.
			at[0].x = 200 - d / 2;
			at[1].x = 200 + d / 2;
			at[0].y = at[1].y = 200;
			long t = SystemClock.uptimeMillis();
			// Two pointers, with both precisions 1 and every other field 0.
			game().onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, props, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		touch(MotionEvent.ACTION_UP, 200 + to / 2, 200);
	}

	@Test
	public void aLargeBoardZoomsWithTwoFingersBetweenItsLimits() throws Exception {
		startExpert(ViewIds.sizeDownButtonId);
		assertEquals(144, tiles().tiles.size());
		pinch(400, 20);
		// Pinching 400 to 20 would scale by 0.05 but stops at 0.77. Spreading 100 to 400 would
		// scale by 4 but stops at 1.77. The pieces take the board's zoom.
		assertEquals(0.77f, (Float) field(board(), "zoomScale"), 0.001f);
		pinch(100, 400);
		assertEquals(1.77f, (Float) field(board(), "zoomScale"), 0.001f);
		assertEquals(1.77f, topPiece().scale, 0.001f);
	}
}

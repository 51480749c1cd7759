/*
 * Plays the cluster, chess, row and number board modes through simulated touches and checks their
 * rules, move counts and saved state. Small helpers turn tiles into gestures and strings: dropAt
 * finds a point where a group is the topmost hit and drags it so its origin lands on a chosen
 * spot, borders tells whether two groups hold pieces that belong side by side, and arrangement
 * turns the grid into a string that can be compared across a save and resume. Most tests start a
 * built-in level, wait for the board, move tiles and then read the board or the game's private
 * fields.
 */
package com.melmetro.android.game.yopuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.constants.GameConfig;
import app.constants.PuzzleBoard;
import app.constants.SpriteNode;
import app.constants.ViewIds;

import com.melmetro.android.game.yopuzzle.PuzzleView.GameBoardView;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class BoardModesTest extends Harness {
	/** Drags a group from a point where it is on top, so that its x - pivotX, y - pivotY become ox, oy. */
	private void dropAt(SpriteNode n, float ox, float oy) throws Exception {
		// Samples points along the diagonal of the bounds, from 10% to about 90%, because a
		// group's corner or centre may lie under another tile. The first sample whose hit test
		// returns this node becomes the grab point.
		for (float f = 0.1f; f < 1; f += 0.1f) {
			float x = n.boundsF.left + f * n.boundsF.width(), y = n.boundsF.top + f * n.boundsF.height();
			if (tiles().hitTest(x, y, 1f, true, 0) == n) {
				// Moving the finger by the wanted change in x - pivotX puts the origin exactly at
				// ox. For example, with x - pivotX = 40 and ox = 100, the finger moves 60 further.
				x += ox + n.pivotX - n.x;
				y += oy + n.pivotY - n.y;
				// The press uses the sampled point itself, because x and y were already shifted
				// above.
				touch(MotionEvent.ACTION_DOWN, n.boundsF.left + f * n.boundsF.width(), n.boundsF.top + f * n.boundsF.height());
				touch(MotionEvent.ACTION_MOVE, x, y);
				touch(MotionEvent.ACTION_UP, x, y);
				return;
			}
		}
		// Reached only when every sampled point is covered by some other node.
		throw new AssertionError("covered");
	}

	private static boolean borders(SpriteNode a, SpriteNode b) {
		// Index -1 stands for the node itself, so each group's own tile and all of its children
		// are compared. A Manhattan distance of exactly 1 between their own row and column indices
		// means the two pieces belong side by side in the picture.
		for (int i = -1; i < a.getChildCount(); i++)
			for (int j = -1; j < b.getChildCount(); j++) {
				SpriteNode p = i < 0 ? a : a.getChild(i), q = j < 0 ? b : b.getChild(j);
				if (Math.abs(p.rowIndex - q.rowIndex) + Math.abs(p.columnIndex - q.columnIndex) == 1)
					return true;
			}
		return false;
	}

	private void tap(SpriteNode t) throws Exception {
		touch(MotionEvent.ACTION_DOWN, t.boundsF.centerX(), t.boundsF.centerY());
		touch(MotionEvent.ACTION_UP, t.boundsF.centerX(), t.boundsF.centerY());
	}

	/**
	 * Each cell contributes its tile's own row and column plus '_' when the tile is hidden. Two
	 * strings are equal only when every cell holds the same tile with the same visibility.
	 */
	private String arrangement() throws Exception {
		StringBuilder s = new StringBuilder();
		for (SpriteNode[] row : tiles().grid)
			for (SpriteNode t : row)
				s.append(t.rowIndex).append(t.columnIndex).append(t.visible ? ' ' : '_');
		return s.toString();
	}

	/** Leaves for the main screen, which saves the game, and starts the same level again. */
	@Test
	public void clusterIsSolvedByJoiningGroupsUntilOneIsLeft() throws Exception {
		startBuiltIn(1);
		assertEquals("ClusterBoardView", board().getClass().getSimpleName());
		idleFor(2000);
		PuzzleBoard b = tiles();
		int moves = 0;
		// Always moves the topmost group, the last in the list, onto the first group that borders
		// it, so each pass should remove one group. Nine tiles need eight joins, so the cap fails
		// the test on a ninth pass.
		while (b.tiles.size() > 1) {
			assertEquals(1, field(game(), "gameState"));
			SpriteNode top = b.tiles.get(b.tiles.size() - 1);
			for (SpriteNode other : b.tiles)
				if (borders(top, other)) {
					// Giving top the same origin as other puts both in their picture-relative
					// places, which is what lets them join.
					dropAt(top, other.x - other.pivotX, other.y - other.pivotY);
					break;
				}
			assertTrue(++moves < 9);
		}
		// The single remaining group must end with its origin on the board origin; the float
		// position is rounded before comparing.
		assertEquals(field(board(), "originX"), Math.round(b.tiles.get(0).x - b.tiles.get(0).pivotX));
		assertResultShows(moves);
	}

	/** Drops below the board, where no other tile lies, join only what they are meant to. */
	@Test
	public void clusterJoinsTrueNeighboursWithinTheToleranceAndResumesJoined() throws Exception {
		startBuiltIn(1);
		idleFor(2000);
		PuzzleBoard b = tiles();
		// Twice the board height puts the drops in empty space below the board, where no other
		// tile can take part in a join.
		int far = 2 * board().getHeight(), tolerance = ((GameConfig) field(game(), "gameContext")).snapTolerance;
		SpriteNode middle = tileOf(1, 1), below = tileOf(2, 1), corner = tileOf(2, 2);
		dropAt(middle, 0, far);
		dropAt(corner, 0, far);
		// middle and corner are the true neighbours of below. Landing one pixel outside the
		// tolerance joins nothing, so nine tiles remain. One pixel inside, below joins both, which
		// takes the count from 9 to 7.
		dropAt(below, tolerance + 1, far);
		assertEquals(9, b.tiles.size());
		dropAt(below, tolerance - 1, far);
		assertEquals(7, b.tiles.size());
		assertEquals(2, below.getChildCount());
		// Moving the group carries its children along, so middle's origin follows to 2 * far.
		dropAt(below, 0, 2 * far);
		assertEquals(2 * far, middle.y - middle.pivotY, 0.01f);
		// Five moves: every one of the five drops counts, including the drop that joined nothing.
		assertEquals(5, ((GameBoardView) board()).get_moves());

		leaveAndResume();
		assertEquals(7, tiles().tiles.size());
		SpriteNode group = tileOf(2, 1);
		assertEquals(2, group.getChildCount());
		// After resuming, a child shares its group's origin, so the group was restored as one
		// unit.
		assertEquals(group.x - group.pivotX, group.getChild(1).x - group.getChild(1).pivotX, 0.01f);
	}

	/** A group whose own tile is the middle one draws it in the middle cell, not at the group's corner. */
	@Test
	public void clusterGroupsDrawEveryTileInItsOwnCell() throws Exception {
		startBuiltIn(1);
		idleFor(2000);
		int ox = (Integer) field(board(), "originX"), oy = (Integer) field(board(), "originY");
		// Dropping tile (0,1) and then (1,1) at the board origin puts both in their picture
		// places, so they join.
		dropAt(tileOf(0, 1), ox, oy);
		SpriteNode middle = tileOf(1, 1);
		dropAt(middle, ox, oy);
		assertTrue(middle.hasChildren());
		// Renders the whole board into an offscreen bitmap and cuts out the middle tile's cell,
		// offset by the board origin. Matching the tile's own bitmap proves the tile was drawn in
		// its own cell.
		Bitmap drawn = Bitmap.createBitmap(board().getWidth(), board().getHeight(), middle.bitmap.getConfig());
		board().draw(new Canvas(drawn));
		android.graphics.Rect r = middle.bounds;
		assertTrue(middle.bitmap.sameAs(Bitmap.createBitmap(drawn, ox + r.left, oy + r.top, r.width(), r.height())));
	}

	@Test
	public void clusterTilesTurnOnATapWhenTheLevelAsksForTurning() throws Exception {
		openBuiltInAlbum();
		moveTo(1);
		click(ViewIds.difficultyExpert);
		click(ViewIds.expertStartButton);
		click(ViewIds.modeNextButtonId);
		click(ViewIds.startButtonId);
		waitForBoard();
		idleFor(2000);
		// Entry 8 is the last of the nine tiles and so the one on top. A tap on it must turn it 90
		// degrees without counting a move.
		SpriteNode top = tiles().tiles.get(8);
		touch(MotionEvent.ACTION_DOWN, top.x, top.y);
		touch(MotionEvent.ACTION_UP, top.x, top.y);
		assertEquals(90, top.rotation);
		assertEquals(0, ((GameBoardView) board()).get_moves());
	}

	@Test
	public void chessSwapsOnlyTilesOfOneColourAndIsSolvedSo() throws Exception {
		startBuiltIn(2);
		assertEquals("ChessBoardView", board().getClass().getSimpleName());
		PuzzleBoard b = tiles();
		for (SpriteNode t : b.tiles)
			assertEquals((t.rowIndex + t.columnIndex) % 2, (t.slotRow + t.slotColumn) % 2);
		SpriteNode corner = b.grid[0][0];
		// (0,1) has the other colour, so the swap is refused and the corner stays put.
		tapFromTo(corner, b.grid[0][1]);
		assertEquals(corner, b.grid[0][0]);
		int moves = solveBySwaps();
		assertTrue(b.isSolved());
		assertResultShows(moves);
	}

	@Test
	public void rowsAreStripsSwappedBackIntoOrder() throws Exception {
		startBuiltIn(3);
		assertEquals("RowBoardView", board().getClass().getSimpleName());
		PuzzleBoard b = tiles();
		assertEquals(3, b.rows);
		assertEquals(1, b.columns);
		// With three rows and one column, each strip is as wide as the whole background picture.
		assertEquals(((android.graphics.Bitmap) field(board(), "background")).getWidth(), b.grid[0][0].width);
		int moves = solveBySwaps();
		assertTrue(b.isSolved());
		assertResultShows(moves);
	}

	/** A strip released on no strip is let go of, so a drag onto it swaps the two. */
	@Test
	public void rowsLetGoOfAStripReleasedOffTheBoard() throws Exception {
		startBuiltIn(3);
		PuzzleBoard b = tiles();
		SpriteNode held = b.grid[0][0], other = b.grid[1][0];
		touch(MotionEvent.ACTION_DOWN, held.boundsF.centerX(), held.boundsF.centerY());
		// (-1, -1) lies outside every strip, so the held strip is let go and the next drag starts
		// fresh.
		touch(MotionEvent.ACTION_UP, -1, -1);
		tapFromTo(other, held);
		assertEquals(other, b.grid[0][0]);
	}

	/** Searches the slides back to the picture, from the shuffle the board made, and taps them. */
	@Test
	public void numbersAreSolvedBySlidingTilesIntoTheGap() throws Exception {
		startBuiltIn(5);
		assertEquals("NumberBoardView", board().getClass().getSimpleName());
		PuzzleBoard b = tiles();
		// Encodes each cell, row by row, as the picture index of the tile it holds (row * 3 +
		// column), so the hidden gap tile is '8'.
		StringBuilder cells = new StringBuilder();
		for (SpriteNode[] row : b.grid)
			for (SpriteNode t : row)
				cells.append(t.rowIndex * 3 + t.columnIndex);
		Map<String, String> toward = new HashMap<>();
		ArrayDeque<String> queue = new ArrayDeque<>();
		// Breadth-first search outward from the solved string. toward maps each reached
		// arrangement to the one it was found from, which is one slide nearer to solved; searching
		// backward works because every slide can be undone.
		queue.add("012345678");
		toward.put("012345678", "");
		while (!toward.containsKey(cells.toString())) {
			String s = queue.remove();
			int g = s.indexOf('8');
			// Lists the cells next to the gap g: above, below, and left or right only when g is
			// not on that edge. -1 marks a missing neighbour and fails the range check. For
			// example, g = 3 gives 0, 6, -1 and 4.
			for (int n : new int[] {g - 3, g + 3, g % 3 > 0 ? g - 1 : -1, g % 3 < 2 ? g + 1 : -1})
				if (n >= 0 && n < 9) {
					char[] m = s.toCharArray();
					m[g] = m[n];
					m[n] = '8';
					// putIfAbsent keeps the first parent found, so the path back to solved is a
					// shortest one.
					if (toward.putIfAbsent(new String(m), s) == null)
						queue.add(new String(m));
				}
		}
		int moves = 0;
		for (String s = cells.toString(); !s.equals("012345678"); s = toward.get(s), moves++) {
			assertEquals(1, field(game(), "gameState"));
			// The gap's cell in the next arrangement is where the tile that must slide now sits,
			// so tapping that cell slides it into the gap.
			int p = toward.get(s).indexOf('8');
			tap(b.grid[p / 3][p % 3]);
		}
		// Once the puzzle is solved, the gap tile becomes visible to complete the picture.
		assertTrue(b.grid[2][2].visible);
		assertResultShows(moves);
	}

	@Test
	public void numbersSlideOnlyNeighboursOfTheGap() throws Exception {
		startBuiltIn(5);
		PuzzleBoard b = tiles();
		SpriteNode gap = null;
		for (SpriteNode t : b.tiles)
			if (!t.visible)
				gap = t;
		assertEquals(8, gap.rowIndex * 3 + gap.columnIndex);
		int r = gap.slotRow, c = gap.slotColumn;
		// away differs from the gap in both row and column, so it is never a neighbour; for
		// example, r = 0 and c = 2 give (2,0). next is the cell directly above the gap, or the one
		// below when the gap is in the top row.
		SpriteNode away = b.grid[(r + 2) % 3][(c + 1) % 3], next = b.grid[r == 0 ? 1 : r - 1][c];
		String before = arrangement();
		tap(away);
		assertEquals(before, arrangement());
		tap(next);
		assertEquals(next, b.grid[r][c]);
		assertEquals(gap, b.grid[r == 0 ? 1 : r - 1][c]);
		assertEquals(1, ((GameBoardView) board()).get_moves());
	}

	@Test
	public void chessRowsAndNumbersResumeAsTheyWereSaved() throws Exception {
		for (int position : new int[] {2, 3, 5}) {
			openBuiltInAlbum();
			// A dialog can show when the album is reopened; answering it with 3 lets the loop go
			// on.
			if (dialog() != null)
				press(dialog(), 3);
			moveTo(position);
			click(ViewIds.startButton);
			waitForBoard();
			String before = arrangement();
			leaveAndResume();
			assertEquals(before, arrangement());
			// Finishes the activity before the next mode's round.
			activity.finish();
		}
	}
}

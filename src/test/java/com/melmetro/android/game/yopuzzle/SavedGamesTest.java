/*
 * Tests that a game is saved when it is left and comes back the same when it is resumed. Most
 * tests start a built-in game, make one move, leave and resume, then compare the tile layout and
 * move count with what was recorded before leaving. Others read the save back through GameConfig
 * to check what was written, including after a finished game. The last two drive the browse list,
 * its details dialog and deletion, with damaged files mixed in.
 */
package com.melmetro.android.game.yopuzzle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.constants.AlbumInfo;
import app.constants.GameConfig;
import app.constants.PuzzleBoard;
import app.constants.SpriteNode;
import app.constants.StringIds;
import app.constants.ViewIds;

import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SavedGamesTest extends Harness {
	/**
	 * Encodes the board in row-major order, each cell holding rowIndex * 100 + columnIndex of the
	 * tile that sits there; for example, a tile with rowIndex 2 and columnIndex 1 at grid[0][1]
	 * gives cells[1] = 201. Codes stay distinct only while columnIndex is below 100.
	 */
	private int[] arrangement() throws Exception {
		PuzzleBoard b = tiles();
		int[] cells = new int[b.rows * b.columns];
		for (int r = 0; r < b.rows; r++)
			for (int c = 0; c < b.columns; c++)
				cells[r * b.columns + c] = b.grid[r][c].rowIndex * 100 + b.grid[r][c].columnIndex;
		return cells;
	}

	private GridView saves() {
		return view(ViewIds.levelGrid);
	}

	/**
	 * With move 0, taps grid[0][0] and then grid[0][1]. With any other value, it drags the tile at
	 * grid[1][0] sideways by 0.6 of its width, starting 5 pixels inside its left edge.
	 */
	private void playAndResume(int position, int move) throws Exception {
		startBuiltIn(position);
		PuzzleBoard b = tiles();
		if (move == 0) {
			tapFromTo(b.grid[0][0], b.grid[0][1]);
		} else {
			SpriteNode first = b.grid[1][0];
			// Every touch uses the tile's vertical centre, so the drag is purely horizontal.
			float y = first.top + first.height / 2f;
			touch(MotionEvent.ACTION_DOWN, first.left + 5, y);
			touch(MotionEvent.ACTION_MOVE, first.left + 5 + first.width * 0.6f, y);
			touch(MotionEvent.ACTION_UP, first.left + 5 + first.width * 0.6f, y);
		}
		int[] before = arrangement();
		int moves = (Integer) field(board(), "moves");
		// Exactly one move must count before leaving, so the equal move count after resuming shows
		// it was restored rather than reset.
		assertEquals(1, moves);
		leaveAndResume();
		assertArrayEquals(before, arrangement());
		assertEquals(moves, field(board(), "moves"));
	}

	@Test
	public void aTileSwapGameComesBackAsItWasLeft() throws Exception {
		playAndResume(4, 0);
	}

	@Test
	public void aSwapGameComesBackAsItWasLeft() throws Exception {
		playAndResume(6, 0);
	}

	@Test
	public void aSlideGameComesBackAsItWasLeft() throws Exception {
		playAndResume(7, 1);
	}

	@Test
	public void aJigsawComesBackWithItsGroupsAndMoves() throws Exception {
		startBuiltIn(0);
		idleFor(2000);
		dragOnto(tileOf(0, 1), tileOf(0, 0), 0);
		// Eight entries after the drag must still be eight after resuming, and the single drag
		// must count as one move.
		assertEquals(8, tiles().tiles.size());
		leaveAndResume();
		assertEquals(8, tiles().tiles.size());
		assertEquals(1, field(board(), "moves"));
	}

	@Test
	public void aGameLoadedUnderTheSaveJustResumesAndGoingAwaySavesIt() throws Exception {
		startBuiltIn(4);
		View loaded = board();
		String name = ((GameConfig) field(game(), "gameContext")).saveName;
		leaveThroughTheExitPrompt();
		resume(name);
		// The same board view object is still there, so resuming under the save's name did not
		// build a new game.
		assertSame(loaded, board());

		tapFromTo(tiles().grid[0][0], tiles().grid[0][1]);
		int[] now = arrangement();
		controller.pause();
		GameConfig save = new GameConfig(activity);
		assertTrue(save.load(name));
		// savedState is a JSON array of rows; its row count times the first row's length must
		// equal the number of cells.
		assertEquals(now.length, save.savedState.length() * save.savedState.getJSONArray(0).length());
		assertEquals(1, save.moves);

		// A picture that cannot be written is reported, not taken as saved.
		controller.resume();
		File picture = new File(((GameConfig) field(game(), "gameContext")).getSnapshotPath());
		// Deleting the picture must succeed, which proves the first pause wrote it; a directory
		// then stands in its place so the next write fails.
		assertTrue(picture.delete() && picture.mkdir());
		controller.pause();
		// The failure is shown as the save error message formatted with -1.
		assertEquals(String.format(activity.getString(StringIds.saveErrorFormat), -1), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNewGameOverASavePlaysTheChosenSizeFromAFreshArrangement() throws Exception {
		startBuiltIn(4);
		tapFromTo(tiles().grid[0][0], tiles().grid[0][1]);
		leaveThroughTheExitPrompt();
		click(ViewIds.main_newGameBtn);
		((GridView) view(ViewIds.albumGridId)).performItemClick(null, 0, 0);
		idle();
		press(dialog(), 3);
		click(ViewIds.difficultyHard);
		click(ViewIds.startButton);
		waitForBoard();
		assertEquals(4, tiles().rows);
		// Zero moves shows the new game did not reuse the old save's arrangement.
		assertEquals(0, field(board(), "moves"));
	}

	@Test
	public void aFinishedGameKeepsItsMovesAndTimeButNoArrangement() throws Exception {
		startBuiltIn(6);
		int moves = solveBySwaps();
		GameConfig save = new GameConfig(activity);
		assertTrue(save.load(((GameConfig) field(game(), "gameContext")).saveName));
		assertEquals(moves, save.moves);
		// A finished game writes no arrangement, yet keeps its moves, one pass and level 2.
		assertNull(save.savedState);
		assertEquals(1, save.passedCount);
		assertEquals(2, save.level);
	}

	@Test
	public void browseListsTheSavesShowsTheirDetailsAndDeletesThem() throws Exception {
		start();
		GameConfig config = new GameConfig(activity);
		config.setup(7, 0, 0, new AlbumInfo("-1", "Built-in", 100, 0, null), null);
		config.storeSnapshot(null);
		assertTrue(new File(config.getSnapshotPath()).createNewFile());
		// A truncated JSON file and one holding only a mode are put beside the valid save; the
		// list must show just the one valid row.
		new FileWriter(new File(activity.getFilesDir(), "damaged.yo")).append("{\"album\":").close();
		new FileWriter(new File(activity.getFilesDir(), "foreign.yo")).append("{\"mode\":3}").close();
		click(ViewIds.main_browseBtn);
		assertEquals(1, saves().getAdapter().getCount());
		assertFalse(view(ViewIds.emptyText).isShown());
		View row = saves().getChildAt(0);
		String text = ((TextView) row.findViewById(ViewIds.titleText)).getText().toString();
		assertTrue(text.contains("Swap") && text.contains("Built-in pictures") && text.contains("3 x 3"));

		row.findViewById(ViewIds.thirdImageButton).performClick();
		idle();
		String details = ((TextView) dialog().findViewById(ViewIds.messageTextId)).getText().toString();
		assertTrue(details.startsWith(activity.getString(StringIds.passedLabel) + "0\n"));
		assertTrue(details.contains(activity.getString(StringIds.countLabel) + "100 / 100"));
		// This pair of presses leaves the save in place; the two presses below delete both the
		// save and its snapshot file.
		press(dialog(), 2);
		press(dialog(), 3);
		assertEquals(1, saves().getAdapter().getCount());
		row.findViewById(ViewIds.thirdImageButton).performClick();
		idle();
		press(dialog(), 2);
		press(dialog(), 2);
		assertEquals(0, saves().getAdapter().getCount());
		assertFalse(new File(config.saveName).exists());
		assertFalse(new File(config.getSnapshotPath()).exists());
	}

	@Test
	public void aSaveThatNoLongerLoadsShowsAnEmptyRowEvenInARowThatShowedAnother() throws Exception {
		start();
		GameConfig first = new GameConfig(activity), broken = new GameConfig(activity);
		first.setup(7, 0, 0, new AlbumInfo("-1", "Built-in", 100, 0, null), null);
		first.storeSnapshot(null);
		broken.setup(4, 0, 0, new AlbumInfo("-1", "Built-in", 100, 0, null), null);
		broken.storeSnapshot(null);
		view(ViewIds.main_browseBtn).performClick();
		// The file is cut short after the list has opened, so only the next binding sees a save
		// that fails to load.
		new FileWriter(broken.saveName).append("{\"album\":").close();
		idle();
		// empty is the index, 0 or 1, of the row whose title is blank; the other row must still
		// show text.
		int empty = ((TextView) saves().getChildAt(0).findViewById(ViewIds.titleText)).length() == 0 ? 0 : 1;
		assertTrue(((TextView) saves().getChildAt(1 - empty).findViewById(ViewIds.titleText)).length() > 0);
		// Binds the failing entry into the view that showed the valid save; the title must come
		// back blank, so no text carries over from the earlier row.
		View row = saves().getAdapter().getView(empty, saves().getChildAt(1 - empty), saves());
		assertEquals(0, ((TextView) row.findViewById(ViewIds.titleText)).length());
		row.findViewById(ViewIds.thirdImageButton).performClick();
		idle();
		assertNull(dialog());
	}
}

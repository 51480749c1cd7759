/*
 * Plays the tile swap, swap and slide modes through touches and checks their rules, results and
 * saves. It also covers the level gallery, the help slides, the expert menu, the pause panel's
 * actions, an album with no levels, and the play-count reminder. Some tests build a GameConfig
 * save by hand and resume it to set up an exact position. Others start a built-in level and read
 * PuzzleBoard or the game's private fields after acting on it.
 */
package com.melmetro.android.game.yopuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.constants.AlbumInfo;
import app.constants.GameConfig;
import app.constants.GameParams;
import app.constants.PuzzleBoard;
import app.constants.SpriteNode;
import app.constants.StringIds;
import app.constants.ViewIds;

import com.melmetro.android.game.yopuzzle.PuzzleView.GameBoardView;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class GamePlayTest extends Harness {
	@Test
	public void tileSwapIsSolvedBySwappingNeighbours() throws Exception {
		// Gives the shadow media player an info for any source, so the mode's music can load
		// before its id is checked.
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo());
		startBuiltIn(4);
		assertEquals("PuzzleGameView", board().getClass().getSimpleName());
		assertEquals(2, activity.soundManager.getMusicId());
		PuzzleBoard b = tiles();
		int moves = 0;
		// Places tiles in row-major order: each tile first moves sideways to its column, then up
		// to its row. These moves only touch rows at or below r and, in row r, columns from c on,
		// so tiles already placed are never disturbed.
		for (int r = 0; r < b.rows; r++) {
			for (int c = 0; c < b.columns; c++) {
				SpriteNode t = tileOf(r, c);
				while (t.slotColumn != c) {
					int step = t.slotColumn > c ? -1 : 1;
					tapFromTo(t, b.grid[t.slotRow][t.slotColumn + step]);
					moves++;
				}
				while (t.slotRow != r) {
					tapFromTo(t, b.grid[t.slotRow - 1][c]);
					moves++;
				}
			}
		}
		assertTrue(b.isSolved());
		// Walls show only between two tiles, none on the board's outer sides.
		for (SpriteNode t : b.tiles)
			assertFalse(t.wallTop || t.wallRight || t.wallBottom || t.wallLeft);
		assertResultShows(moves);
	}

	@Test
	public void swapIsSolvedByTradingAnyTwoTilesAndContinues() throws Exception {
		startBuiltIn(6);
		assertEquals("SwapBoardView", board().getClass().getSimpleName());
		PuzzleBoard b = tiles();
		int moves = solveBySwaps();
		assertTrue(b.isSolved());
		assertResultShows(moves);
		click(ViewIds.continueButton);
		waitForBoard();
		// Continuing loads the next puzzle, index 2.
		assertEquals(2, ((GameConfig) field(game(), "gameContext")).puzzleIndex);
	}

	/** A saved slide game whose first row is one step to the left; one drag to the right solves it. */
	@Test
	public void slideIsSolvedByDraggingARowThatWrapsAround() throws Exception {
		GameConfig save = new GameConfig(RuntimeEnvironment.getApplication());
		save.setup(8, 0, 0, new AlbumInfo("-1", "Built-in", 100, 0, null), null);
		JSONArray state = new JSONArray();
		for (int r = 0; r < 3; r++) {
			JSONArray row = new JSONArray();
			for (int c = 0; c < 3; c++)
				row.put(new JSONObject().put("r", r).put("c", r == 0 ? (c + 1) % 3 : c).put("v", 1));
			state.put(row);
		}
		save.storeSnapshot(state);
		start();
		resume(save.saveName);
		assertEquals("SlideBoardView", board().getClass().getSimpleName());
		PuzzleBoard b = tiles();
		assertEquals(1, b.grid[0][0].columnIndex);
		SpriteNode first = b.grid[0][0];
		float y = first.top + first.height / 2f;
		touch(MotionEvent.ACTION_DOWN, first.left + 5, y);
		// Dragging 0.6 of a tile to the right is enough for one step, which brings the first row
		// back into order.
		touch(MotionEvent.ACTION_MOVE, first.left + 5 + first.width * 0.6f, y);
		touch(MotionEvent.ACTION_UP, first.left + 5 + first.width * 0.6f, y);
		assertTrue(b.isSolved());
		assertResultShows(1);

		click(ViewIds.continueButton);
		waitForBoard();
		assertEquals(2, ((GameConfig) field(game(), "gameContext")).puzzleIndex);
	}

	@Test
	public void aSlideDragPastAWholeTileWrapsTheRowAndIsSaved() throws Exception {
		startBuiltIn(7);
		PuzzleBoard b = tiles();
		SpriteNode[] before = b.grid[1].clone();
		SpriteNode first = b.grid[1][0];
		float y = first.top + first.height / 2f;
		touch(MotionEvent.ACTION_DOWN, first.left + 5, y);
		// A drag of 1.2 tile widths to the left.
		touch(MotionEvent.ACTION_MOVE, first.left + 5 - first.width * 1.2f, y);
		touch(MotionEvent.ACTION_UP, first.left + 5 - first.width * 1.2f, y);
		// Once the first tile is a whole tile past the edge it wraps to the end, and the drag
		// goes on from there.
		assertEquals(before[1], b.grid[1][0]);
		assertEquals(before[2], b.grid[1][1]);
		assertEquals(before[0], b.grid[1][2]);
		// With auto save on, as it is by default, the move is kept in the game's save at once.
		GameConfig saved = new GameConfig(activity);
		assertTrue(saved.load(((GameConfig) field(game(), "gameContext")).saveName));
		assertEquals(((GameBoardView) board()).getSnapshot().toString(), saved.savedState.toString());
	}

	@Test
	public void tileSwapRefusesTilesThatAreNotNeighbours() throws Exception {
		startBuiltIn(4);
		PuzzleBoard b = tiles();
		SpriteNode corner = b.grid[0][0], far = b.grid[2][2];
		// (2,2) is not a neighbour of the corner, so the swap is refused and moves stays 0. (0,1)
		// is a neighbour, so the swap happens and moves becomes 1.
		tapFromTo(corner, far);
		assertEquals(corner, b.grid[0][0]);
		assertEquals(0, field(board(), "moves"));
		tapFromTo(corner, b.grid[0][1]);
		assertEquals(corner, b.grid[0][1]);
		assertEquals(1, field(board(), "moves"));
	}

	@Test
	public void theLevelGalleryStopsAtItsEndsAndShowsTheTitles() throws Exception {
		openBuiltInAlbum();
		assertFalse(view(ViewIds.prevButton).isEnabled());
		moveTo(7);
		// 7 is the last level, so the next button is disabled there.
		assertFalse(view(ViewIds.nextButton).isEnabled());
		String[] names = activity.getResources().getStringArray(app.constants.MiscIds.levelNames);
		android.widget.TextSwitcher title = view(ViewIds.levelTitleSwitcher);
		// The switcher may show the title in either of its two children.
		assertTrue(names[7].equals(((TextView) title.getChildAt(0)).getText().toString())
				|| names[7].equals(((TextView) title.getChildAt(1)).getText().toString()));
		// Straight from the last level to the first, as a fling can go.
		((Gallery) view(ViewIds.levelGallery)).setSelection(0);
		idle();
		assertFalse(view(ViewIds.prevButton).isEnabled());
		assertTrue(view(ViewIds.nextButton).isEnabled());
	}

	@Test
	public void theHelpSlidesAdvanceOnTapsAndThenGoBack() throws Exception {
		openBuiltInAlbum();
		moveTo(2);
		click(ViewIds.infoButton);
		assertEquals(8, screen());
		ImageSwitcher slides = view(ViewIds.imageSwitcher);
		// The first three taps stay on help screen 8; the fourth returns to screen 2.
		for (int i = 1; i < 4; i++) {
			slides.performClick();
			idle();
			assertEquals(8, screen());
		}
		slides.performClick();
		idle();
		assertEquals(2, screen());
	}

	@Test
	public void expertPicksTheBoardInTheMenuAndItsStartSendsIt() throws Exception {
		openBuiltInAlbum();
		moveTo(4);
		click(ViewIds.difficultyExpert);
		// Expert hides the plain start button, and the expert start opens menu screen 3.
		assertEquals(View.GONE, view(ViewIds.startButton).getVisibility());
		click(ViewIds.expertStartButton);
		assertEquals(3, screen());
		assertEquals(View.GONE, view(ViewIds.leftPanelId).getVisibility());
		click(ViewIds.sizeUpButtonId);
		// One step up from the default 3x3 gives 4x4, which the started game must use: mode 4,
		// difficulty 2, four rows and sixteen tiles.
		assertEquals("4 x 4 (16)", ((TextView) ((ViewFlipper) view(ViewIds.sizeFlipperId)).getCurrentView()).getText().toString());
		click(ViewIds.startButtonId);
		waitForBoard();
		GameConfig config = (GameConfig) field(game(), "gameContext");
		assertEquals(4, config.mode);
		assertEquals(2, config.difficulty);
		assertEquals(4, config.rows);
		assertEquals(16, tiles().tiles.size());
	}

	@Test
	public void theExpertMenuWrapsItsSizeLimitAndMode() throws Exception {
		openBuiltInAlbum();
		click(ViewIds.difficultyExpert);
		click(ViewIds.expertStartButton);
		ViewFlipper size = view(ViewIds.sizeFlipperId), limit = view(ViewIds.limitFlipperId), mode = view(ViewIds.modeFlipperId);
		// The size wraps both ways: down from 3x3 gives 12x12, and up from 12x12 gives 3x3. The
		// limit goes from unlimited down to 40 and back, and the two modes wrap in both
		// directions.
		click(ViewIds.sizeDownButtonId);
		assertEquals("12 x 12 (144)", ((TextView) size.getCurrentView()).getText().toString());
		click(ViewIds.sizeUpButtonId);
		assertEquals("3 x 3 (9)", ((TextView) size.getCurrentView()).getText().toString());
		RectF unlimited = previewBounds();
		click(ViewIds.limitDownButtonId);
		assertEquals("40", ((TextView) limit.getCurrentView()).getText().toString());
		// The limit does not move the preview's outlines.
		assertEquals(unlimited, previewBounds());
		click(ViewIds.limitUpButtonId);
		assertEquals(activity.getString(StringIds.unlimitedLabel), ((TextView) limit.getCurrentView()).getText().toString());
		click(ViewIds.modeNextButtonId);
		assertEquals(1, mode.getDisplayedChild());
		click(ViewIds.modeNextButtonId);
		assertEquals(0, mode.getDisplayedChild());
		click(ViewIds.modePrevButtonId);
		assertEquals(1, mode.getDisplayedChild());
		click(ViewIds.modePrevButtonId);
		assertEquals(0, mode.getDisplayedChild());
	}

	/** Draws the expert menu's board preview and gives the bounds of its piece outlines. */
	private RectF previewBounds() throws Exception {
		View preview = (View) field(field(activity, "menuView"), "boardView");
		// Draws into a throwaway bitmap before the outline path is read.
		preview.draw(new Canvas(Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888)));
		RectF bounds = new RectF();
		((Path) field(preview, "outline")).computeBounds(bounds, true);
		return bounds;
	}

	@Test
	public void anAlbumWithoutLevelsSaysSoAndStays() throws Exception {
		start();
		GameConfig save = new GameConfig(activity);
		// The album id names a file that does not exist. Handing this save to the handler as
		// message 17 must give the no-levels toast and keep screen 0.
		save.setup(6, 0, 0, new AlbumInfo("gone.jpg", "Favorite", 1, 1, null), null);
		save.storeSnapshot(null);
		Handler handler = (Handler) field(activity, "handler");
		handler.sendMessage(Message.obtain(handler, 17, save));
		idle();
		assertEquals(activity.getString(StringIds.no_levels), ShadowToast.getTextOfLatestToast());
		assertEquals(0, screen());
	}

	@Test
	public void backPausesWithTheSupportedButtonsAndATapResumes() throws Exception {
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		// The game's clock reads the same in a zone half an hour off the hour.
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			startBuiltIn(4);
			// After 90 seconds the clock text must read 01:..., one minute and thirty seconds.
			idleFor(90000);
			assertTrue(((String) field(board(), "timeText")).startsWith("01:"));
		} finally {
			java.util.TimeZone.setDefault(zone);
		}
		// Back pauses the game: state 4, screen 4, the first button shown and the second
		// invisible. A tap then resumes state 1.
		activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		idle();
		View panel = (View) field(field(game(), "infoPanel"), "rootView");
		assertEquals(4, screen());
		assertEquals(4, field(game(), "gameState"));
		assertTrue(panel.findViewById(ViewIds.firstButton).isShown());
		assertEquals(View.INVISIBLE, panel.findViewById(ViewIds.secondButton).getVisibility());
		touch(MotionEvent.ACTION_UP, 5, 5);
		assertEquals(1, field(game(), "gameState"));
		assertFalse(panel.isShown());
	}

	@Test
	public void theActionPanelRestartsPreviewsAndLeavesForTheMainScreen() throws Exception {
		startBuiltIn(4);
		PuzzleBoard b = tiles();
		SpriteNode corner = b.grid[0][0];
		tapFromTo(corner, b.grid[0][1]);
		game().pauseGame();
		// Confirming the first action restarts the game, with moves back to 0 and state 1.
		action(ViewIds.firstButton);
		press(dialog(), 2);
		assertEquals(0, field(board(), "moves"));
		assertEquals(1, field(game(), "gameState"));

		game().pauseGame();
		// The sixth action shows the preview image, and a click on it hides it again.
		action(ViewIds.sixthButton);
		View preview = (View) field(game(), "previewImage");
		assertTrue(preview.isShown());
		preview.performClick();
		idle();
		assertFalse(preview.isShown());

		game().pauseGame();
		action(ViewIds.seventhButton);
		// The seventh action changes the piece style to 1.
		assertEquals(1, ((GameConfig) field(game(), "gameContext")).pieceStyle);

		game().pauseGame();
		action(ViewIds.backButton);
		press(dialog(), 2);
		assertEquals(0, screen());
		GameConfig config = (GameConfig) field(game(), "gameContext");
		// load returns true only when the save exists, so a null here means leaving did not save
		// the game.
		assertNotNull(new GameConfig(activity).load(config.saveName) ? "saved" : null);
	}

	@Test
	public void theReminderComesOnEveryTenthPlay() throws Exception {
		startBuiltIn(4);
		// With the count at 9, leaving shows no reminder. The next play raises the count to 10,
		// and leaving after that shows the reminder.
		app.constants.ConfigStore.getInstance().playCount = 9;
		game().pauseGame();
		action(ViewIds.backButton);
		press(dialog(), 2);
		assertTrue(dialog() == null);
		click(ViewIds.main_newGameBtn);
		((GridView) view(ViewIds.albumGridId)).performItemClick(null, 0, 0);
		idle();
		// A dialog shows on opening the album and is answered with option 3 before the game
		// starts.
		press(dialog(), 3);
		click(ViewIds.startButton);
		waitForBoard();
		assertEquals(10, app.constants.ConfigStore.getInstance().playCount);
		game().pauseGame();
		action(ViewIds.backButton);
		press(dialog(), 2);
		assertEquals(activity.getString(StringIds.reminderMessage),
				((TextView) dialog().findViewById(ViewIds.messageTextId)).getText().toString());
		// Answering the reminder with option 3 marks it dismissed in the config store.
		press(dialog(), 3);
		assertTrue(app.constants.ConfigStore.getInstance().reminderDismissed);
	}
}

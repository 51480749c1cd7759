package com.melmetro.android.game.yopuzzle;

import static org.robolectric.Shadows.shadowOf;

import app.constants.ConfigStore;
import app.constants.Defaults;
import app.constants.GameConfig;
import app.constants.PuzzleBoard;
import app.constants.SpriteNode;
import app.constants.ViewIds;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.TextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import app.constants.SoundManager;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ViewFlipper;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the activity as the host does and reaches its screens; the process-wide singletons are
 * made anew for each test, as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class Harness {
	protected ActivityController<YoPuzzle> controller;
	protected YoPuzzle activity;

	@Before
	public void newProcess() throws Exception {
		// Nulling the static instances makes the next use build them anew, so no state from an
		// earlier test, or from before the restart in leaveAndResume, carries over.
		setStatic(SoundManager.class, "instance", null);
		setStatic(ConfigStore.class, "instance", null);
		setStatic(Defaults.class, "sessionStarted", false);
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * getDeclaredField sees only fields declared in that exact class, so the search walks up the
	 * superclasses. Past Object the type becomes null, and the last NoSuchFieldException is
	 * rethrown.
	 */
	static Object field(Object owner, String name) throws Exception {
		Class<?> type = owner.getClass();
		while (true) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			} catch (NoSuchFieldException e) {
				type = type.getSuperclass();
				if (type == null)
					throw e;
			}
		}
	}

	protected void grantStorage() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	protected YoPuzzle start() {
		// setup() takes the activity through create, start and resume, so it is visible. The
		// idle() after it runs what those steps posted to the main looper.
		controller = Robolectric.buildActivity(YoPuzzle.class).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	/**
	 * idle() runs only tasks due at the current clock. idleFor advances the clock, so tasks
	 * delayed by that many milliseconds run too.
	 */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected ViewFlipper screens() throws Exception {
		return (ViewFlipper) field(activity, "screenFlipper");
	}

	protected int screen() throws Exception {
		return screens().getDisplayedChild();
	}

	protected <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	protected void click(int id) {
		View v = view(id);
		v.performClick();
		idle();
	}

	/**
	 * Presses a button of the dialog that is showing: 2 positive, 3 negative, 4 the third button,
	 * 1 the close button.
	 */
	protected static void press(Dialog dialog, int which) {
		// Each button carries its "which" number as its tag. Buttons this dialog lacks return null
		// and are skipped, and no match fails the test.
		for (int id : new int[] {app.constants.ViewIds.closeButtonId, app.constants.ViewIds.positiveTextButtonId,
				app.constants.ViewIds.negativeTextButtonId, app.constants.ViewIds.negativeButtonId}) {
			View b = dialog.findViewById(id);
			if (b != null && Integer.valueOf(which).equals(b.getTag())) {
				b.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no button " + which);
	}

	protected static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// A dismissed dialog is still the latest one, so it is filtered out here. Tests can then
		// assert that nothing is showing.
		return d != null && d.isShowing() ? d : null;
	}

	protected void back() {
		// The key goes straight to the activity's onKeyDown rather than through a window.
		activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK,
				new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		idle();
	}

	protected GameView game() throws Exception {
		return (GameView) field(activity, "gameView");
	}

	protected View board() throws Exception {
		return (View) field(game(), "puzzleView");
	}

	protected PuzzleBoard tiles() throws Exception {
		return (PuzzleBoard) field(board(), "board");
	}

	/** Presses a button of the game's action panel. */
	protected void action(int id) throws Exception {
		((View) field(field(game(), "infoPanel"), "rootView")).findViewById(id).performClick();
		idle();
	}

	protected void openBuiltInAlbum() {
		start();
		click(ViewIds.main_newGameBtn);
		((GridView) view(ViewIds.albumGridId)).performItemClick(null, 0, 0);
		idle();
	}

	/** Moves the level gallery to a position with the next button, as a person would. */
	protected void moveTo(int position) {
		((Gallery) view(ViewIds.levelGallery)).setAnimationDuration(0);
		// With the animation duration at zero, each press settles within idle(). The selection
		// then equals the number of presses, counted from position 0.
		for (int i = 0; i < position; i++)
			click(ViewIds.nextButton);
		assertEquals(position, ((Gallery) view(ViewIds.levelGallery)).getSelectedItemPosition());
	}

	protected void startBuiltIn(int position) throws Exception {
		openBuiltInAlbum();
		moveTo(position);
		click(ViewIds.startButton);
		waitForBoard();
	}

	protected void waitForBoard() throws Exception {
		// Sleeping between idles gives work off the main looper time to finish. 500 rounds of 10
		// ms allow about 5 s before failing.
		for (int i = 0; i < 500; i++) {
			idle();
			if (board() != null && tiles().tiles != null)
				return;
			Thread.sleep(10);
		}
		throw new AssertionError("no board");
	}

	protected void leaveThroughTheExitPrompt() throws Exception {
		game().pauseGame();
		action(ViewIds.backButton);
		// Button 2 confirms the exit prompt, which brings back screen 0.
		press(dialog(), 2);
		assertEquals(0, screen());
	}

	/** Resumes a save from Browse. */
	protected void resume(String save) throws Exception {
		click(ViewIds.main_browseBtn);
		GridView saves = view(ViewIds.levelGrid);
		// Every item whose path field equals the save is clicked.
		for (int i = 0; i < saves.getAdapter().getCount(); i++)
			if (save.equals(field(saves.getAdapter().getItem(i), "path")))
				saves.performItemClick(saves.getChildAt(i), i, i);
		waitForBoard();
		assertEquals(4, screen());
	}

	/** Leaves the game; in a new process, where the saves are all that is left, resumes it from Browse. */
	protected void leaveAndResume() throws Exception {
		// The save name is read before leaving, while the game view still holds its config.
		String save = ((GameConfig) field(game(), "gameContext")).saveName;
		leaveThroughTheExitPrompt();
		// The activity is torn down fully and the singletons cleared, so the resume can use only
		// what was stored.
		controller.pause().stop().destroy();
		newProcess();
		start();
		resume(save);
	}

	protected void touch(int action, float x, float y) throws Exception {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		game().onTouchEvent(e);
		// The event goes back to the pool once the game has handled it.
		e.recycle();
		idle();
	}

	protected void tapFromTo(SpriteNode from, SpriteNode to) throws Exception {
		touch(MotionEvent.ACTION_DOWN, from.boundsF.centerX(), from.boundsF.centerY());
		touch(MotionEvent.ACTION_UP, to.boundsF.centerX(), to.boundsF.centerY());
	}

	protected SpriteNode tileOf(int r, int c) throws Exception {
		for (SpriteNode n : tiles().tiles)
			if (n.rowIndex == r && n.columnIndex == c)
				return n;
		throw new AssertionError();
	}

	/** After the solve a tap shows the result panel, whose text gives the moves. */
	protected void assertResultShows(int moves) throws Exception {
		// A tap near the top-left corner, at 5, 5.
		touch(MotionEvent.ACTION_DOWN, 5, 5);
		touch(MotionEvent.ACTION_UP, 5, 5);
		TextView result = view(ViewIds.resultText);
		assertTrue(result.isShown());
		assertTrue(result.getText().toString().startsWith("Moves: " + moves + "\n"));
	}

	/** Each control lies all on the screen, as high as it asks to be at its width, its text on one line. */
	protected static void assertWhole(View... views) {
		for (View v : views) {
			android.graphics.Rect shown = new android.graphics.Rect();
			// The view is measured at its laid-out width with unbounded height, so
			// getMeasuredHeight is the height it asks for. The check then fails if the view was
			// laid out shorter or is partly off screen.
			v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
			assertTrue(v.getGlobalVisibleRect(shown) && shown.width() == v.getWidth() && shown.height() == v.getHeight()
					&& v.getHeight() >= v.getMeasuredHeight());
			if (v instanceof TextView)
				assertEquals(1, ((TextView) v).getLineCount());
		}
	}

	/** Solves a board whose tiles trade places two at a time; returns the moves made. */
	protected int solveBySwaps() throws Exception {
		PuzzleBoard b = tiles();
		int moves = 0;
		// Each cell holding the wrong tile takes one tap pair: the tile that belongs there, then
		// the one sitting there. A board with just two tiles swapped takes 1 move, because the
		// second cell is right once the first is fixed.
		for (int r = 0; r < b.rows; r++)
			for (int c = 0; c < b.columns; c++)
				if (b.grid[r][c].rowIndex != r || b.grid[r][c].columnIndex != c) {
					tapFromTo(tileOf(r, c), b.grid[r][c]);
					moves++;
				}
		return moves;
	}

	protected interface Check {
		boolean ok() throws Exception;
	}

	protected static void waitFor(Check check) throws Exception {
		// Same budget as waitForBoard, 500 rounds of 10 ms. The closing assert reports a check
		// that never passed.
		for (int i = 0; i < 500 && !check.ok(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(check.ok());
	}

	/** Drags a piece, or a group by its own piece, by dx, dy, holding it at its middle. */
	protected void drag(SpriteNode n, float dx, float dy) throws Exception {
		// The position is read before the first touch, since the drag moves the piece.
		float x = n.x, y = n.y;
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
		touch(MotionEvent.ACTION_UP, x + dx, y + dy);
	}

	/** Drags the piece to where it stands beside the other as in the picture, off by dx. */
	protected void dragOnto(SpriteNode n, SpriteNode to, float dx) throws Exception {
		// Moves n so that n.x - n.pivotX equals to.x - to.pivotX + dx, and likewise for y. For
		// example, to at x 150 with pivot 50 and n at 300 with pivot 120 give a drag of 150 - 50 -
		// 300 + 120 = -80. n ends at 220, and 220 - 120 = 100 = 150 - 50.
		drag(n, to.x - to.pivotX - n.x + n.pivotX + dx, to.y - to.pivotY - n.y + n.pivotY);
	}
}

/*
 * Checks what follows a solved puzzle: the result panel's buttons for favorites, wallpaper,
 * gallery saving and sharing; the name entry that sends expert scores to the test server; and the
 * message a favorite's finish fetches from that server. A shadow of the wallpaper manager keeps
 * the bitmap it is given, so the wallpaper button can be checked. Helpers reach a solved state
 * either through the normal start or through the expert menu, then read panel views through the
 * game's private fields.
 */
package com.melmetro.android.game.yopuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.constants.JsBridge;
import app.constants.StringIds;
import app.constants.ViewIds;

import android.app.WallpaperManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = FinishTest.Wallpapers.class)
public class FinishTest extends ServerHarness {

	/** The device's wallpaper service: it keeps the bitmap it is given. */
	@Implements(WallpaperManager.class)
	public static class Wallpapers {
		/**
		 * Static, so the test can read the bitmap after the shadow has stored it.
		 */
		static Bitmap wallpaper;

		@Implementation
		protected void setBitmap(Bitmap bitmap) {
			wallpaper = bitmap;
		}
	}

	/** Starts a swap game of the built-in album and solves it; the result panel is then shown. */
	private View solved() throws Exception {
		startBuiltIn(6);
		int moves = solveBySwaps();
		assertResultShows(moves);
		// The panel view hangs off the game's savePanel field.
		return (View) field(field(game(), "savePanel"), "panelView");
	}

	private void press(View panel, int id) {
		panel.findViewById(id).performClick();
		idle();
	}

	@Test
	public void eachResultButtonDoesWhatItSaysAndFavoritesStopAtTheFreeEditionsTwenty() throws Exception {
		View panel = solved();
		// A favorites save writes one file, shows a toast starting with the saved prefix, and
		// leaves the continue button visible.
		press(panel, ViewIds.undoButton);
		File favorites = new File(activity.getFilesDir(), "favorites");
		assertEquals(1, favorites.list().length);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(StringIds.savedToPrefix)));
		assertEquals(View.VISIBLE, panel.findViewById(ViewIds.continueButton).getVisibility());

		press(panel, ViewIds.hintButton);
		// The dialog is confirmed with option 2; afterwards the shadow must hold a bitmap.
		press(dialog(), 2);
		assertEquals(activity.getString(StringIds.panelErrorToast), ShadowToast.getTextOfLatestToast());
		assertNotNull(Wallpapers.wallpaper);

		press(panel, ViewIds.retryButton);
		// Saving to the gallery adds one image row to the media store and shows a toast ending
		// with the file's .jpg name.
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(".jpg"));
		Cursor pictures = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		assertEquals(1, pictures.getCount());
		assertEquals(View.VISIBLE, panel.findViewById(ViewIds.continueButton).getVisibility());

		// Nineteen more files bring the folder to twenty, so the next save adds none. Instead it
		// shows the confirm dialog, whose option 2 opens another package's store page.
		for (int i = 1; i < 20; i++)
			new File(favorites, i + ".jpg").createNewFile();
		press(panel, ViewIds.undoButton);
		assertEquals(20, favorites.list().length);
		assertEquals(activity.getString(StringIds.actionConfirm),
				((TextView) dialog().findViewById(ViewIds.messageTextId)).getText().toString());
		press(dialog(), 2);
		assertEquals("market://details?id=com.melmetro.yopuzzle_pure", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void shareSendsThePictureThroughTheFileProvider() throws Exception {
		startBuiltIn(0);
		((GameView) game()).finishGame();
		touch(android.view.MotionEvent.ACTION_DOWN, 5, 5);
		touch(android.view.MotionEvent.ACTION_UP, 5, 5);
		View panel = (View) field(field(game(), "savePanel"), "panelView");
		assertWhole(panel.findViewById(ViewIds.nextStageButton), panel.findViewById(ViewIds.continueButton));
		press(panel, ViewIds.nextStageButton);
		Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The picture must go out as a content URI under the app's provider authority, not as a
		// file path.
		assertEquals("content", picture.getScheme());
		assertEquals("com.melmetro.android.game.yopuzzle.provider", picture.getAuthority());
	}

	/** An expert swap game, solved: the name entry shows after a tap. */
	private View nameEntry() throws Exception {
		openBuiltInAlbum();
		moveTo(6);
		click(ViewIds.difficultyExpert);
		click(ViewIds.expertStartButton);
		click(ViewIds.startButtonId);
		waitForBoard();
		solveBySwaps();
		touch(android.view.MotionEvent.ACTION_DOWN, 5, 5);
		touch(android.view.MotionEvent.ACTION_UP, 5, 5);
		View panel = (View) field(field(game(), "resultPanel"), "panelView");
		assertTrue(panel.isShown());
		return panel;
	}

	private void submit(View panel, String name) {
		((android.widget.EditText) panel.findViewById(ViewIds.nameEdit)).setText(name);
		press(panel, ViewIds.submitButton);
	}

	@Test
	public void aScoreNeedsANameOfThreeToThirtyCharacters() throws Exception {
		View panel = nameEntry();
		// Names are trimmed before checking: "   " becomes empty and " ab " becomes two
		// characters. The 31-character name is one over the limit.
		submit(panel, "   ");
		assertEquals(activity.getString(StringIds.nameEmpty), ShadowToast.getTextOfLatestToast());
		submit(panel, " ab ");
		assertEquals(activity.getString(StringIds.nameLengthInvalid), ShadowToast.getTextOfLatestToast());
		submit(panel, "x123456789x123456789x123456789y");
		assertEquals(activity.getString(StringIds.nameLengthInvalid), ShadowToast.getTextOfLatestToast());
		// The flipper stays on its first child, so nothing was sent.
		assertEquals(0, ((android.widget.ViewFlipper) panel.findViewById(ViewIds.panelFlipper)).getDisplayedChild());
	}

	@Test
	public void aScoreTheServerRefusesCanBeSentAgainAndAKeptNameGoesAtOnce() throws Exception {
		View panel = nameEntry();
		ViewFlipper flipper = panel.findViewById(ViewIds.panelFlipper);
		submit(panel, "Bob!");
		// After the refused name the flipper shows child 3 and the submit button stays visible, so
		// the score can be sent again.
		waitFor(() -> flipper.getDisplayedChild() == 3);
		assertEquals(View.VISIBLE, panel.findViewById(ViewIds.submitButton).getVisibility());
		submit(panel, "Bob Smith");
		// An accepted name reaches child 2, and the server records the name with the 3x3 board
		// size.
		waitFor(() -> flipper.getDisplayedChild() == 2);
		assertEquals(Arrays.asList("Bob Smith 3x3"), server.scoresOf("Built-in pictures"));

		View again = nameEntry();
		// The second expert game reaches child 2 without any submit, so the kept name is sent at
		// once.
		waitFor(() -> ((ViewFlipper) again.findViewById(ViewIds.panelFlipper)).getDisplayedChild() == 2);
		assertEquals(2, server.scoresOf("Built-in pictures").size());
	}

	@Test
	public void eachScoreGoesOutWithItsOwnGamesAlbumAndSize() throws Exception {
		submit(nameEntry(), "Bob Smith");
		waitFor(() -> server.scoresOf("Built-in pictures").size() == 1);
		JsBridge page = (JsBridge) field(activity, "uiMessenger");
		// The challenge gives a 4x4 board of another album, so this score is recorded under
		// "Album" with 4x4, apart from the first.
		page.challenge_master("7", "Album", 5, 7, 2, 4, 4, 0, 0, 0, 0);
		idle();
		press(dialog(), 2);
		waitForBoard();
		solveBySwaps();
		touch(android.view.MotionEvent.ACTION_DOWN, 5, 5);
		touch(android.view.MotionEvent.ACTION_UP, 5, 5);
		waitFor(() -> server.scoresOf("Album").size() == 1);
		assertEquals(Arrays.asList("Bob Smith 4x4"), server.scoresOf("Album"));
	}

	/** Plays the first favorite as a swap game and solves it. */
	private void solveFavorite() throws Exception {
		start();
		click(ViewIds.main_newGameBtn);
		((GridView) view(ViewIds.albumGridId)).performItemClick(null, 1, 1);
		idle();
		GridView favorites = view(ViewIds.favoritesGrid);
		// The favorites grid gets its adapter later, so the test waits before clicking an item.
		waitFor(() -> favorites.getAdapter() != null);
		favorites.performItemClick(null, 0, 0);
		idle();
		moveTo(6);
		click(ViewIds.startButton);
		waitForBoard();
		solveBySwaps();
	}

	@Test
	public void aFavoritesFinishShowsTheServersMessageForItsKey() throws Exception {
		press(solved(), ViewIds.undoButton);
		// The single saved favorite's file name is the key the server's message must quote.
		String key = new File(activity.getFilesDir(), "favorites").list()[0];
		solveFavorite();
		TextView message = ((View) field(field(game(), "scorePanel"), "panelView")).findViewById(ViewIds.messageText);
		waitFor(() -> message.getText().toString().equals(key + " was shared 1 times"));

		// With the server stopped, the same finish must end in the request-failure toast.
		server.stop();
		solveFavorite();
		waitFor(() -> activity.getString(StringIds.requestToast).equals(ShadowToast.getTextOfLatestToast()));
	}
}

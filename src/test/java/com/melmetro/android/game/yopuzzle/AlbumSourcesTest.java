/*
 * Runs the app end to end, one test for each way of getting a picture: saved favorites, a picked
 * image, an image search, a web album, a level the server lacks, a saved album without storage,
 * and a bottle. Each test chooses a source and starts a game through play. It then checks the
 * board's level image by its top-left pixel. That pixel is compared with the colour the test wrote
 * itself, or with the colour GameServer.colorOf gives for the image's path. play comes only after
 * a source is chosen.
 */
package com.melmetro.android.game.yopuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.album.AlbumSource;
import app.album.PickedSource;
import app.constants.AlbumInfo;
import app.constants.GameConfig;
import app.constants.JsBridge;
import app.constants.StringIds;
import app.constants.ViewIds;
import app.util.StorageUtils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import gameserver.GameServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Games from each kind of album, with the server stand-in on 127.0.0.1. */
public class AlbumSourcesTest extends ServerHarness {

	/**
	 * Reads the activity's uiMessenger by reflection, so a test can call the same bridge methods,
	 * such as selected_album, directly.
	 */
	private JsBridge bridge() throws Exception {
		return (JsBridge) field(activity, "uiMessenger");
	}

	/**
	 * The position picks the source in the album grid: the tests use 1 for favorites, 2 for
	 * picking an image and 4 for search.
	 */
	private void openAlbum(int position) {
		click(ViewIds.main_newGameBtn);
		((GridView) view(ViewIds.albumGridId)).performItemClick(null, position, position);
		idle();
	}

	/** Starts the tile swap game from the level screen. */
	private void play() throws Exception {
		moveTo(4);
		click(ViewIds.startButton);
		waitForBoard();
	}

	/**
	 * The images served and written are each one colour, so pixel 0,0 tells which image loaded,
	 * whatever it was scaled to.
	 */
	private int pixel() throws Exception {
		return ((Bitmap) field(board(), "background")).getPixel(0, 0);
	}

	private static String message() {
		return ((TextView) dialog().findViewById(ViewIds.messageTextId)).getText().toString();
	}

	/**
	 * The image is always PNG data, even under the .jpg names the favorites test gives it.
	 */
	private static File png(File file, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	@Test
	public void favoritesAreListedByNameATapPlaysThatOneAndALongPressDeletesItWithItsSave() throws Exception {
		start();
		openAlbum(1);
		View empty = view(ViewIds.favoritesEmpty);
		waitFor(empty::isShown);
		File dir = StorageUtils.getFile(activity, "favorites", null);
		int[] colors = {0xffcc0000, 0xff00cc00, 0xff0000cc};
		// The files are written as c, b, a, so the list's order by name differs from the order of
		// writing.
		for (int i = 0; i < 3; i++)
			png(new File(dir, "cab".charAt(i) + ".jpg"), colors[i]);
		GameConfig save = new GameConfig(activity);
		// A save for the favorite a.jpg, so the test can check that the long-press delete removes
		// the save along with the image.
		save.setup(8, 0, 0, new AlbumInfo("a.jpg", "Favorite", 3, 1, null), null);
		save.storeSnapshot(null);
		back();
		openAlbum(1);
		GridView grid = view(ViewIds.favoritesGrid);
		waitFor(() -> grid.getAdapter() != null);
		assertFalse(empty.isShown());
		// Item 0 is a.jpg although it was written last, so the list is sorted by name.
		assertEquals("a", field(grid.getAdapter().getItem(0), "title"));
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		press(dialog(), 2);
		assertFalse(new File(dir, "a.jpg").exists());
		assertFalse(new File(save.saveName).exists());
		// With a.jpg gone the list reads b, c, so position 1 is c.jpg, whose colour is colors[0].
		grid.performItemClick(null, 1, 1);
		idle();
		play();
		assertEquals(colors[0], pixel());
		assertEquals("c.jpg", ((GameConfig) field(game(), "gameContext")).album.name);
	}

	@Test
	public void aPickedImageIsCopiedUnderAHashAndPlayedButACancelledOrEmptyPickIsNot() throws Exception {
		start();
		openAlbum(2);
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		Intent picked = new Intent().setData(Uri.fromFile(png(new File(activity.getCacheDir(), "p.png"), 0xff336699)));
		// A cancelled result with data and an OK result with no data both leave the app on screen
		// 1. Only the later OK result with the file starts a game.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, picked);
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent());
		idle();
		assertEquals(1, screen());
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked);
		idle();
		play();
		assertEquals(0xff336699, pixel());
		AlbumInfo album = ((GameConfig) field(game(), "gameContext")).album;
		// The copy is named by 32 lowercase hex digits and stays in the picked folder after the
		// game starts.
		assertTrue(album.name.matches("[0-9a-f]{32}") && PickedSource.getPickedFile(activity, album).exists());
	}

	@Test
	public void aSearchIgnoresABlankQueryFillsTheGridPageByPageAndATapPlaysThatResult() throws Exception {
		grantStorage();
		start();
		openAlbum(4);
		Object search = field(activity, "searchView");
		ThumbnailAdapter results = (ThumbnailAdapter) field(search, "adapter");
		ImageSearcher searcher = (ImageSearcher) field(search, "searcher");
		GridView grid = view(ViewIds.searchGrid);
		EditText query = view(ViewIds.searchQuery);
		// A blank query never sets an adapter on the grid. The next query gets no results and only
		// shows the toast.
		query.setText("  ");
		click(ViewIds.searchButton);
		assertNull(grid.getAdapter());
		query.setText("2024");
		click(ViewIds.searchButton);
		waitFor(() -> activity.getString(StringIds.noResults).equals(ShadowToast.getTextOfLatestToast()));

		query.setText("cats");
		click(ViewIds.searchButton);
		// The first page brings 30 results. Selecting item 29 loads the next page, which raises
		// the count to 32.
		waitFor(() -> !(Boolean) field(results, "loading") && results.getCount() == 30);
		// The thumbnail is the photo URL with _c. changed to _m., and its path decides the colour
		// the server gives it.
		String thumb = new URL(searcher.getPhotoUrl(0).replace("_c.", "_m.")).getPath();
		assertEquals(GameServer.colorOf(thumb), ((ThumbnailAdapter.Thumbnail) results.getItem(0)).bitmap.getPixel(0, 0));
		grid.setSelection(29);
		waitFor(() -> !(Boolean) field(results, "loading") && results.getCount() == 32);
		grid.performItemClick(null, 31, 31);
		idle();
		play();
		assertEquals(GameServer.colorOf(new URL(searcher.getPhotoUrl(31)).getPath()), pixel());
	}

	@Test
	public void aWebAlbumKeepsItsLevelsAndPlaysThemAgainWithoutTheServer() throws Exception {
		start();
		AlbumSource album = AlbumSource.create(activity, new AlbumInfo("3", "Album", 3, 2, null));
		// Before it is selected, the album has no levels stored.
		assertEquals(0, album.getCount());
		bridge().selected_album("3", "Album", 3);
		idle();
		play();
		assertEquals(GameServer.colorOf("/m4/albums/3/1.webp"), pixel());
		waitFor(() -> album.getCount() == 3);
		// Once its three levels are kept, the server stops, and going back and starting again
		// still loads level 1 with the same colour.
		server.stop();
		back();
		click(ViewIds.startButton);
		waitForBoard();
		assertEquals(GameServer.colorOf("/m4/albums/3/1.webp"), pixel());
	}

	@Test
	public void aLevelTheServerLacksShowsTheRetryMenu() throws Exception {
		start();
		bridge().selected_album("0", "Empty", 1);
		idle();
		moveTo(4);
		click(ViewIds.startButton);
		TextView text = ((View) field(game(), "menuView")).findViewById(ViewIds.menuMessage);
		waitFor(() -> text.isShown() && activity.getString(StringIds.retryMenuMessage).equals(text.getText().toString()));
	}

	@Test
	public void aSavedWebAlbumWithNeitherStorageNorCacheWarnsThenPlaysOnContinue() throws Exception {
		GameConfig save = new GameConfig(RuntimeEnvironment.getApplication());
		save.setup(4, 0, 0, new AlbumInfo("4", "Album", 4, 2, null), null);
		save.storeSnapshot(null);
		start();
		click(ViewIds.main_browseBtn);
		((GridView) view(ViewIds.levelGrid)).performItemClick(null, 0, 0);
		idle();
		// A save for a web album is shown with a warning first; button 2 goes on to the game.
		assertEquals(activity.getString(StringIds.storage_warning), message());
		press(dialog(), 2);
		waitForBoard();
		assertEquals(GameServer.colorOf("/m4/albums/4/1.webp"), pixel());
	}

	@Test
	public void aBottleStaysLockedUntilTheGameIsRatedThenPlaysItsImageAndScoresUnderItsName() throws Exception {
		start();
		bridge().selected_bottle("com.example.bottle", "Bottle", 7, 4, 3, 0, 0, 0, 0);
		idle();
		// The first selection is refused as locked. After review_game, the same call opens the
		// board.
		assertEquals(activity.getString(StringIds.locked_message), message());
		press(dialog(), 2);
		bridge().review_game();
		bridge().selected_bottle("com.example.bottle", "Bottle", 7, 4, 3, 0, 0, 0, 0);
		idle();
		waitForBoard();
		assertEquals(GameServer.colorOf("/m4/bottles/com.example.bottle.webp"), pixel());
		// After the solve, a tap on the board comes before the result panel's name field is
		// filled. The score must then appear under that name with the size 4x3 passed to
		// selected_bottle.
		solveBySwaps();
		touch(MotionEvent.ACTION_DOWN, 5, 5);
		touch(MotionEvent.ACTION_UP, 5, 5);
		View panel = (View) field(field(game(), "resultPanel"), "panelView");
		((EditText) panel.findViewById(ViewIds.nameEdit)).setText("Bob Smith");
		panel.findViewById(ViewIds.submitButton).performClick();
		waitFor(() -> server.scoresOf("com.example.bottle").contains("Bob Smith 4x3"));
	}
}

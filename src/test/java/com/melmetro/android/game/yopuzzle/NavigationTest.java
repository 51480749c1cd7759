/*
 * Robolectric tests that drive the activity only through the Harness helpers and check the outcome
 * through public state. That state is the index the screen flipper shows, the web view's last
 * loaded URL, the activities started, the dialogs and toasts, and the stored settings. Whether
 * storage access is granted decides much of the path: without it the album grid has 4 entries and
 * no page loads, and with it a page loads and a fifth entry appears. Dialog buttons are pressed by
 * the numbers Harness gives them: 2 positive, 3 negative, 4 the third button.
 */
package com.melmetro.android.game.yopuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.constants.AlbumInfo;
import app.constants.ConfigStore;
import app.constants.GameConfig;
import app.constants.IntegerIds;
import app.constants.JsBridge;
import app.constants.PuzzleWebView;
import app.constants.SoundManager;
import app.constants.StringIds;
import app.constants.ViewIds;

import android.app.Dialog;
import android.content.Intent;
import android.media.SoundPool;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class NavigationTest extends Harness {
	private WebView web() {
		return view(ViewIds.webViewId);
	}

	/**
	 * Takes part in the page's loading state: child 0 is shown while loading, child 1 after a
	 * failure with the retry button, and child 2 when storage access is missing.
	 */
	private ViewFlipper status() {
		return view(ViewIds.flipperId);
	}

	private GridView albums() {
		return view(ViewIds.albumGridId);
	}

	/**
	 * getNextStartedActivity takes the intent off the shadow's queue, so each call sees only the
	 * activities started since the one before.
	 */
	private Intent nextIntent() {
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * No child view is passed; the position also serves as the item id.
	 */
	private void tapAlbum(int position) {
		albums().performItemClick(null, position, position);
		idle();
	}

	@Test
	public void newGameWithoutStorageShowsOnlyTheAlbumGridAndTheMoreItemFollowsAccess() throws Exception {
		start();
		for (int id : new int[] {ViewIds.icon, ViewIds.main_newGameBtn, ViewIds.main_browseBtn,
				ViewIds.main_quickPlayBtn, ViewIds.linkRate, ViewIds.firstImageButton,
				ViewIds.secondImageButton, ViewIds.thirdImageButton})
			assertTrue(view(id).isShown());
		click(ViewIds.main_newGameBtn);
		assertEquals(1, screen());
		// Without storage access no page is requested at all, so the shadow has no last URL.
		assertNull(shadowOf(web()).getLastLoadedUrl());
		assertEquals(2, status().getDisplayedChild());
		assertTrue(status().isShown());
		assertEquals(4, albums().getAdapter().getCount());

		back();
		assertEquals(0, screen());
		// The grant takes effect on the shadow application, and the next press of New Game reads
		// it again, which is why the count moves from 4 to 5.
		grantStorage();
		click(ViewIds.main_newGameBtn);
		assertEquals("https://games.example/m4/albums/hot", shadowOf(web()).getLastLoadedUrl());
		assertEquals(5, albums().getAdapter().getCount());
		assertTrue(view(ViewIds.fourthImageButton).isShown());
		assertWhole(view(ViewIds.firstImageButton), view(ViewIds.thirdImageButton));

		back();
		// Revoking access again shows that the check runs on every visit rather than once per
		// start, so the extra item goes away.
		shadowOf(activity.getApplication()).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		click(ViewIds.main_newGameBtn);
		assertEquals(4, albums().getAdapter().getCount());
	}

	@Test
	public void quickPlayOpensTheZoneOrAsksForStorage() throws Exception {
		start();
		click(ViewIds.main_quickPlayBtn);
		Dialog asked = dialog();
		assertNotNull(asked);
		assertEquals(0, screen());
		// The negative answer dismisses the request and stays on the main screen; the positive
		// answer below opens the app's settings page instead.
		press(asked, 3);
		assertEquals(0, screen());
		assertNull(dialog());

		click(ViewIds.main_quickPlayBtn);
		press(dialog(), 2);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextIntent().getAction());

		grantStorage();
		click(ViewIds.main_quickPlayBtn);
		assertEquals(1, screen());
		assertEquals("https://games.example/m4/zone/home", shadowOf(web()).getLastLoadedUrl());
		// Quick play reuses screen 1 for the zone page with the album grid gone, and stays that
		// way after coming back from an album.
		assertEquals(View.GONE, albums().getVisibility());
		// Back from an album of the zone comes back to the zone.
		((JsBridge) field(activity, "uiMessenger")).selected_album("3", "Album", 3);
		idle();
		assertEquals(2, screen());
		back();
		assertEquals(1, screen());
		assertEquals("https://games.example/m4/zone/home", shadowOf(web()).getLastLoadedUrl());
		assertEquals(View.GONE, albums().getVisibility());
	}

	@Test
	public void browseOpensTheSavedGamesAndTheRateLinkTheStore() throws Exception {
		start();
		click(ViewIds.linkRate);
		assertTrue(nextIntent().getDataString().startsWith("market://details?id="));
		click(ViewIds.main_browseBtn);
		assertEquals(5, screen());
		// No save is stored in this test, so the saved-games grid shows its empty text.
		assertTrue(view(ViewIds.emptyText).isShown());
	}

	@Test
	public void thePageShowsLoadingThenItselfAndIsNotLoadedTwice() throws Exception {
		grantStorage();
		start();
		click(ViewIds.main_newGameBtn);
		assertTrue(status().isShown());
		assertEquals(0, status().getDisplayedChild());
		assertEquals(View.GONE, web().getVisibility());

		// The shadow never finishes a load by itself, so the client's callback is called directly
		// to end loading.
		shadowOf(web()).getWebViewClient().onPageFinished(web(), shadowOf(web()).getLastLoadedUrl());
		assertEquals(View.GONE, status().getVisibility());
		assertEquals(View.VISIBLE, web().getVisibility());

		back();
		click(ViewIds.main_newGameBtn);
		// The page stays visible on the second visit, so it is neither reloaded nor hidden behind
		// the loading state again.
		assertEquals(View.VISIBLE, web().getVisibility());
	}

	@Test
	public void aFailedPageCountsDownItsRetryThenReloads() throws Exception {
		grantStorage();
		start();
		click(ViewIds.main_newGameBtn);
		WebViewClient client = shadowOf(web()).getWebViewClient();
		client.onReceivedError(web(), WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://games.example/m4/albums/hot");
		idle();
		Button retry = view(ViewIds.retryButtonId);
		assertEquals(1, status().getDisplayedChild());
		assertFalse(retry.isEnabled());
		assertEquals("Retry (10)", retry.getText().toString());
		assertWhole(retry, view(ViewIds.closeButtonId));
		// The countdown starts at 10 and drops once a second: after 9000 ms it reads 1, and one
		// more second enables the button.
		idleFor(9000);
		assertEquals("Retry (1)", retry.getText().toString());
		idleFor(1000);
		assertTrue(retry.isEnabled());

		// Loading a blank page first clears the last URL, so the next assertion proves that retry
		// reloads the failed URL.
		web().loadUrl("about:blank");
		click(ViewIds.retryButtonId);
		assertEquals("https://games.example/m4/albums/hot", shadowOf(web()).getLastLoadedUrl());
		assertEquals(0, status().getDisplayedChild());
		web().loadUrl("about:blank");
		// The fourth image button also reloads the current listing URL.
		click(ViewIds.fourthImageButton);
		assertEquals("https://games.example/m4/albums/hot", shadowOf(web()).getLastLoadedUrl());
	}

	@Test
	public void aPageStillLoadingAfterThirtySecondsFails() throws Exception {
		grantStorage();
		start();
		click(ViewIds.main_newGameBtn);
		// At 29 s the loading child is still shown; the failure child appears only once 30 s have
		// passed.
		idleFor(29000);
		assertEquals(0, status().getDisplayedChild());
		idleFor(1000);
		assertEquals(1, status().getDisplayedChild());
	}

	@Test
	public void listedFoldersUnderTheSiteAreServedFromAssets() throws Exception {
		start();
		WebViewClient client = shadowOf(web()).getWebViewClient();
		// Only a file that exists under a listed folder of the site is answered from assets; a
		// null answer leaves the web view to fetch the request as usual.
		WebResourceResponse asset = client.shouldInterceptRequest(web(), "https://games.example/m4/js/app.js");
		assertNotNull(asset);
		assertTrue(asset.getMimeType().contains("javascript"));
		assertNull(client.shouldInterceptRequest(web(), "https://games.example/m4/js/missing.js"));
		assertNull(client.shouldInterceptRequest(web(), "https://games.example/m4/other/app.js"));
		assertNull(client.shouldInterceptRequest(web(), "https://elsewhere.example/js/app.js"));
	}

	@Test
	public void eachAlbumOfTheGridGoesWhereItsTypeSays() throws Exception {
		grantStorage();
		start();
		click(ViewIds.main_newGameBtn);
		// Grid positions map to different targets: 0 goes to screen 2, 1 to screen 6, 2 to a
		// document picker in a chooser, 3 to a prompt that can open the store, and 4 to screen 7.
		tapAlbum(0);
		assertEquals(2, screen());
		back();
		tapAlbum(1);
		assertEquals(6, screen());
		back();
		tapAlbum(2);
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		tapAlbum(3);
		press(dialog(), 3);
		assertTrue(nextIntent().getDataString().startsWith("market://"));
		tapAlbum(4);
		assertEquals(7, screen());
	}

	@Test
	public void anAlbumWithASaveAsksWhetherToContinueIt() throws Exception {
		grantStorage();
		start();
		// A save is written before the grid opens, so the first album finds it and asks before
		// starting anything.
		GameConfig save = new GameConfig(activity);
		save.setup(8, 0, 0, new AlbumInfo("-1", "Built-in", 100, 0, null), null);
		save.storeSnapshot(null);
		click(ViewIds.main_newGameBtn);
		tapAlbum(0);
		// The positive answer goes to the saved games on screen 5, and the negative answer starts
		// afresh on the level screen, screen 2.
		press(dialog(), 2);
		assertEquals(5, screen());
		back();
		tapAlbum(0);
		press(dialog(), 3);
		assertEquals(2, screen());
	}

	@Test
	public void settingsAreStoredAndMusicFollowsOnlyAChangedBox() throws Exception {
		start();
		click(ViewIds.secondImageButton);
		Dialog settings = dialog();
		((CheckBox) settings.findViewById(ViewIds.check_audio_fx)).setChecked(false);
		((CheckBox) settings.findViewById(ViewIds.check_show_camera)).setChecked(false);
		((Spinner) settings.findViewById(ViewIds.spinner_orientation)).setSelection(2);
		// The positive button stores every box and the spinner at once. The changed orientation
		// raises a toast, and the effects switch reaches the sound manager.
		press(settings, 2);
		ConfigStore config = ConfigStore.getInstance();
		assertFalse(config.soundEffects);
		assertFalse(config.getBool("showCamera", true));
		assertEquals(2, config.getInt("orientation", 0));
		assertEquals(activity.getString(StringIds.orientation_changed), ShadowToast.getTextOfLatestToast());
		assertFalse((Boolean) field(activity.soundManager, "soundEnabled"));

		// The toast record is cleared, so the null check below proves that a save with the
		// orientation unchanged shows no toast.
		ShadowToast.reset();
		click(ViewIds.secondImageButton);
		settings = dialog();
		((CheckBox) settings.findViewById(ViewIds.check_bg_music)).setChecked(false);
		press(settings, 2);
		assertFalse(ConfigStore.getInstance().getBool("backgroundMusic", true));
		assertFalse((Boolean) field(activity.soundManager, "musicEnabled"));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	@Config(qualifiers = "land")
	public void inLandscapeTheLevelScreenTheSettingsTheExpertSetupAndTheGameMenuShowEveryButtonWhole() throws Exception {
		openBuiltInAlbum();
		assertWhole(view(ViewIds.startButton));
		click(ViewIds.secondImageButton);
		assertWhole(dialog().findViewById(ViewIds.positiveTextButtonId), dialog().findViewById(ViewIds.negativeTextButtonId));
		// The negative button closes the settings without storing them, before the expert setup is
		// opened.
		press(dialog(), 3);
		click(ViewIds.difficultyExpert);
		click(ViewIds.expertStartButton);
		assertWhole(view(ViewIds.resetButtonId), view(ViewIds.startButtonId));
		click(ViewIds.startButtonId);
		waitForBoard();
		game().pauseGame();
		// pauseGame does not run the looper, so idling lets the posted work show the panel before
		// its buttons are measured.
		idle();
		View menu = (View) field(field(game(), "infoPanel"), "rootView");
		assertWhole(menu.findViewById(ViewIds.backButton), menu.findViewById(ViewIds.seventhButton));
	}

	@Test
	public void aboutShowsTheVersionAndItsButtonsOpenStoreMailAndSite() throws Exception {
		start();
		click(ViewIds.thirdImageButton);
		TextView text = dialog().findViewById(ViewIds.messageTextId);
		assertTrue(text.getText().toString().startsWith(activity.getString(StringIds.about_name) + " 1.0"));
		// The dialog is opened again before each press, and each press starts one activity: 2
		// opens the store page, 3 a chooser, and 4 the site's game list.
		press(dialog(), 2);
		assertEquals("market://details?id=com.melmetro.android.game.yopuzzle", nextIntent().getDataString());
		click(ViewIds.thirdImageButton);
		press(dialog(), 3);
		assertEquals(Intent.ACTION_CHOOSER, nextIntent().getAction());
		click(ViewIds.thirdImageButton);
		press(dialog(), 4);
		assertTrue(nextIntent().getDataString().contains("/m/games/android/list"));
	}

	@Test
	public void backWalksTheScreensAndAtTheRootAsksToExit() throws Exception {
		grantStorage();
		start();
		click(ViewIds.main_newGameBtn);
		tapAlbum(0);
		assertEquals(2, screen());
		click(ViewIds.firstImageButton);
		assertEquals(1, screen());
		back();
		assertEquals(0, screen());
		back();
		Dialog exit = dialog();
		assertNotNull(exit);
		// The shown dialog takes focus, so the back key reaches it.
		assertEquals(0, exit.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		// A second back while the exit prompt is showing creates no new dialog; the same one stays
		// the latest.
		back();
		assertSame(exit, ShadowDialog.getLatestDialog());
		press(exit, 3);
		assertTrue(nextIntent().getDataString().startsWith("market://"));
		back();
		press(dialog(), 4);
		assertTrue(nextIntent().getDataString().contains("/m/games/android/list"));
		back();
		press(dialog(), 2);
		// Only the positive answer of the exit prompt finishes the activity; the other two leave
		// it running to open the store or the site.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aClickPlaysEffectTwoAndMenusPlayTheMenuTune() throws Exception {
		// Gives the shadow media player media info for every source, so the sound manager's tune
		// can be prepared and played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		start();
		assertEquals(1, activity.soundManager.getMusicId());
		Object tune = field(activity.soundManager, "musicPlayer");
		click(ViewIds.main_browseBtn);
		assertTrue(shadowOf((SoundPool) field(activity.soundManager, "soundPool")).wasResourcePlayed(IntegerIds.sound2));
		// Moving between screens keeps the same player, so the menu tune is not restarted.
		assertSame(tune, field(activity.soundManager, "musicPlayer"));

		click(ViewIds.secondImageButton);
		press(dialog(), 2);
		// Saving the settings with the music box unchanged keeps the player too; only unchecking
		// the box sets the music id to 0.
		assertSame(tune, field(activity.soundManager, "musicPlayer"));
		click(ViewIds.secondImageButton);
		((CheckBox) dialog().findViewById(ViewIds.check_bg_music)).setChecked(false);
		press(dialog(), 2);
		assertEquals(0, activity.soundManager.getMusicId());
	}
}

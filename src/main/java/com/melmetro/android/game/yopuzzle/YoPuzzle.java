/*
 * Runs the whole puzzle game as a single activity. A ViewFlipper holds nine screens at fixed child
 * indexes, and most of them are inflated from ViewStubs on their first visit. Navigation goes
 * through switchScreen, which pushes each screen it shows onto screenStack; goBack pops two
 * entries and shows the earlier one again. Panels report back through the WeakHandler, and
 * dispatchMessage routes those messages to screen switches, dialogs, game starts and ad calls. A
 * chosen album waits in pendingRequest until startPendingGame or startGame builds a GameConfig and
 * hands it to GameView. Interstitial, rewarded and banner ads load once the ad SDK has
 * initialized, and maybeShowInterstitial controls how far apart interstitials are shown.
 */
package com.melmetro.android.game.yopuzzle;

import app.album.AlbumSource;
import app.album.PickedSource;
import app.constants.AlbumInfo;
import app.constants.BoolIds;
import app.constants.CacheDirs;
import app.constants.ConfigStore;
import app.constants.Defaults;
import app.constants.GameConfig;
import app.constants.GameMessage;
import app.constants.GameParams;
import app.constants.JsBridge;
import app.constants.LayoutIds;
import app.constants.MiscIds;
import app.constants.PuzzleWebView;
import app.constants.SoundManager;
import app.constants.StringIds;
import app.constants.ViewIds;
import app.ui.FavoritesScreen;
import app.ui.ImageSlideshow;
import app.ui.LevelListPanel;
import app.ui.LevelSelectPanel;
import app.ui.ToolbarPanel;
import app.util.ActionHelper;
import app.util.DisplayUtil;
import app.util.GameListener;
import app.util.StorageUtils;
import app.util.TextUtils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Random;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

/**
 * All UI state lives in this one activity, and every panel talks back to it through the shared
 * handler field.
 */
public class YoPuzzle extends Activity {
	/**
	 * Holds the activity only weakly, so queued panel messages do not keep a destroyed activity
	 * reachable. Once the activity has been collected, any message still in the queue is dropped.
	 */
	private static class WeakHandler extends Handler {
		private final WeakReference<YoPuzzle> activityRef;

		public WeakHandler(YoPuzzle activity) {
			activityRef = new WeakReference<YoPuzzle>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			YoPuzzle activity = activityRef.get();
			// A null reference means the activity is already gone, so the message is ignored.
			if (activity != null) activity.dispatchMessage(msg);
		}
	}

	private static final String TAG = "-[ YoPuzzle2 ]-";

	// Children of the screen flipper
	private static final int SCREEN_MAIN = 0;
	/**
	 * Each value is a child index in screenFlipper. onCreate adds the children in exactly this
	 * order, and switchScreen passes the id straight to setDisplayedChild, so the constants and
	 * the addView order must stay in step.
	 */
	private static final int SCREEN_GALLERY = 1;
	private static final int SCREEN_LEVEL_SELECT = 2;
	private static final int SCREEN_MENU = 3;
	private static final int SCREEN_PLAY = 4;
	private static final int SCREEN_SAVED_GAMES = 5;
	private static final int SCREEN_FAVORITES = 6;
	private static final int SCREEN_SEARCH = 7;
	private static final int SCREEN_SLIDESHOW = 8;

	// Dialog types passed to GameAlertDialog
	private static final int DLG_EXIT_CONFIRM = 0;
	private static final int DLG_REQUIRE_SD = 1;
	private static final int DLG_SHOW_ABOUT = 2;
	private static final int DLG_CONFIRM_START = 3;
	private static final int DLG_LOCKED = 4;
	private static final int DLG_PURE_VERSION = 5;
	/**
	 * GameAlertDialog returns these values through getType, and dialogClickListener switches on
	 * them; the numbers do not have to be contiguous.
	 */
	private static final int DLG_SAVED_GAME = 9;
	private static final int DLG_STORAGE_WARNING = 10;
	private static final int DLG_SETTINGS = 11;

	public ConfigStore settings;
	public SoundManager soundManager;
	private Context appContext;
	private PuzzleWebView galleryView;
	private JsBridge uiMessenger;
	private GameView gameView;
	private ViewFlipper screenFlipper;
	private GameListener resourceLoader;
	private LevelSelectPanel levelSelectView;
	private GameControls menuView;
	private ImageSlideshow slideshowView;
	private LevelListPanel savedGamesView;
	private ImageSearchView searchView;
	private FavoritesScreen favoritesView;
	private ToolbarPanel overlayView;

	private LinearLayout containerLayout;
	private MaxAdView bannerAd;
	private MaxInterstitialAd interstitialAd;
	private MaxRewardedAd rewardedAd;
	/**
	 * Wall-clock seconds from currentTimeSeconds. It stays 0 until onResume sees a new session or
	 * an interstitial is shown; while it is 0, the first spacing check passes at once.
	 */
	private long lastAdTime;
	/**
	 * The game whose storage warning was answered with Continue; it starts without the warning.
	 */
	private GameConfig warnedGame;
	/**
	 * The current required gap between interstitials, in seconds. It moves within
	 * minAdDelay..maxAdDelay in steps of adDelayStep.
	 */
	private int adDelaySeconds;
	final int minAdDelay = 120;
	final int maxAdDelay = 360;
	final int adDelayStep = 60;

	private TextView rateLink;
	private GameAlertDialog currentDialog;
	/**
	 * Starts at -1 so that the first showScreen(SCREEN_MAIN) call is not refused as "already
	 * showed".
	 */
	private int currentScreen = -1;
	/**
	 * switchScreen pushes every screen it actually displays. Switching to SCREEN_MAIN clears the
	 * stack first, so the main screen always sits alone at the bottom and Back from there reaches
	 * the exit dialog.
	 */
	private final Stack<Integer> screenStack = new Stack<Integer>();
	/**
	 * The album request that is waiting to start. handleRequest, handlePendingRequest and message
	 * 9 set it; startPendingGame and message 0 read it.
	 */
	private GameMessage pendingRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = getApplicationContext();

		DisplayUtil.init(this);
		settings = ConfigStore.getInstance(appContext);
		settings.load();
		// Orientation 1 asks for landscape and 2 for portrait. If the display does not match yet,
		// the request is made and the rest of setup is skipped, because the orientation change
		// recreates the activity by default and onCreate runs again.
		if ( settings.orientation == 1 && !DisplayUtil.isLandscape()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			return;
		} else if ( settings.orientation == 2 && !DisplayUtil.isPortrait()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			return;
		} else {
			// Any other value locks the current orientation, so rotating the device does not
			// recreate the activity in the middle of a game.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		}

		CacheDirs.init();

		final CookieManager cookieManager = CookieManager.getInstance();
		// Before Lollipop, cookies need a CookieSyncManager instance; later releases sync cookies
		// without one.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.createInstance(this);
		}
		cookieManager.setAcceptCookie(true);

		Window window = getWindow();
		if (DisplayUtil.supportsImmersive()) {
			applyFullscreen();
			// The system can show the bars again and clear the immersive flags, so they are
			// applied once more on every visibility change.
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					applyFullscreen();
				}
			});
		} else {
			// requestWindowFeature must run before any content view is added, and the
			// addContentView calls come later in this method.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// The volume keys then adjust the music stream, which carries both the music and the sound
		// effects.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		soundManager = SoundManager.getInstance(appContext);
		soundManager.setSoundEnabled(settings.soundEffects);
		soundManager.setMusicEnabled(settings.backgroundMusic);

		resourceLoader = new GameListener(appContext);
		screenFlipper = new ViewFlipper(this);
		// In portrait the flipper sits in a vertical LinearLayout with weight 1, so a banner added
		// later by loadBannerAd takes its fixed height below it. In landscape containerLayout
		// stays null and the banner is laid over the content instead.
		if (DisplayUtil.isPortrait()) {
			containerLayout = new LinearLayout(this);
			containerLayout.setOrientation(LinearLayout.VERTICAL);
			addContentView(containerLayout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
			screenFlipper.setLayoutParams(layoutParams);
			containerLayout.addView(screenFlipper);
		} else {
			addContentView(screenFlipper, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		// Chooses the slide or fade transition once for the life of this activity.
		animateScreenTransition(screenFlipper);

		// The toolbar is added on top of the content frame, pinned to the top edge; switchScreen
		// shows or hides it per screen.
		overlayView = new ToolbarPanel(this, handler);
		FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		addContentView(overlayView.getView(), overlayParams);

		LayoutInflater inflater = LayoutInflater.from(this);
		View root = inflater.inflate(LayoutIds.start_layout, null);
		rateLink = (TextView)root.findViewById(ViewIds.linkRate);
		rateLink.setPaintFlags(rateLink.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
		rateLink.setOnClickListener(view -> {
			onRateClick(view);
		});
		// Only the main, gallery and play screens are built now. The other six are ViewStubs that
		// getScreenView inflates the first time their screen is shown.
		screenFlipper.addView(root, SCREEN_MAIN);

		uiMessenger = new JsBridge(this);
		// The bridge reports to the same handler, so messages from the gallery page also end up in
		// dispatchMessage.
		uiMessenger.setUIHandler(handler);
		galleryView = new PuzzleWebView(this, uiMessenger);
		screenFlipper.addView(galleryView.getView(), SCREEN_GALLERY);

		screenFlipper.addView(new ViewStub(this, LayoutIds.level_layout), SCREEN_LEVEL_SELECT);

		screenFlipper.addView(new ViewStub(this, LayoutIds.menu_layout), SCREEN_MENU);

		gameView = new GameView(this, handler);
		screenFlipper.addView(gameView, SCREEN_PLAY);

		screenFlipper.addView(new ViewStub(this, LayoutIds.info_layout), SCREEN_SAVED_GAMES);

		screenFlipper.addView(new ViewStub(this, LayoutIds.rank_layout), SCREEN_FAVORITES);

		screenFlipper.addView(new ViewStub(this, LayoutIds.about_layout), SCREEN_SEARCH);

		screenFlipper.addView(new ViewStub(this, LayoutIds.stats_layout), SCREEN_SLIDESHOW);

		// Must come after the start layout is in the flipper, because the buttons are found by
		// searching the flipper.
		bindMenuButtons();
		onEnterScreen();
		// With currentScreen at -1 this always goes ahead, and it leaves SCREEN_MAIN as the only
		// stack entry.
		showScreen(SCREEN_MAIN);

		adDelaySeconds = minAdDelay;
		AppLovinSdk.getInstance( this ).setMediationProvider( "max" );
		AppLovinSdk.initializeSdk( this, new AppLovinSdk.SdkInitializationListener() {
			@Override
			public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
			{
				// The init callback can arrive after the activity has been destroyed; without this
				// check, ads would be created against a dead activity.
				if (isDestroyed()) return;
				if (settings.interstitialEnabled)
					loadInterstitialAd();
				if (settings.rewardedEnabled)
					loadRewardedAd();
				if (settings.bannerEnabled)
					loadBannerAd();
			}
		} );
	}

	@Override
	public void onDestroy() {
		// Removes queued messages and posted runnables (the logo start and the ad retries) first,
		// so none of them runs against the views and ads released below.
		handler.removeCallbacksAndMessages(null);
		if (currentDialog != null)
			currentDialog.dismiss();

		// Every field is checked for null because onCreate can return early after an orientation
		// request and leave these fields unset.
		if (containerLayout != null) {
			containerLayout.clearFocus();
			containerLayout.removeAllViews();
			containerLayout = null;
		}
		if (screenFlipper != null) {
			screenFlipper.clearFocus();
			screenFlipper.removeAllViews();
			screenFlipper = null;
		}

		if (galleryView != null) {
			galleryView.recycleAlbums();
			galleryView = null;
		}
		if (savedGamesView != null)
			savedGamesView.clearAdapter();
		if (searchView != null)
			searchView.release();
		if (favoritesView != null)
			favoritesView.release();
		if (gameView != null) {
			gameView.release();
			gameView = null;
		}
		if (soundManager != null) {
			soundManager.releaseMusicPlayer();
			soundManager = null;
		}
		if (uiMessenger != null) {
			uiMessenger.setUIHandler(null);
			uiMessenger = null;
		}

		// Each ad object is destroyed and its field cleared, so nothing in this activity can show
		// or reload it afterwards.
		if (bannerAd != null) {
			bannerAd.destroy();
			bannerAd = null;
		}
		if (rewardedAd != null) {
			rewardedAd.destroy();
			rewardedAd = null;
		}
		if (interstitialAd != null) {
			interstitialAd.destroy();
			interstitialAd = null;
		}

		if (resourceLoader != null)
			resourceLoader.release();
		super.onDestroy();
		// Only a hint to the runtime; whether and when a collection runs is not guaranteed.
		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed here and follows the app's own screen stack. Other keys return
		// false and are not handled by this method.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 comes from pickGalleryImage and code 2 goes to onCameraResult. Cancelled
		// results, missing data and empty URIs are ignored.
		if (resultCode != Activity.RESULT_OK) return;
		if (data == null) return;

		Uri uri = data.getData();
		if (uri == null) return;
		String uriString = uri.toString();
		if (!uriString.isEmpty()) {
			if (requestCode == 1) {
				saveGalleryImage(data);
			} else if (requestCode == 2) {
				onCameraResult();
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		applyFullscreen();
	}

	@Override
	public void onPause() {
		// Stops the logo's endless rotation; onResume starts it again only when the logo has no
		// animation.
		if (screenFlipper != null) {
			ImageView logoView = (ImageView)screenFlipper.findViewById(ViewIds.icon);
			logoView.clearAnimation();
		}

		// Only a game that is on screen is paused and saved; other screens have no game state to
		// keep.
		if (currentScreen == SCREEN_PLAY) {
			if (gameView != null) {
				gameView.pauseGame();
				// The activity may not come back: the game is kept as it stands.
				gameView.autoSave();
			}
		}
		if (soundManager != null) {
			soundManager.pauseMusic();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		applyFullscreen();

		if (screenFlipper != null) {
			ImageView logoView = (ImageView)screenFlipper.findViewById(ViewIds.icon);
			// Posted with a 1000 ms delay so the logo has been laid out and has a real size for
			// the pivot. For a 200×100 logo, the pivot is (100, 50), and the logo swings between
			// -5 and +5 degrees, reversing every 1200 ms without end.
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					float pivotX = logoView.getWidth() * 0.5f;
					float pivotY = logoView.getHeight() * 0.5f;
					Animation logoAnim = new RotateAnimation(-5.0f, 5.0f, pivotX, pivotY);
					logoAnim.setRepeatCount(Animation.INFINITE);
					logoAnim.setRepeatMode(Animation.REVERSE);
					logoAnim.setDuration(1200);
					logoAnim.setFillAfter(true);
					logoAnim.setInterpolator(new OvershootInterpolator());
					logoView.startAnimation(logoAnim);
				}
			};
			if (logoView.getAnimation() == null) {
				handler.postDelayed(runnable, 1000);
			}
		}

		if (currentScreen == SCREEN_PLAY) {
			if (gameView != null) {
				gameView.onResume();
			}
		}
		if (soundManager != null) {
			soundManager.resumeMusic();
		}

		// A new session restarts the ad timer, so its first interstitial waits the full 120
		// seconds.
		if (Defaults.isNewSession()) {
			lastAdTime = currentTimeSeconds();
			adDelaySeconds = minAdDelay;
		}
	}

	/**
	 * Lets panels post a two-argument message to this activity's handler in one call.
	 */
	public static void sendMessage(Handler handler, int what, int arg1, int arg2) {
		handler.sendMessage(handler.obtainMessage(what, arg1, arg2));
	}

	private void onRateClick(View view) {
		SoundManager.playSoundEffect(2);
		openPureVersionPage();
	}

	private void onNewGameClick(View view) {
		SoundManager.playSoundEffect(2);
		switchScreen(SCREEN_GALLERY, 0);
	}

	private void onBrowseClick(View view) {
		SoundManager.playSoundEffect(2);
		showScreen(SCREEN_SAVED_GAMES);
		maybeShowInterstitial();
	}

	private void onQuickPlayClick(View view) {
		SoundManager.playSoundEffect(2);
		switchScreen(SCREEN_GALLERY, 4);
		maybeShowInterstitial();
	}

	private void showScreen(int screenId) {
		switchScreen(screenId, 0);
	}

	/**
	 * Runs per-screen setup, sets the toolbar and banner, pauses or resets the screen being left,
	 * then displays, records and focuses the new screen and picks the music. The request is
	 * refused while the flipper is auto-flipping or when the target is already showing.
	 */
	private void switchScreen(int screenId, int screenArg) {
		if (screenFlipper.isFlipping()) {
			return;
		}
		int oldScreen = currentScreen;
		if (oldScreen == screenId) {
			Log.d(TAG, "View already showed!");
			return;
		}

		boolean showToolbar = true;
		boolean showBannerAd = true;
		boolean showReloadButton = false;
		boolean abortSwitch = false;
		switch (screenId) {
			case SCREEN_PLAY:
				// Only the game screen hides the toolbar and the banner; every other screen keeps
				// both.
				showToolbar = showBannerAd = false;
				break;
			case SCREEN_MAIN:
				screenStack.clear();
				break;
			case SCREEN_GALLERY:
				// Without storage access, source 0 falls back to category 21, while any other
				// source needs storage: the storage dialog opens and the switch is abandoned. With
				// access, the requested category loads and the reload button is shown.
				if (!ActionHelper.hasStorageAccess(appContext)) {
					int source = screenArg;
					if (source == 0) {
						galleryView.loadCategory(21);
					} else {
						showChoiceDialog(DLG_REQUIRE_SD);
						abortSwitch = true;
					}
				} else {
					galleryView.loadCategory(screenArg);
					showReloadButton = true;
				}
				break;
			case SCREEN_LEVEL_SELECT:
				if (levelSelectView == null) {
					View levelSelectRoot = getScreenView(SCREEN_LEVEL_SELECT);
					levelSelectView = new LevelSelectPanel(this, levelSelectRoot, handler);
				}
				break;
			case SCREEN_MENU:
				if (menuView == null) {
					View menuRoot = getScreenView(SCREEN_MENU);
					menuView = new GameControls(this, menuRoot, handler, screenArg);
				} else if (screenArg > 0) {
					// Levels start at 1; Back passes 0 and the menu keeps its level.
					menuView.setMode(screenArg);
				}
				break;
			case SCREEN_SLIDESHOW:
				if (slideshowView == null) {
					View slideshowRoot = getScreenView(SCREEN_SLIDESHOW);
					slideshowView = new ImageSlideshow(this, slideshowRoot, handler);
				}
				// Runs on every visit, so the slideshow always shows the image set given by
				// screenArg.
				slideshowView.setImageSet(screenArg);
				break;
			case SCREEN_SAVED_GAMES:
				if (savedGamesView == null) {
					View savedGamesRoot = getScreenView(SCREEN_SAVED_GAMES);
					savedGamesView = new LevelListPanel(this, resourceLoader, savedGamesRoot,
							handler);
				}
				savedGamesView.refresh();
				break;
			case SCREEN_FAVORITES:
				if (favoritesView == null) {
					View favoritesRoot = getScreenView(SCREEN_FAVORITES);
					favoritesView = new FavoritesScreen(this, favoritesRoot, handler, uiMessenger);
				} else {
					favoritesView.refresh();
				}
				break;
			case SCREEN_SEARCH:
				if (searchView == null) {
					View searchRoot = getScreenView(SCREEN_SEARCH);
					searchView = new ImageSearchView(this, searchRoot, handler);
				}
				break;
			default:
				break;
		}

		// These visibility changes run before the abort check, so an abandoned gallery switch
		// still applies them.
		if (showToolbar)
			overlayView.show();
		else
			overlayView.hide();
		if (showBannerAd)
			showBanner();
		else
			hideBannerAd();
		overlayView.setFourthButtonVisible(showReloadButton);

		// When abandoned, the displayed child, currentScreen and the stack are all left as they
		// were.
		if (abortSwitch) {
			currentScreen = oldScreen;
			return;
		}

		// The screen being left gets its hook: search is paused and the saved-games list is reset.
		switch (oldScreen) {
			case SCREEN_SEARCH:
				if (searchView != null) {
					searchView.onPause();
				}
				break;
			case SCREEN_SAVED_GAMES:
				if (savedGamesView != null) {
					savedGamesView.reset();
				}
				break;
			default:
				break;
		}

		screenFlipper.setDisplayedChild(screenId);
		currentScreen = screenId;
		screenStack.push(screenId);
		// Gives focus to the new screen so that key input goes to it.
		screenFlipper.getChildAt(screenId).requestFocus();

		// The game screen plays track 2. Every other screen plays track 1, which is restarted only
		// when it is not already the current track, so moving between menus does not restart the
		// music.
		if (oldScreen != screenId) {
			switch (screenId) {
				case SCREEN_PLAY:
					soundManager.playMusic(2);
					break;
				default:
					if (soundManager.getMusicId() != 1)
						soundManager.playMusic(1);
					break;
			}
		}
	}

	/**
	 * Routes an album tap by the item's type. Types 0 and 2, a favorites tap and a tapped search
	 * result go through the saved-game check; type 3 opens the image picker; type 5 starts at once
	 * unless its level is locked; type 6 asks about the pure version. The reload button is hidden
	 * first in every case.
	 */
	private void handleRequest(GameMessage req) {
		AlbumInfo item = req.item;
		overlayView.setFourthButtonVisible(false);
		switch (item.type) {
			case 0:
			case 2:
				handlePendingRequest(req);
				break;
			case 1:
				// A tap on the favorites screen plays that picture; the album grid opens the screen.
				if (currentScreen == SCREEN_FAVORITES)
					handlePendingRequest(req);
				else
					showScreen(SCREEN_FAVORITES);
				break;
			case 3:
				pickGalleryImage();
				break;
			case 4:
				// A tapped search result comes with its searcher; the album grid opens the screen.
				if (item.searcher != null)
					handlePendingRequest(req);
				else
					showScreen(SCREEN_SEARCH);
				break;
			case 5:
				// Kept first, so that startPendingGame starts this request.
				pendingRequest = req;
				if (!ConfigStore.isUnlocked(pendingRequest.params.levelId)) {
					showRateDialog();
				} else {
					startPendingGame();
				}
				break;
			case 6:
				showChoiceDialog(DLG_PURE_VERSION);
				break;
			default:
				break;
		}
	}

	/**
	 * The delay only moves when an ad is actually shown, climbing 60 seconds each time and
	 * wrapping back to the minimum once it reaches the cap: 120, 180, 240, 300, 360, then 120
	 * again. The wait is measured from lastAdTime, the time of the last ad shown or of a new
	 * session in onResume.
	 */
	private void maybeShowInterstitial() {
		if (Defaults.isAdFree()) return;

		// Wait until the current delay has passed
		long timeNow = currentTimeSeconds();
		// Example: adDelaySeconds is 180 and lastAdTime is 1000. A call at 1150 returns (150 <
		// 180). A call at 1200 shows an ad if one is ready, sets lastAdTime to 1200 and raises the
		// delay to 240.
		if (timeNow - lastAdTime < adDelaySeconds)
			return;

		// Check if ad available
		if (!showInterstitialIfReady()) return;
		lastAdTime = timeNow;

		if (adDelaySeconds < maxAdDelay)
			adDelaySeconds += adDelayStep;
		else
			adDelaySeconds = minAdDelay;
	}

	/**
	 * Prefers a ready rewarded ad and falls back to an interstitial. Neither path updates
	 * lastAdTime or the delay, so ads shown this way do not affect the spacing that
	 * maybeShowInterstitial keeps.
	 */
	private void showRewardedOrInterstitial() {
		// Check if ad available
		if (rewardedAd != null && rewardedAd.isReady()) {
			rewardedAd.showAd();
			return;
		}

		showInterstitialIfReady();
	}

	private void onCameraResult() {}

	/**
	 * Copies the picked image into the picked-images location under a name hashed from the current
	 * time, then treats it as a kind-0 request through handlePendingRequest. Any failure is only
	 * logged, and the user stays on the current screen.
	 */
	private void saveGalleryImage(Intent data) {
		try {
			final String imageName = TextUtils.hash(Calendar.getInstance().getTime().toString());
			AlbumInfo item = new AlbumInfo(imageName, "Gallery", 1, 3, null);
			File destFile = PickedSource.getPickedFile(this, item);
			InputStream input = getContentResolver().openInputStream(data.getData());
			OutputStream output = new FileOutputStream(destFile);
			StorageUtils.copy(input, output);
			Log.d(TAG, "Save picked image to: " + destFile.getAbsolutePath());

			GameMessage next = new GameMessage();
			next.item = item;
			next.kind = 0;
			handlePendingRequest(next);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks for any openable image through the system document picker. Request code 1 routes the
	 * result to saveGalleryImage.
	 */
	private void pickGalleryImage() {
		Intent intent = new Intent();
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
		safeStartActivityForResult(this, Intent.createChooser(intent, "Select Picture"), 1);
	}

	/**
	 * The launch flag is passed to setRated: the toolbar's message 7 passes true, and the dialogs
	 * pass false. If no app can open the store link, the exception is swallowed and setRated is
	 * never reached.
	 */
	private void openStorePage(boolean launch) {
		String link = "market://details?id=" + DisplayUtil.packageName;
		Uri uri = Uri.parse(link);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			safeStartActivity(this, intent);
			settings.setRated(launch);
		} catch (Exception e) {
		}
	}

	public void openPureVersionPage() {
		Uri uri = Uri.parse("market://details?id=com.melmetro.yopuzzle_pure");
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		try {
			safeStartActivity(this, it);
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
		}
	}

	public void openWebsite() {
		// The link goes through CacheDirs.resolveUrl before it is opened, and a failure to open it
		// is ignored.
		String link = CacheDirs.resolveUrl("http://www.studio.example/m/games/android/list");
		Uri uri = Uri.parse(link);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		try {
			safeStartActivity(this, it);
		} catch (Exception e) {
		}
	}

	/**
	 * A chooser lets the user pick a mail app; the recipient is fixed in the mailto URI.
	 */
	private void sendFeedbackEmail() {
		Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
				"mailto", "support@studio.example", null));
		safeStartActivity(this, Intent.createChooser(mailIntent, getString(StringIds.btn_email)));
	}

	private void startGame(GameConfig config) {
		// Album type 2 needs either storage access or fully loaded resources; with neither, the
		// user is warned and the game starts only once the warning is answered with Continue.
		if (config.album.type == 2) {
			boolean hasSD = ActionHelper.hasStorageAccess(this);
			boolean hasResources = AlbumSource.create(this, config.album).isFullyLoaded();
			// warnedGame is compared by reference, so only the very GameConfig object confirmed in
			// the warning dialog skips the warning.
			if (!hasSD && !hasResources && config != warnedGame) {
				showWarningDialog(config);
				return;
			}
		}
		String playFile = config.saveName;
		// When the game view already holds this save, it is resumed rather than loaded again.
		if (gameView.isSavedAs(playFile)) {
			gameView.onResume();
			showScreen(SCREEN_PLAY);
			return;
		}
		AlbumSource source = AlbumSource.create(this, config.album);
		int count = source.getLevelCount();
		// An album with no levels shows a toast and the screen does not change.
		if (count < 1) {
			Toast.makeText(this, StringIds.no_levels, Toast.LENGTH_SHORT).show();
			return;
		}
		config.progress.levelCount = count;
		config.prepare();
		gameView.startGame(new GameLaunchInfo(this, config, source));
		showScreen(SCREEN_PLAY);
	}

	/**
	 * Creates the rewarded ad and loads it, unless the app is ad-free. Failed loads retry after
	 * 2^min(6, n) seconds for the nth failure in a row: 2, 4, 8, 16, 32, 64, and then 64 each
	 * time. A successful load sets n back to 0.
	 */
	private void loadRewardedAd() {
		if ( Defaults.isAdFree() ) {
			return;
		}

		rewardedAd = MaxRewardedAd.getInstance( "YOUR_REWARDED_AD_UNIT_ID", this );

		final MaxRewardedAdListener listener = new MaxRewardedAdListener() {
			int retryCount = 0;

			@Override
			public void onAdLoaded(final MaxAd ad) {
				retryCount = 0;
			}

			@Override
			public void onAdLoadFailed(final String adUnitId, final MaxError error) {
				retryCount++;
				int delaySec = Math.min(6, retryCount);
				// Example: after the third failure in a row, min(6, 3) = 3, so the retry waits 2^3
				// = 8 seconds (8000 ms).
				delaySec = (int)Math.pow(2, delaySec);
				long delayMs = TimeUnit.SECONDS.toMillis(delaySec);

				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						rewardedAd.loadAd();
					}
				}, delayMs);
			}

			@Override
			public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
				rewardedAd.loadAd();
			}

			@Override
			public void onAdDisplayed(final MaxAd ad) { }

			@Override
			public void onAdHidden(final MaxAd ad) {
				// A new ad is loaded after each one is closed or fails to show, so the next one
				// can be ready in time.
				rewardedAd.loadAd();
			}

			@Override
			public void onAdClicked(final MaxAd ad) { }

			@Override
			public void onUserRewarded(final MaxAd ad, final MaxReward reward) { }

			@Override
			public void onRewardedVideoStarted(final MaxAd ad) { }

			@Override
			public void onRewardedVideoCompleted(final MaxAd ad) { }
		};
		rewardedAd.setListener( listener );
		rewardedAd.loadAd();
	}

	/**
	 * The result tells maybeShowInterstitial whether to restart its timer and step the delay.
	 */
	private boolean showInterstitialIfReady() {
		if ( interstitialAd != null && interstitialAd.isReady() ) {
			interstitialAd.showAd();
			return true;
		}
		return false;
	}

	/**
	 * Same load and retry scheme as loadRewardedAd: 2, 4, 8, 16, 32, then 64 seconds between
	 * retries, and a fresh load after each ad is closed or fails to show.
	 */
	private void loadInterstitialAd() {
		if ( Defaults.isAdFree() ) {
			return;
		}
		interstitialAd = new MaxInterstitialAd("YOUR_INTERSTITIAL_AD_UNIT_ID", this);

		final MaxAdListener listener = new MaxAdListener() {
			int retryCount = 0;

			@Override
			public void onAdLoaded(final MaxAd ad) {
				retryCount = 0;
			}

			@Override
			public void onAdLoadFailed(final String adUnitId, final MaxError error) {
				retryCount++;
				int delaySec = Math.min(6, retryCount);
				delaySec = (int)Math.pow(2, delaySec);
				long delayMs = TimeUnit.SECONDS.toMillis(delaySec);

				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						interstitialAd.loadAd();
					}
				}, delayMs);
			}

			@Override
			public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
				interstitialAd.loadAd();
			}

			@Override
			public void onAdDisplayed(final MaxAd ad) { }

			@Override
			public void onAdHidden(final MaxAd ad) {
				interstitialAd.loadAd();
			}

			@Override
			public void onAdClicked(final MaxAd ad) { }
		};
		interstitialAd.setListener( listener );
		interstitialAd.loadAd();
	}

	/**
	 * Both banner helpers do nothing until loadBannerAd has created the banner.
	 */
	private void showBanner() {
		if (bannerAd == null) {
			return;
		}
		bannerAd.setVisibility(View.VISIBLE);
	}

	private void hideBannerAd() {
		if (bannerAd == null) {
			return;
		}

		bannerAd.setVisibility(View.GONE);
	}

	/**
	 * In portrait the banner goes into containerLayout below the weighted flipper, at the fixed
	 * banner height. In landscape it is laid over the content, centred at the top. It keeps its
	 * default visibility until the next switchScreen call sets it.
	 */
	private void loadBannerAd() {
		bannerAd = new MaxAdView( "YOUR_BANNER_AD_UNIT_ID", this );
		bannerAd.setListener(new MaxAdViewAdListener() {
			@Override
			public void onAdLoaded(MaxAd maxAd) {
				Log.d(TAG, "Banner Ad Loaded.");
			}

			@Override
			public void onAdDisplayed(MaxAd maxAd) {

			}

			@Override
			public void onAdHidden(MaxAd maxAd) {

			}

			@Override
			public void onAdClicked(MaxAd maxAd) {

			}

			@Override
			public void onAdLoadFailed(String adUnitId, MaxError error) {

			}

			@Override
			public void onAdDisplayFailed(MaxAd maxAd, MaxError error) {

			}

			@Override
			public void onAdExpanded(MaxAd maxAd) {

			}

			@Override
			public void onAdCollapsed(MaxAd maxAd) {

			}
		});

		int bannerHeight = getResources().getDimensionPixelSize(BoolIds.banner_height);
		bannerAd.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, bannerHeight));
		if (DisplayUtil.isPortrait()) {
			containerLayout.addView(bannerAd);
		} else {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.CENTER_HORIZONTAL | Gravity.TOP);
			addContentView(bannerAd, params);
		}
		bannerAd.loadAd();
	}

	private void startPendingGame() {
		// Reached from the confirm dialog, from the level-select message 0 and from a type-5
		// request; it returns quietly when nothing is pending.
		if (pendingRequest == null) return;
		int gameType, difficulty;
		// Kinds 0 and 1 take the game type and difficulty from the level params. Kind 2 keeps the
		// game type but forces difficulty 2. Any other kind uses game type 6 with difficulty 0.
		switch (pendingRequest.kind) {
			case 0:
				gameType = pendingRequest.params.levelId;
				difficulty = pendingRequest.params.difficulty;
				break;
			case 1:
				gameType = pendingRequest.params.levelId;
				difficulty = pendingRequest.params.difficulty;
				break;
			case 2:
				gameType = pendingRequest.params.levelId;
				difficulty = 2;
				break;
			default:
				gameType = 6;
				difficulty = 0;
				break;
		}
		GameConfig config = new GameConfig(this);
		config.setup(gameType, difficulty, pendingRequest.kind, pendingRequest.item,
				pendingRequest.params);
		// The level to play: the request's value, or the search result that was tapped.
		config.requestedLevel = pendingRequest.value;
		if (pendingRequest.item.searcher != null) {
			config.requestedLevel = pendingRequest.item.searcher.selectedId;
		}
		// Like startGame, an album with no levels only shows a toast and stays on the current
		// screen.
		AlbumSource source = AlbumSource.create(this, config.album);
		int count = source.getLevelCount();
		if (count < 1) {
			Toast.makeText(this, StringIds.no_levels, Toast.LENGTH_SHORT).show();
			return;
		}
		config.progress.levelCount = count;
		config.prepare();
		gameView.startGame(new GameLaunchInfo(this, config, source));
		showScreen(SCREEN_PLAY);
	}

	/**
	 * Loads every ".yo" file in internal storage into a GameConfig and returns true at the first
	 * one whose album name matches. Files that fail to load are skipped, and a missing or
	 * unlistable directory counts as no save.
	 */
	private boolean hasSavedGameNamed(final String albumName) {
		File internalDir = appContext.getFilesDir();
		if (internalDir == null) return false;

		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name)
			{
				return name.endsWith(".yo");
			}
		};
		String[] filenames = internalDir.list(filter);
		if (filenames == null) return false;

		String savedDirPath = internalDir.getAbsolutePath();
		for (String name : filenames) {
			String filePath = savedDirPath + File.separator + name;
			GameConfig saveConfig = new GameConfig(appContext);
			if (saveConfig.load(filePath)) {
				if (saveConfig.album.name.equals(albumName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Deletes only the first save whose album name matches. It returns true when the directory
	 * cannot be listed and false when no save matches.
	 */
	private boolean deleteSavedGame(String albumName) {
		File internalDir = getFilesDir();
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name)
			{
				return name.endsWith(".yo");
			}
		};
		String[] filenames = internalDir.list(filter);
		if (filenames == null) {
			return true;
		}

		String filePath;
		String savedDirPath = internalDir.getAbsolutePath();
		for (String name : filenames) {
			filePath = savedDirPath + File.separator + name;
			GameConfig saveConfig = new GameConfig(appContext);
			if (saveConfig.load(filePath) && saveConfig.album.name.contentEquals(albumName)) {
				saveConfig.delete();
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows at most one dialog at a time: an open dialog blocks a new one until a click listener
	 * clears currentDialog. The dialog cannot be cancelled, so only its buttons close it.
	 */
	private void showChoiceDialog(int type) {
		if (isFinishing()) return;
		if (currentDialog != null) return;

		int positiveTextId, negativeTextId;
		int titleId;
		int messageId;
		String messageContent = null;
		boolean showClose = true;
		boolean showWebsiteButton;
		switch (type) {
			case DLG_EXIT_CONFIRM:
				titleId = StringIds.alert_title;
				messageId = StringIds.exit_message;
				positiveTextId = StringIds.btn_exit;
				negativeTextId = StringIds.btn_rate;
				// The website button is shown only for the exit and about dialogs, which are also
				// the only ones dialogClickListener handles for button 4.
				showWebsiteButton = true;
				break;
			case DLG_REQUIRE_SD:
				titleId = StringIds.storage_title;
				messageId = StringIds.storage_message;
				positiveTextId = StringIds.btn_storage;
				negativeTextId = android.R.string.no;
				showClose = false;
				showWebsiteButton = false;
				break;
			case DLG_SHOW_ABOUT:
				titleId = StringIds.about_title;
				messageId = 0;
				messageContent = getAboutText();
				positiveTextId = StringIds.btn_rate;
				negativeTextId = StringIds.btn_email;
				showWebsiteButton = true;
				break;
			case DLG_CONFIRM_START:
				titleId = StringIds.confirm_title;
				messageId = StringIds.confirm_message;
				positiveTextId = android.R.string.yes;
				negativeTextId = android.R.string.no;
				showClose = false;
				showWebsiteButton = false;
				break;
			case DLG_LOCKED:
				titleId = StringIds.alert_title;
				messageId = StringIds.locked_message;
				positiveTextId = android.R.string.yes;
				// A button text id of 0 leaves that button out, so the locked dialog has only its
				// positive button.
				negativeTextId = 0;
				showClose = false;
				showWebsiteButton = false;
				break;
			case DLG_PURE_VERSION:
				titleId = StringIds.alert_title;
				messageId = StringIds.pure_message;
				positiveTextId = android.R.string.no;
				negativeTextId = StringIds.btn_pure_version;
				showWebsiteButton = false;
				break;
			case DLG_SAVED_GAME:
				titleId = StringIds.alert_title;
				messageId = StringIds.saved_game_message;
				positiveTextId = StringIds.btn_continue;
				negativeTextId = StringIds.btn_new_game;
				showWebsiteButton = false;
				break;
			default:
				titleId = 0;
				messageId = 0;
				positiveTextId = android.R.string.yes;
				negativeTextId = android.R.string.no;
				showClose = false;
				showWebsiteButton = false;
				break;
		}

		String title = getString(titleId);
		String message = messageContent;
		// messageId 0 means the message comes from messageContent instead, as for the about
		// text.
		if (messageId != 0)
			message = getString(messageId);

		GameAlertDialog.DialogBuilder dialogBuilder = new GameAlertDialog.DialogBuilder(this);
		dialogBuilder.setTitle(title).setMessage(message).setCancelable(false);
		dialogBuilder.setListener(dialogClickListener);
		dialogBuilder.setCloseVisible(showClose);
		if (positiveTextId != 0)
			dialogBuilder.setPositiveButtonText(getString(positiveTextId));
		if (negativeTextId != 0)
			dialogBuilder.setNegativeButtonText(getString(negativeTextId));
		currentDialog = dialogBuilder.buildDialog(type, showWebsiteButton);
		currentDialog.show();
	}

	/**
	 * The storage-warning dialog has a listener of its own instead of dialogClickListener, because
	 * it has to capture the config to start.
	 */
	private void showWarningDialog(final GameConfig config) {
		if (currentDialog != null) return;

		final String title = getString(StringIds.alert_title);
		final String message = getString(StringIds.storage_warning);
		GameAlertDialog.DialogBuilder dialogBuilder = new GameAlertDialog.DialogBuilder(this);

		dialogBuilder.setTitle(title).setMessage(message).setCancelable(false);
		dialogBuilder.setPositiveButton(StringIds.btn_continue);
		dialogBuilder.setNegativeButton(StringIds.btn_storage);

		dialogBuilder.setCloseVisible(true);
		dialogBuilder.setListener(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				currentDialog = null;
				// Continue (2) starts the game with the same config, without the warning. The
				// storage button (3) requests access instead.
				if (which == 2) {
					warnedGame = config;
					startGame(config);
				} else if (which == 3) {
					ActionHelper.requestStorageAccess(YoPuzzle.this);
				}
			}
		});
		currentDialog = dialogBuilder.buildDialog(DLG_STORAGE_WARNING, false);
		currentDialog.show();
	}

	/**
	 * Fills the settings form from the current settings; only the positive button (2) saves
	 * anything.
	 */
	private void showSettingsDialog() {
		if (currentDialog != null) return;

		final LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(LayoutIds.settings_layout, null);
		CheckBox checkBox;

		checkBox = (CheckBox)view.findViewById(ViewIds.check_audio_fx);
		checkBox.setChecked(settings.soundEffects);
		checkBox = (CheckBox)view.findViewById(ViewIds.check_bg_music);
		checkBox.setChecked(settings.backgroundMusic);
		checkBox = (CheckBox)view.findViewById(ViewIds.check_show_camera);
		checkBox.setChecked(settings.showCamera);
		checkBox = (CheckBox)view.findViewById(ViewIds.check_scale_thumbs);
		checkBox.setChecked(settings.scaleThumbs);
		checkBox = (CheckBox)view.findViewById(ViewIds.check_auto_solution);
		checkBox.setChecked(settings.autoSolution);
		final Spinner spinner = (Spinner)view.findViewById(ViewIds.spinner_orientation);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				MiscIds.orientation_options, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		int orientation = settings.orientation;
		// The spinner has three positions, so a stored orientation outside 0..2 is shown as 0 and
		// written back into the field, without a setter.
		if (orientation < 0 || orientation > 2) {
			orientation = 0;
			settings.orientation = orientation;
		}
		spinner.setSelection(orientation);
		spinner.setVisibility(View.VISIBLE);

		GameAlertDialog.DialogBuilder dialogBuilder = new GameAlertDialog.DialogBuilder(this);
		String title = getString(StringIds.settings_title);
		dialogBuilder.setTitle(title);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				currentDialog = null;
				if (which == 2) {
					CheckBox cb = (CheckBox)view.findViewById(ViewIds.check_audio_fx);
					soundManager.setSoundEnabled(cb.isChecked());
					settings.setSoundEffects(cb.isChecked());
					cb = (CheckBox)view.findViewById(ViewIds.check_bg_music);
					// Music changes only when the box changed: checking it starts track 1, and
					// unchecking it stops playback.
					if (settings.backgroundMusic != cb.isChecked()) {
						soundManager.setMusicEnabled(cb.isChecked());
						settings.setBackgroundMusic(cb.isChecked());
						if (cb.isChecked())
							soundManager.playMusic(1);
						else
							soundManager.stopMusic();
					}
					cb = (CheckBox)view.findViewById(ViewIds.check_scale_thumbs);
					settings.setScaleThumbs(cb.isChecked());
					cb = (CheckBox)view.findViewById(ViewIds.check_show_camera);
					settings.setShowCamera(cb.isChecked());
					cb = (CheckBox)view.findViewById(ViewIds.check_auto_solution);
					settings.setAutoSolution(cb.isChecked());
					int selectedOrient = spinner.getSelectedItemPosition();
					// The new orientation is only saved here; onCreate applies it the next time
					// the activity is created, hence the toast.
					if (settings.orientation != selectedOrient) {
						settings.setOrientation(selectedOrient);
						Toast.makeText(appContext, StringIds.orientation_changed, Toast.LENGTH_LONG).show();
					}
				}
				// Runs after the new sound setting is applied, so a changed effects setting
				// already governs this click.
				SoundManager.playSoundEffect(2);
			}
		};
		dialogBuilder.setPositiveButton(android.R.string.yes);
		dialogBuilder.setNegativeButton(android.R.string.cancel);
		dialogBuilder.setListener(listener);
		dialogBuilder.setContentView(view);
		currentDialog = dialogBuilder.create(DLG_SETTINGS);
		currentDialog.show();
	}

	// Button ids as reported by GameAlertDialog: 2, 3 and 4 for the dialog buttons, 1 for the extra action
	private final DialogInterface.OnClickListener dialogClickListener =
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cleared first, so an action below such as startPendingGame or showScreen can
				// open another dialog.
				currentDialog = null;
				GameAlertDialog activeDialog = (GameAlertDialog)dialog;
				int dialogType = activeDialog.getType();
				SoundManager.playSoundEffect(2);
				if (which == 2) {
					switch (dialogType) {
						case DLG_EXIT_CONFIRM:
							finish();
							break;
						case DLG_REQUIRE_SD:
							ActionHelper.requestStorageAccess(appContext);
							break;
						case DLG_SHOW_ABOUT:
							openStorePage(false);
							break;
						case DLG_CONFIRM_START:
							startPendingGame();
							break;
						case DLG_SAVED_GAME:
							showScreen(SCREEN_SAVED_GAMES);
							break;
						default:
							break;
					}
				} else if (which == 3) {
					switch (dialogType) {
						case DLG_EXIT_CONFIRM:
							openStorePage(false);
							break;
						case DLG_REQUIRE_SD:
							showScreen(SCREEN_MAIN);
							break;
						case DLG_SHOW_ABOUT:
							sendFeedbackEmail();
							break;
						case DLG_PURE_VERSION:
							openPureVersionPage();
							break;
						case DLG_SAVED_GAME:
							showScreen(SCREEN_LEVEL_SELECT);
							break;
						default:
							break;
					}
				} else if (which == 4) {
					if (dialogType == DLG_EXIT_CONFIRM || dialogType == DLG_SHOW_ABOUT) {
						openWebsite();
					}
				} else if (which == 1 && dialogType == DLG_SAVED_GAME) {
					overlayView.setFourthButtonVisible(true);
				}
			}
		};

	private void onEnterScreen() {
	}

	/**
	 * Hides the status and navigation bars in sticky immersive mode and lays the content out
	 * behind them; devices without immersive support are left unchanged.
	 */
	private void applyFullscreen() {
		if (DisplayUtil.supportsImmersive()) {
			int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			getWindow().getDecorView().setSystemUiVisibility(flag);
		}
	}

	/**
	 * Builds the about text: name and version on one line, the edition on the next, then the body
	 * and the footer as separate paragraphs.
	 */
	private String getAboutText() {
		return getString(StringIds.about_name) + " " + DisplayUtil.versionName + "\n" +
				"Android Free" + "\n\n" +
				getString(StringIds.about_text) + "\n\n" +
				getString(StringIds.about_footer);
	}

	/**
	 * Shares the store link as plain text, appended directly after the share text, with a subject,
	 * through a chooser.
	 */
	private void shareApp() {
		final String shareText = getString(StringIds.share_text);
		final String applink = "https://market.android.com/details?id=" + DisplayUtil.packageName;
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT,
				getString(StringIds.share_subject));
		String content = shareText + applink;
		shareIntent.putExtra(Intent.EXTRA_TEXT, content);
		safeStartActivity(this, Intent.createChooser(shareIntent, getString(StringIds.share_title)));
	}

	private void showConfirmDialog() {
		showChoiceDialog(DLG_CONFIRM_START);
	}

	private void showRateDialog() {
		showChoiceDialog(DLG_LOCKED);
	}

	/**
	 * Remembers the request, then asks about an existing save for this album (Continue opens the
	 * saved games, New Game opens level select) or goes straight to level select.
	 */
	private void handlePendingRequest(GameMessage req) {
		pendingRequest = req;
		if (hasSavedGameNamed(req.item.name)) {
			showChoiceDialog(DLG_SAVED_GAME);
		} else {
			showScreen(SCREEN_LEVEL_SELECT);
		}
	}

	/**
	 * With fewer than two entries this is the main screen: an interstitial may show and the exit
	 * dialog opens. Otherwise two entries are popped and switchScreen pushes the earlier one
	 * again. Example: [MAIN, GALLERY, LEVEL_SELECT] becomes [MAIN], and then [MAIN, GALLERY] after
	 * the switch.
	 */
	private void goBack() {
		if (screenStack.size() < 2) {
			maybeShowInterstitial();
			showChoiceDialog(DLG_EXIT_CONFIRM);
			return;
		}
		int currentScreen = screenStack.pop();
		int previousScreen = screenStack.pop();
		switch (currentScreen) {
			case SCREEN_PLAY:
				gameView.pauseGame();
				break;
			case SCREEN_GALLERY:
				if (galleryView.getCategory() == 2) {
					onEnterScreen();
				}
				break;
			default:
				break;
		}
		// The gallery comes back on the category it showed (21 is what category 0 shows without
		// storage access); other screens get 0, which the expert menu takes as its own level.
		int category = galleryView.getCategory();
		switchScreen(previousScreen, previousScreen == SCREEN_GALLERY && category != 21 ? category : 0);
	}

	/**
	 * The three main-menu buttons come from the start layout and are found through the flipper.
	 */
	private void bindMenuButtons() {
		Button btn;
		btn = (Button)screenFlipper.findViewById(ViewIds.main_newGameBtn);
		btn.setOnClickListener(view -> {
			onNewGameClick(view);
		});

		btn = (Button)screenFlipper.findViewById(ViewIds.main_browseBtn);
		btn.setOnClickListener(view -> {
			onBrowseClick(view);
		});

		btn = (Button)screenFlipper.findViewById(ViewIds.main_quickPlayBtn);
		btn.setOnClickListener(view -> {
			onQuickPlayClick(view);
		});
	}

	/**
	 * The first call replaces the stub with its inflated layout at the same child index, so the
	 * screen ids keep working. Later calls return the view that is already there.
	 */
	private View getScreenView(int screenId) {
		View view = screenFlipper.getChildAt(screenId);
		if (view instanceof ViewStub) {
			ViewStub stubView = (ViewStub)view;
			view = stubView.inflate();
		}
		return view;
	}

	private void animateScreenTransition(ViewAnimator view) {
		Animation inAnim, outAnim;
		final Random rand = new Random();
		// Slide or fade, chosen 50/50; both the in and out animations last 300 ms.
		if (rand.nextBoolean()) {
			inAnim = AnimationUtils.loadAnimation(this,
					android.R.anim.slide_in_left);
			outAnim = AnimationUtils.loadAnimation(this,
					android.R.anim.slide_out_right);
		} else {
			inAnim = AnimationUtils.loadAnimation(this,
					android.R.anim.fade_in);
			outAnim = AnimationUtils.loadAnimation(this,
					android.R.anim.fade_out);
		}
		final int totalTime = 300;
		if (inAnim != null) {
			inAnim.setDuration(totalTime);
			view.setInAnimation(inAnim);
		}
		if (outAnim != null) {
			outAnim.setDuration(totalTime);
			view.setOutAnimation(outAnim);
		}
	}

	private long currentTimeSeconds() {
		// Integer division drops the milliseconds, so 1999 ms gives 1 second.
		return System.currentTimeMillis() / 1000L;
	}

	/**
	 * Logs a fixed line through Logger and starts the activity for a result; a null intent does
	 * nothing. Start failures are not caught here.
	 */
	public static void safeStartActivityForResult(Activity activity, Intent intent, int requestCode) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
		if (intent == null) {
			return;
		}
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Same as safeStartActivityForResult, without a result; callers such as openStorePage catch
	 * the failures themselves.
	 */
	public static void safeStartActivity(Context context, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		context.startActivity(intent);
	}

	// Message handler for the activity
	private final WeakHandler handler = new WeakHandler(this);
	/**
	 * Message 0 brings the GameParams chosen on level select and starts the pending game. Message
	 * 1 carries a target screen and its argument. Message 18 deletes a save, first releasing the
	 * game view if it holds that save. Messages 80–82 are ad requests from the panels.
	 */
	private void dispatchMessage(Message msg) {
		switch (msg.what) {
			case 0:
				pendingRequest.params = (GameParams)msg.obj;
				startPendingGame();
				break;
			case 1:
				switchScreen(msg.arg1, msg.arg2);
				break;
			case 2:
				showScreen(SCREEN_LEVEL_SELECT);
				break;
			case 3:
				openWebsite();
				break;
			case 4:
				handleRequest((GameMessage)msg.obj);
				break;
			case 5:
				goBack();
				break;
			case 6:
				showSettingsDialog();
				break;
			case 7:
				openStorePage(true);
				break;
			case 8:
				showChoiceDialog(DLG_SHOW_ABOUT);
				break;
			case 9:
				pendingRequest = (GameMessage)msg.obj;
				showConfirmDialog();
				break;
			case 11:
			case 12:
				onEnterScreen();
				break;
			case 17:
				startGame((GameConfig)msg.obj);
				break;
			case 18:
				GameConfig gameState = (GameConfig)msg.obj;
				if (gameView.isSavedAs(gameState.saveName)) {
					gameView.release();
				}
				gameState.delete();
				break;
			case 19:
				shareApp();
				break;
			case 20:
				galleryView.retry();
				break;
			case 21:
				String imagePath = (String)msg.obj;
				if (resourceLoader != null) {
					resourceLoader.load(imagePath);
				}
				break;
			case 13:
				openPureVersionPage();
				break;
			case 23:
				deleteSavedGame((String)msg.obj);
				break;
			case 80:
				maybeShowInterstitial();
				break;
			case 81:
				showRewardedOrInterstitial();
				break;
			case 82:
				showInterstitialIfReady();
				break;
			default:
				break;
		}
	}
}

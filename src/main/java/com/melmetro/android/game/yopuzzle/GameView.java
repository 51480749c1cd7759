/*
 * Hosts one puzzle board under three overlay layers (a one-child content flipper, a full-image
 * preview and a menu) and runs the game around them. startGame picks a board class from the mode
 * and adds it beneath the overlays. restartGame then asks the album source for an image sized to
 * the board, and the bitmap comes back as message 1 on messageRelay. The board, panels and loaders
 * all post integer codes to messageRelay, and dispatchMessage turns each code into an action;
 * postMessage sends other codes outward to the owner's handler instead. gameState is 0 before an
 * image arrives, 1 while the timer counts, 4 when paused, and 2 or 3 after finishGame.
 */
package com.melmetro.android.game.yopuzzle;

import app.constants.ConfigStore;
import app.constants.GameConfig;
import app.constants.LayoutIds;
import app.constants.MiscIds;
import app.constants.SoundManager;
import app.constants.StringIds;
import app.constants.ViewIds;

import app.album.AlbumSource;
import app.album.FavoriteSource;

import app.ui.ActionButtonPanel;
import app.ui.MessagePanel;
import app.ui.NameEntryPanel;
import app.ui.ResultPanel;

import app.util.DisplayUtil;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.content.FileProvider;

import com.safedk.android.utils.Logger;

import com.melmetro.android.game.yopuzzle.PuzzleView.ChessBoardView;
import com.melmetro.android.game.yopuzzle.PuzzleView.ClusterBoardView;
import com.melmetro.android.game.yopuzzle.PuzzleView.GameBoardView;
import com.melmetro.android.game.yopuzzle.PuzzleView.NumberBoardView;
import com.melmetro.android.game.yopuzzle.PuzzleView.PuzzleBoardView;
import com.melmetro.android.game.yopuzzle.PuzzleView.PuzzleGameView;
import com.melmetro.android.game.yopuzzle.PuzzleView.RowBoardView;
import com.melmetro.android.game.yopuzzle.PuzzleView.SlideBoardView;
import com.melmetro.android.game.yopuzzle.PuzzleView.SwapBoardView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class GameView extends FrameLayout {
	/**
	 * Holds the view only weakly, so queued messages and the repeating timer tick do not keep a
	 * discarded view alive; a message that arrives after the view is collected is dropped.
	 */
	static private class MessageRelay extends Handler {
		private final WeakReference<GameView> viewRef;

		public MessageRelay(GameView v) {
			viewRef = new WeakReference<>(v);
		}

		public void handleMessage(Message m) {
			GameView view = viewRef.get();
			if (view != null)
				view.dispatchMessage(m);
		}
	}

	private final Context appContext;
	private final Handler uiHandler;
	private GameBoardView puzzleView;
	private AlbumSource sourceLoader;
	private final ConfigStore settings;
	private int puzzleCount;
	private GameConfig gameContext;
	private int menuState;
	private int levelCount;
	private String saveFileName;
	private GameLaunchInfo launchInfo;
	private boolean savePanelPending;
	private boolean nameEntryPending;
	private int levelIndex;
	private int gameState;
	private int elapsedSeconds;
	private GameAlertDialog activeDialog;
	private View menuView;
	private ViewFlipper contentFlipper;
	private ActionButtonPanel infoPanel;
	private MessagePanel scorePanel;
	private ResultPanel savePanel;
	private NameEntryPanel resultPanel;
	private ImageView previewImage;
	private ViewFlipper menuFlipper;
	private final Time clock;
	private final MessageRelay messageRelay;

	/**
	 * Restart and replay both close the current panel and reload the same puzzle index; exit goes
	 * through showExitPrompt, which may ask for confirmation first.
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			SoundManager.playSoundEffect(2);
			int id = v.getId();
			if (id == ViewIds.restartButton) {
				GameView.this.hideFlipper();
				GameView.this.restartGame();
			} else if (id == ViewIds.replayButton) {
				GameView.this.hideFlipper();
				GameView.this.restartGame();
			} else if (id == ViewIds.exitButton) {
				GameView.this.hideFlipper();
				GameView.this.showExitPrompt();
			}
		}
	};

	/**
	 * Reschedules itself every second in every state but counts only while gameState is 1, so
	 * pausing needs no extra flag; only stopTimer ends the chain. The display is set before the
	 * increment, so the first tick shows 00:00 and leaves elapsedSeconds at 1.
	 */
	private final Runnable timerTick = new Runnable() {
		public void run() {
			if (GameView.this.gameState == 1) {
				GameView.this.puzzleView.set_game_time(GameView.this
						.getGameTime());
				GameView.this.elapsedSeconds++;
			}
			GameView.this.messageRelay.postDelayed(GameView.this.timerTick,
					1000L);
		}
	};

	/**
	 * Branches first on the button code (2 or 3) that GameAlertDialog passes, then on the type
	 * that showDialog gave the dialog. Codes 7 and 13 are posted outward to uiHandler, not back to
	 * dispatchMessage.
	 */
	private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			GameAlertDialog alert = (GameAlertDialog) dialog;
			SoundManager.playSoundEffect(2);
			if (which == 2) {
				int type = alert.getType();
				switch (type) {
				case 0:
					GameView.this.hideFlipper();
					GameView.this.newGame();
					break;
				case 1:
					GameView.this.savePanel.setContinueVisible(false);
					// dispatchMessage turns the continue button back on when a result code 4, 5,
					// 6, 7, 30 or 31 arrives.
					GameView.this.launchInfo.setWallpaper(
							GameView.this.puzzleView.getBitmap(),
							GameView.this.messageRelay);
					break;
				case 2:
					GameView.this.postMessage(7);
					break;
				case 3:
					GameView.this.autoSave();
					GameView.this.postMessageArgs(1, 0, 0);
					break;
				case 4:
					GameView.this.showExitPrompt();
					break;
				case 5:
				default:
					break;
				case 6:
					GameView.this.postMessage(13);
				}

			} else if (which == 3) {
				int type = alert.getType();
				switch (type) {
				case 0:
				case 3:
					GameView.this.resumeGame();
					break;
				case 4:
					// A type 4 dialog resumes only a paused game, so a finished board stays
					// locked.
					if (GameView.this.gameState == 4)
						GameView.this.resumeGame();
					break;
				case 2:
					// Records the dismissal so showExitPrompt stops offering the reminder.
					GameView.this.settings.setReminderDismissed(true);
					break;
				case 1:
				default:
					break;
				}
			}
		}
	};

	/**
	 * initViews must run here before anything touches contentFlipper, previewImage or menuView.
	 * The clock uses UTC so getGameTime prints the elapsed time with no zone offset, and
	 * levelIndex stays -1 until startGame sets it.
	 */
	public GameView(Context context, Handler handler) {
		super(context);
		this.gameState = 0;
		this.saveFileName = null;
		this.clock = new Time(Time.TIMEZONE_UTC);
		this.messageRelay = new MessageRelay(this);
		setFocusable(true);
		setFocusableInTouchMode(true);
		this.appContext = context;
		this.uiHandler = handler;
		this.settings = ConfigStore.getInstance();
		this.puzzleView = null;
		this.levelIndex = -1;
		set_state(0);
		initViews();
	}

	/**
	 * Closes the flipper only when the info panel is its current child; any other panel is left
	 * showing.
	 */
	private void closeInfoIfShown() {
		if (this.contentFlipper.getCurrentView() == this.infoPanel.getView())
			hideFlipper();
	}

	/**
	 * The menu is made clickable so touches on it are consumed there and do not fall through to
	 * onTouchEvent. Tapping the preview image closes it with a fade and resumes play.
	 */
	private void buildMenuViews() {
		LayoutInflater inflater = (LayoutInflater) this.appContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.infoPanel = new ActionButtonPanel(this.appContext,
				this.messageRelay);
		this.infoPanel.inflateButtons();
		this.menuView = inflater.inflate(LayoutIds.gameMenu, null, false);
		this.menuView.setFocusable(false);
		this.menuView.setClickable(true);
		((Button) this.menuView.findViewById(ViewIds.restartButton))
				.setOnClickListener(this.buttonClickListener);
		((Button) this.menuView.findViewById(ViewIds.exitButton))
				.setOnClickListener(this.buttonClickListener);
		((Button) this.menuView.findViewById(ViewIds.replayButton))
				.setOnClickListener(this.buttonClickListener);
		this.menuFlipper = ((ViewFlipper) this.menuView
				.findViewById(ViewIds.menuFlipper));
		setRandomFlipAnimation(this.appContext, this.menuFlipper);
		this.previewImage = new ImageView(this.appContext);
		this.previewImage.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		this.previewImage.setAdjustViewBounds(true);
		this.previewImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SoundManager.playSoundEffect(2);
				GameView.this.fadeOutPreview();
				GameView.this.resumeGame();
			}
		});
	}

	/**
	 * Children added later draw on top. The board is later inserted at index 0, so it always sits
	 * beneath the flipper, preview and menu, which all start hidden.
	 */
	private void initViews() {
		this.contentFlipper = new ViewFlipper(this.appContext);
		this.contentFlipper.setFocusable(false);
		FrameLayout.LayoutParams centerLayout = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		FrameLayout.LayoutParams fullLayout = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER);
		buildMenuViews();
		addView(this.contentFlipper, centerLayout);
		this.contentFlipper.setVisibility(View.GONE);
		addView(this.previewImage, centerLayout);
		this.previewImage.setVisibility(View.GONE);
		addView(this.menuView, fullLayout);
		this.menuView.setVisibility(View.GONE);
	}

	private boolean isMenuShown() {
		return this.menuView.isShown();
	}

	/**
	 * True only when the flipper is visible and v is its current child.
	 */
	private boolean isViewShowing(View v) {
		if (this.contentFlipper.getVisibility() != View.VISIBLE)
			return false;
		return this.contentFlipper.getCurrentView() == v;
	}

	/**
	 * set_state(0) moves any state to 0, so the timer stops counting until the new image arrives.
	 * The board is measured first so the source can deliver a bitmap of exactly that size.
	 */
	private void restartGame() {
		set_state(0);
		this.previewImage.setImageBitmap(null);
		this.puzzleView.reset();
		Point size = new Point();
		this.puzzleView.measureBoard(size);
		this.sourceLoader.load(this.gameContext.puzzleIndex, size.x, size.y,
				this.messageRelay);
	}

	/**
	 * The info panel is shown before touch is disabled and the state set to 4, so a release that
	 * resumes play always finds a panel to close.
	 */
	public void pauseGame() {
		stopTimer();
		showInfoPanel();
		pausePuzzle();
		this.gameState = 4;
	}

	/**
	 * Touch comes back only if menuState is 1, because enablePuzzleTouch checks it.
	 */
	private void resumeGame() {
		startTimer();
		closeInfoIfShown();
		enablePuzzleTouch();
		this.gameState = 1;
	}

	/**
	 * The bitmap is recycled as soon as saveToPictures returns; a null bitmap skips the save, and
	 * the continue button stays hidden.
	 */
	private void saveImage() {
		this.savePanel.setContinueVisible(false);
		Bitmap bitmap = this.puzzleView.getPuzzleBitmap();
		if (bitmap == null)
			return;
		this.launchInfo.saveToPictures(bitmap, this.messageRelay,
				this.saveFileName);
		bitmap.recycle();
	}

	private void postMessageArgs(int what, int arg1, int arg2) {
		postMessageArgs(what, arg1, arg2, null);
	}

	/**
	 * Sends to the owner's uiHandler, not to messageRelay, so these codes leave this view.
	 */
	private void postMessageArgs(int what, int arg1, int arg2, Object obj) {
		Message msg = this.uiHandler.obtainMessage(what, arg1, arg2, obj);
		this.uiHandler.sendMessage(msg);
	}

	private void postMessage(int what) {
		postMessageArgs(what, 0, 0, null);
	}

	/**
	 * Each call picks, at random, either the fade pair or the slide pair for both directions.
	 */
	public static void setRandomFlipAnimation(Context context,
			ViewFlipper flipper) {
		Random rand = new Random();
		if (rand.nextBoolean()) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(context,
					android.R.anim.fade_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(context,
					android.R.anim.fade_out));
		} else {
			flipper.setInAnimation(AnimationUtils.loadAnimation(context,
					android.R.anim.slide_in_left));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(context,
					android.R.anim.slide_out_right));
		}
	}

	/**
	 * Writes the board image as a JPEG at quality 90 to a new temp file and exposes it through
	 * FileProvider under the authority applicationId + ".provider". The chooser intent grants the
	 * receiver read permission. Any exception is printed and the share is skipped.
	 */
	private void shareImage() {
		Bitmap bitmap = this.puzzleView.getPuzzleBitmap();
		if (bitmap == null)
			return;
		try {
			File file = File.createTempFile("share", ".jpg");
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
			bitmap.recycle();
			Uri uri = FileProvider.getUriForFile(this.appContext, DisplayUtil.applicationId + ".provider", file);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("image/jpeg");
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.putExtra(Intent.EXTRA_TEXT,
					this.appContext.getString(StringIds.appName)
							+ "\n"
							+ "https://market.android.com/details?id="
							+ DisplayUtil.applicationId);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			GameView.safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(this.appContext,
					Intent.createChooser(intent,
							this.appContext.getString(StringIds.shareChooserTitle)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Skipped when the state is unchanged and the menu is already on screen. States 8 and 2 show
	 * menu child 1 with their own message; 8 hides the restart button and 2 shows it. State 1
	 * hides the whole menu, and any other state shows child 0. For example, setMenuState(2) sets
	 * the retry message, shows restart, closes the flipper and preview, and makes the menu
	 * visible.
	 */
	private void setMenuState(int state) {
		boolean visible = true;
		int nextView = 1;
		if ((state == this.menuState) && (isMenuShown())) {
			return;
		}
		this.menuState = state;
		switch (state) {
		case 8:
			((TextView) this.menuFlipper.findViewById(ViewIds.menuMessage))
					.setText(StringIds.endMenuMessage);
			this.menuFlipper.findViewById(ViewIds.restartButton)
					.setVisibility(View.GONE);
			break;
		case 2:
			((TextView) this.menuFlipper.findViewById(ViewIds.menuMessage))
					.setText(StringIds.retryMenuMessage);
			this.menuFlipper.findViewById(ViewIds.restartButton)
					.setVisibility(View.VISIBLE);
			break;
		case 1:
			visible = false;
			nextView = 0;
			break;
		default:
			nextView = 0;
			break;
		}

		hideFlipper();
		this.previewImage.setVisibility(View.GONE);
		this.menuFlipper.setDisplayedChild(nextView);
		if (visible)
			this.menuView.setVisibility(View.VISIBLE);
		else
			this.menuView.setVisibility(View.GONE);
	}

	/**
	 * Replaces the flipper's child, so the flipper only ever holds the panel shown last, and hides
	 * the menu and preview so only one overlay is up.
	 */
	private void showInFlipper(View v) {
		this.menuView.setVisibility(View.GONE);
		this.previewImage.setVisibility(View.GONE);
		this.contentFlipper.removeAllViews();
		this.contentFlipper.addView(v);
		this.contentFlipper.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the board's full image with a 250 ms fade-in.
	 */
	private void showPreviewFadeIn() {
		Animation fadeIn = AnimationUtils.loadAnimation(this.appContext,
				android.R.anim.fade_in);
		fadeIn.setDuration(250L);
		this.previewImage.setAnimation(fadeIn);
		this.previewImage.setImageBitmap(this.puzzleView.getBitmap());
		this.previewImage.setVisibility(View.VISIBLE);
	}

	/**
	 * While progress status is 3, the result panel is deferred and savePanelPending is set instead.
	 */
	private void showNameEntryPanel() {
		if (this.gameContext.progress.status == 3) {
			this.savePanelPending = true;
			return;
		}
		showInFlipper(this.resultPanel.getPanel());
		this.savePanelPending = false;
	}

	/**
	 * A dialog of the same type is shown again as it is, not rebuilt. Only type 2 can be cancelled
	 * and uses its own negative label; every other type uses "no". The settings dialog also
	 * occupies activeDialog, as type 5.
	 */
	private void showDialog(int dialogType) {
		int message = 0;
		int negative = android.R.string.no;
		boolean cancelable = false;
		if ((this.activeDialog != null)
				&& (this.activeDialog.getType() == dialogType)) {
			this.activeDialog.show();
			return;
		}
		int title = StringIds.appName;

		switch (dialogType) {
		case 3:
			message = StringIds.exitConfirm;
			break;
		case 0:
			message = StringIds.newGameConfirm;
			break;
		case 1:
			message = StringIds.rebuildPreviewConfirm;
			break;
		case 2:
			message = StringIds.reminderMessage;
			negative = StringIds.reminderDismissButton;
			cancelable = true;
			break;
		case 4:
			message = StringIds.errorMessage;
			break;
		case 6:
			message = StringIds.actionConfirm;
			break;
		}

		String strTitle = this.appContext.getString(title);
		String strMessage = this.appContext.getString(message);

		GameAlertDialog.DialogBuilder builder = new GameAlertDialog.DialogBuilder(
				this.appContext);
		builder.setTitle(strTitle).setMessage(strMessage)
				.setPositiveButton(android.R.string.yes).setCancelable(cancelable);
		if (negative != 0)
			builder.setNegativeButton(negative);
		builder.setListener(this.dialogClickListener);
		this.activeDialog = builder.create(dialogType);
		this.activeDialog.show();
	}

	/**
	 * Code 80 goes outward first. The panel is created once and reused. Undo is hidden for a
	 * favorites source, and retry is shown only on Android 10 (API level 29) and newer.
	 */
	private void showSavePanel(boolean hideContinue) {
		postMessage(80);
		if (this.savePanel == null) {
			this.savePanel = new ResultPanel(this.appContext,
					this.messageRelay, this.settings);
		}
		this.savePanel.showResult(this.gameContext.mode, hideContinue, this.gameContext.moves,
				this.gameContext.seconds);
		showInFlipper(this.savePanel.getPanel());
		this.savePanel.setUndoVisible(!(this.sourceLoader instanceof FavoriteSource));
		this.savePanel
				.setRetryVisible(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
	}

	private void showInfoPanel() {
		showInFlipper(this.infoPanel.getView());
	}

	private void showSettingsDialog() {
		LayoutInflater inflater = (LayoutInflater) this.appContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(LayoutIds.settingsDialog, null);
		CheckBox box = ((CheckBox) view.findViewById(ViewIds.firstOptionCheck));
		box.setChecked(this.settings.showShadow);

		Spinner spinner = ((Spinner) view.findViewById(ViewIds.difficultySpinner));
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this.appContext, MiscIds.difficultyEntries,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// A stored difficulty outside 0 to 2 is reset to 0 before it selects a spinner row, so the
		// selection index stays within the three entries.
		if ((this.settings.difficulty < 0) || (this.settings.difficulty > 2))
			this.settings.difficulty = 0;
		spinner.setSelection(this.settings.difficulty);

		((CheckBox) view.findViewById(ViewIds.secondOptionCheck))
				.setChecked(this.settings.keepOnTop);
		((CheckBox) view.findViewById(ViewIds.thirdOptionCheck))
				.setChecked(this.settings.useTray);
		CheckBox groupConnectionBox = (CheckBox) view.findViewById(ViewIds.hiddenOptionCheck);
		groupConnectionBox.setChecked(this.settings.allowGroupConnection);
		// The hidden box is still read back on confirm, so its stored value is written back
		// unchanged unless code elsewhere toggles it.
		groupConnectionBox.setVisibility(View.GONE);

		GameAlertDialog.DialogBuilder builder = new GameAlertDialog.DialogBuilder(
				this.appContext);
		builder.setTitle(this.appContext.getString(StringIds.settingsTitle));
		DialogInterface.OnClickListener the_listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 2) {
					CheckBox cb = ((CheckBox) view
							.findViewById(ViewIds.firstOptionCheck));
					GameView.this.settings.setShowShadow(cb.isChecked());
					cb = ((CheckBox) view
							.findViewById(ViewIds.thirdOptionCheck));
					GameView.this.settings.setUseTray(cb.isChecked());
					cb = ((CheckBox) view
							.findViewById(ViewIds.secondOptionCheck));
					GameView.this.settings.setKeepOnTop(cb.isChecked());
					cb = ((CheckBox) view
							.findViewById(ViewIds.hiddenOptionCheck));
					GameView.this.settings.setAllowGroupConnection(cb.isChecked());
					Spinner sp = ((Spinner) view
							.findViewById(ViewIds.difficultySpinner));
					// The board's difficulty is updated only when the selection changed, but
					// applySettings runs on every confirm.
					int index = sp.getSelectedItemPosition();
					if (GameView.this.settings.difficulty != index) {
						GameView.this.settings.setDifficulty(index);
						GameView.this.puzzleView.setDifficulty(index);
					}
					GameView.this.puzzleView.applySettings();
				}
				// Either button resumes play, because the settings entry point closed the info
				// panel.
				SoundManager.playSoundEffect(2);
				GameView.this.resumeGame();
			}
		};
		builder.setPositiveButton(android.R.string.yes);
		builder.setNegativeButton(android.R.string.cancel);
		builder.setListener(the_listener);
		builder.setContentView(view);
		this.activeDialog = builder.create(5);
		this.activeDialog.show();
	}

	/**
	 * Removes any pending tick first, so repeated calls never start two one-second chains.
	 */
	private void startTimer() {
		stopTimer();
		this.messageRelay.postDelayed(this.timerTick, 1000L);
	}

	private void stopTimer() {
		this.messageRelay.removeCallbacks(this.timerTick);
	}

	/**
	 * Uses the elapsed count as epoch milliseconds in UTC and formats only minutes and seconds.
	 * For example, 75 s gives "01:15". Hours are dropped, so 3675 s also gives "01:15".
	 */
	private String getGameTime() {
		this.clock.set(this.elapsedSeconds * 1000);
		return this.clock.format("%M:%S");
	}

	/**
	 * Back toggles between playing (1 to pause) and paused (4 to resume); other states ignore it.
	 */
	private void handleBack() {
		switch (this.gameState) {
		case 1:
			pauseGame();
			break;
		case 4:
			resumeGame();
			break;
		}
	}

	/**
	 * Allowed moves: from 0 only to 1; from 1 to anything; from 2 or 3 only to 0; from 4 to 1 or
	 * 0. Any other request is ignored. For example, set_state(2) while paused leaves 4. Several
	 * methods write gameState directly instead of using this.
	 */
	private void set_state(int newState) {
		switch (this.gameState) {
		case 0:
			switch (newState) {
			case 1:
				this.gameState = 1;
			}
			break;
		case 1:
			this.gameState = newState;
			break;
		case 2:
			switch (newState) {
			case 0:
				this.gameState = 0;
			}
			break;
		case 3:
			switch (newState) {
			case 0:
				this.gameState = 0;
			}
			break;
		case 4:
			switch (newState) {
			case 1:
				this.gameState = 1;
			}
			switch (newState) {
			case 0:
				this.gameState = 0;
			}
			break;
		}
	}

	/**
	 * An unfinished favorite game with the menu hidden asks for confirmation first. Otherwise it
	 * saves, posts 80 and 1 outward, and, unless the reminder was dismissed, shows it after a
	 * score finish, on every tenth play or after more than 10 puzzles this session. For example,
	 * playCount 20 shows it, while playCount 21 with puzzleCount 3 does not.
	 */
	private void showExitPrompt() {
		if ((this.launchInfo.isFavorite()) && (this.gameState != 2)
				&& (this.menuState == 1)) {
			showDialog(3);
		} else {
			autoSave();
			postMessage(80);
			postMessageArgs(1, 0, 0);
			if (!this.settings.reminderDismissed) {
				if (this.gameState == 3) {
					showDialog(2);
				} else if (this.settings.playCount % 10 == 0) {
					showDialog(2);
				} else {
					if (this.puzzleCount > 10)
						showDialog(2);
				}
			}
		}
	}

	/**
	 * Receives every code that the board, panels and loaders post to messageRelay.
	 */
	private void dispatchMessage(Message msg) {
		switch (msg.what) {
		case 0:
			setMenuState(0);
			break;
		case 1:
			// menuState must become 1 before enablePuzzleTouch, which does nothing in any other
			// menu state; resetGame then starts the clock from zero.
			setMenuState(1);
			this.puzzleView.setBitmap((Bitmap) msg.obj);
			enablePuzzleTouch();
			resetGame();
			break;
		case 30:
		case 4:
			this.savePanel.setContinueVisible(true);
			// obj carries the saved path, which is shown after a fixed prefix.
			String filePath = (String) msg.obj;
			String msgSaved = this.appContext.getResources().getString(
					StringIds.savedToPrefix);
			filePath = msgSaved + filePath;
			Toast.makeText(this.appContext, filePath, Toast.LENGTH_LONG)
					.show();
			break;
		case 31:
		case 5:
			this.savePanel.setContinueVisible(true);
			String failedText = this.appContext.getResources().getString(
					StringIds.saveFailed);
			Toast.makeText(this.appContext, failedText, Toast.LENGTH_LONG).show();
			break;
		case 2:
			setMenuState(2);
			break;
		case 20:
			// Forwarded outward as code 3.
			postMessage(3);
			break;
		case 27:
			// Marks the save panel as pending so later releases in state 3 bring it back.
			this.savePanelPending = true;
			showSavePanel(true);
			break;
		case 6:
			this.savePanel.setContinueVisible(true);
			Toast.makeText(this.appContext, StringIds.panelErrorToast,
					Toast.LENGTH_SHORT).show();
			break;
		case 7:
			this.savePanel.setContinueVisible(true);
			Toast.makeText(this.appContext, StringIds.panelNoticeToast,
					Toast.LENGTH_SHORT).show();
			break;
		case 26:
			GameConfig config = this.gameContext;
			// Cycles the style through 0 to 4; for example, 4 becomes 5 and wraps to 0.
			config.pieceStyle += 1;
			if (config.pieceStyle >= 5)
				config.pieceStyle = 0;
			this.puzzleView.setStyle(config.pieceStyle);
			break;
		case 13:
			Toast.makeText(this.appContext, StringIds.requestToast, Toast.LENGTH_SHORT)
					.show();
			break;
		case 17:
			this.savePanel.setContinueVisible(false);
			this.launchInfo.saveToFavorites(this.puzzleView.getBitmap(),
					this.messageRelay, this.saveFileName);
			break;
		case 21:
			closeInfoIfShown();
			showPreviewFadeIn();
			break;
		case 32:
			shareImage();
			break;
		case 10:
			this.resultPanel.showDone();
			break;
		case 33:
			showDialog(6);
			break;
		case 22:
			this.puzzleView.resetBoard();
			resumeGame();
			break;
		case 25:
			postMessage(7);
			break;
		case 19:
			handleBack();
			break;
		case -1:
			closeInfoIfShown();
			showDialog(4);
			break;
		case 8:
			setMenuState(8);
			break;
		case 12:
			this.scorePanel.showMessage((String) msg.obj);
			break;
		case 11:
			this.resultPanel.showRetry();
			break;
		case 18:
			showDialog(1);
			break;
		case 28:
			// The highlight follows the value toggleHintMode returns, so the button and the board
			// cannot disagree.
			this.infoPanel.setPrimaryHighlighted(this.puzzleView.toggleHintMode());
			resumeGame();
			break;
		case 23:
			saveImage();
			break;
		case 15:
			newGame();
			break;
		case 29:
			closeInfoIfShown();
			showSettingsDialog();
			break;
		case 16:
			hideFlipper();
			restartGame();
			break;
		case 14:
			closeInfoIfShown();
			showDialog(0);
		}
	}


	/**
	 * Counts a showing dialog, the visible preview or the score panel in the flipper as blocking;
	 * the info and save panels do not. Back keys and touches are ignored while this is true.
	 */
	private boolean isOverlayShowing() {
		if ((this.activeDialog != null) && (this.activeDialog.isShowing()))
			return true;
		if ((this.previewImage != null)
				&& (this.previewImage.getVisibility() == View.VISIBLE))
			return true;
		return (this.scorePanel != null)
				&& (this.contentFlipper.getCurrentView() == this.scorePanel
						.getPanel());
	}

	private void hideFlipper() {
		this.contentFlipper.removeAllViews();
		this.contentFlipper.setVisibility(View.GONE);
	}

	private void fadeOutPreview() {
		Animation fadeOut = AnimationUtils.loadAnimation(this.appContext,android.R.anim.fade_out);
		fadeOut.setDuration(250L);
		this.previewImage.setAnimation(fadeOut);
		this.previewImage.setVisibility(View.GONE);
	}

	/**
	 * Closes the flipper only when the save panel is its visible child.
	 */
	private void hideSavePanelIfShown() {
		if ((this.savePanel != null)
				&& (isViewShowing(this.savePanel.getPanel())))
			hideFlipper();
	}

	/**
	 * Only disables touch; the timer and gameState are left as they are.
	 */
	public void pausePuzzle() {
		if (this.puzzleView != null)
			this.puzzleView.setTouchEnabled(false);
	}

	/**
	 * The previous board is cleared and the previous loader cancelled before the new one replaces
	 * it. A mode with no board class leaves puzzleView null and returns before anything is added
	 * or loaded.
	 */
	public void startGame(GameLaunchInfo info) {
		clearGame();
		this.launchInfo = info;
		this.gameContext = info.config;
		// Every game started counts as a play, for the reminder.
		this.settings.setInt("playCount", ++this.settings.playCount);
		if (this.sourceLoader != null)
			this.sourceLoader.cancel();
		this.sourceLoader = info.source;
		this.gameContext.progress.levelCount = this.sourceLoader
				.getLevelCount();
		switch (this.gameContext.mode) {
		case 8:
			this.puzzleView = new SlideBoardView(this.appContext,
					this.messageRelay);
			break;
		case 7:
			this.puzzleView = new SwapBoardView(this.appContext,
					this.messageRelay);
			break;
		case 2:
			this.puzzleView = new ChessBoardView(this.appContext,
					this.messageRelay);
			break;
		case 5:
			this.puzzleView = new NumberBoardView(this.appContext,
					this.messageRelay);
			break;
		case 4:
			this.puzzleView = new PuzzleGameView(this.appContext,
					this.messageRelay);
			break;
		case 3:
			this.puzzleView = new RowBoardView(this.appContext,
					this.messageRelay);
			break;
		case 6:
			this.puzzleView = new PuzzleBoardView(this.appContext,
					this.messageRelay);
			break;
		case 1:
			this.puzzleView = new ClusterBoardView(this.appContext,
					this.messageRelay);
		}
		if (this.puzzleView == null)
			return;
		// Board code 3 clears the hint highlight, 2 is relayed as code 19 (back handling), and 1
		// finishes the game.
		this.puzzleView
				.set_message_handler(new GameBoardView.MessageHandler() {
					public void onMessage(int what) {
						switch (what) {
						case 3:
							GameView.this.infoPanel
									.setPrimaryHighlighted(false);
							break;
						case 2:
							GameView.this.messageRelay
									.sendEmptyMessage(19);
							SoundManager.playSoundEffect(2);
							break;
						case 1:
							GameView.this.finishGame();
						}

					}
				});
		this.puzzleView.setGameContext(this.gameContext);
		// menuState 0 keeps touch off until message 1 delivers the image.
		this.menuState = 0;
		addView(this.puzzleView, 0);
		requestFocus();
		this.levelIndex = this.gameContext.startLevel;
		this.levelCount = this.sourceLoader.getLevelCount();
		// Starts at 1, and resetGame adds one for each puzzle, so it reads 2 once the first image
		// is in.
		this.puzzleCount = 1;
		// Replay is offered only when the progress status is 4.
		if (this.gameContext.progress.status == 4) {
			this.menuView.findViewById(ViewIds.replayButton).setVisibility(
					View.VISIBLE);
		} else {
			this.menuView.findViewById(ViewIds.replayButton).setVisibility(
					View.GONE);
		}
		// Info buttons follow what the chosen board supports.
		this.infoPanel.setSecondButtonVisible(this.puzzleView.previewSupported);
		this.infoPanel.setThirdButtonVisible(this.puzzleView.hintSupported);
		this.infoPanel.setFourthButtonVisible(this.puzzleView.traySupported);
		this.infoPanel.setPrimaryHighlighted(false);
		restartGame();
	}

	/**
	 * False when no game is loaded or it has no save name; otherwise the names must match exactly.
	 */
	public boolean isSavedAs(String save_name) {
		if (gameContext == null)
			return false;
		String name = gameContext.saveName;
		if (name == null)
			return false;
		return name.equals(save_name);
	}

	/**
	 * The timestamp name is used by later picture and favorite saves. set_state(2) takes effect
	 * only from state 1. A favorite game shows the score panel and fetches a share message. Score
	 * mode sets state 3, records time and moves, and builds a name-entry panel that is shown on
	 * the next touch release. Any other game records, marks completed and clears its snapshot
	 * unless status is 4.
	 */
	public void finishGame() {
		this.saveFileName = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss")
				.format(new Date());
		set_state(2);
		pausePuzzle();
		this.puzzleView.setInputLocked(true);
		if (this.launchInfo.isFavorite()) {
			if (this.scorePanel == null)
				this.scorePanel = new MessagePanel(this.appContext,
						this.messageRelay);
			this.scorePanel.setupView();
			showInFlipper(this.scorePanel.getPanel());
			this.launchInfo.fetchShareMessage(this.launchInfo.config.progress.sourceKey,
					this.messageRelay);
		} else if (this.launchInfo.isScoreMode()) {
			this.gameState = 3;
			this.gameContext.recordMoves(this.elapsedSeconds,
					this.puzzleView.get_moves());
			this.gameContext.markSolved();
			boolean isNewHigh = this.gameContext.progress.status == 2;
			resultPanel = new NameEntryPanel(
					this.appContext, this.messageRelay, this.launchInfo);
			this.resultPanel.setupView(isNewHigh);
		} else {
			this.gameContext.recordMoves(this.elapsedSeconds,
					this.puzzleView.get_moves());
			this.gameContext.markCompleted();
			if (this.gameContext.progress.status != 4)
				this.gameContext.storeSnapshot(null);
		}
	}

	/**
	 * Snapshots only non-favorite games with status other than 4 that are playing or paused.
	 * Writing the file runs even if storing the snapshot reported an error. If saveToFile throws,
	 * the error is shown with the code -1.
	 */
	public void autoSave() {
		// gameContext and launchInfo must already be set by startGame, as they are used without
		// checks below.
		if (this.gameState == 1)
			stopTimer();
		if (this.puzzleView != null)
			this.puzzleView.pause();
		boolean skipSnapshot = this.gameContext.progress.status == 4;
		boolean favorite = this.launchInfo.isFavorite();
		if ((this.puzzleView != null) && !favorite && !skipSnapshot) {
			if ((this.gameState == 1) || (this.gameState == 4)) {
				int result = this.gameContext.storeSnapshot(this.puzzleView
						.getSnapshot());
				if (result != 0) {
					String format = this.appContext.getResources().getString(
							StringIds.recordFormat);
					Toast.makeText(this.appContext,
							String.format(format, result),
							Toast.LENGTH_LONG).show();
				}
				String path = this.gameContext.getSnapshotPath();
				try {
					result = this.puzzleView.saveToFile(path);
				} catch (IOException e) {
					// a write that fails is reported as an error
					result = -1;
				}
				if (result == 0) {
					// Code 21 with the path goes to the owner's handler, not to dispatchMessage's
					// preview case.
					postMessageArgs(21, 0, 0, path);
				} else {
					String format = this.appContext.getResources().getString(
							StringIds.saveErrorFormat);
					Toast.makeText(this.appContext,
							String.format(format, result),
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Unlike restartGame, this asks the album source for no new image.
	 */
	public void newGame() {
		this.gameContext.reset();
		resetGame();
	}

	/**
	 * Finished games keep touch off, and play restarts the timer. A paused game resumes only when
	 * the flipper holds no child and no overlay blocks.
	 */
	public void onResume() {
		switch (this.gameState) {
		case 2:
		case 3:
			pausePuzzle();
			break;
		case 1:
			startTimer();
			break;
		case 4:
			if ((contentFlipper.getCurrentView() == null && !isOverlayShowing()))
				resumeGame();
			break;
		}
		if (this.puzzleView != null)
			this.puzzleView.resume();
		requestFocus();
	}

	/**
	 * Has effect only in menu state 1, which message 1 sets once the image is in.
	 */
	public void enablePuzzleTouch() {
		if (this.menuState != 1)
			return;
		if (this.puzzleView != null)
			this.puzzleView.setTouchEnabled(true);
	}

	/**
	 * The puzzle is set only if the board is on screen. nameEntryPending makes the next score
	 * finish show name entry. The state goes straight to 1 and the count restarts at zero.
	 */
	public void resetGame() {
		this.puzzleView.clear();
		hideFlipper();
		requestFocus();
		if (this.puzzleView.isShown()) {
			this.puzzleView.setPuzzle(this.gameContext.puzzleIndex,
					this.levelCount);
			enablePuzzleTouch();
		}
		this.previewImage.setVisibility(View.GONE);
		this.puzzleView.setInputLocked(false);
		this.elapsedSeconds = 0;
		this.nameEntryPending = true;
		this.puzzleCount += 1;
		this.gameState = 1;
		this.saveFileName = null;
		startTimer();
	}

	/**
	 * Menu and back are consumed even when an overlay blocks them; other keys return false for
	 * default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_BACK:
			if (!isOverlayShowing())
				handleBack();
			return true;
		}
		return false;
	}

	/**
	 * Always returns true, consuming every touch. Play forwards touches to the board, and a paused
	 * game resumes on release unless an overlay blocks.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		int action = event.getAction();
		switch (this.gameState) {
		case 1:
			if (this.puzzleView != null)
				this.puzzleView.onTouchEvent(event, action, x, y);
			break;
		case 4:
			if ((action != MotionEvent.ACTION_UP) || (isOverlayShowing()))
				break;
			resumeGame();
			break;
		// On a high-score finish, the first release shows the deferred result once. Later releases
		// show the save panel again while it is pending.
		case 3:
			if (isOverlayShowing())
				break;
			if (action == MotionEvent.ACTION_DOWN) {
				if (this.savePanelPending)
					hideSavePanelIfShown();
			} else if (action == MotionEvent.ACTION_UP) {
				if (this.nameEntryPending) {
					showNameEntryPanel();
					this.nameEntryPending = false;
				} else if (this.savePanelPending) {
					showSavePanel(true);
				}
			}
			// Modes 6 and 1 still pass touches to the board after the finish.
			if ((this.gameContext.mode == 6)
					|| (this.gameContext.mode == 1)) {
				if (this.puzzleView != null)
					this.puzzleView.onTouchEvent(event, action, x, y);
			}
			break;
		// Normal finish: a press hides the save panel and a release shows it with its continue
		// button.
		case 2:
			if (isOverlayShowing())
				break;
			if (action == MotionEvent.ACTION_DOWN) {
				hideSavePanelIfShown();
			} else if (action == MotionEvent.ACTION_UP) {
				showSavePanel(false);
			}
			if ((this.gameContext.mode == 6)
					|| (this.gameContext.mode == 1)) {
				if (this.puzzleView != null)
					this.puzzleView.onTouchEvent(event, action, x, y);
			}
			break;
		}
		return true;
	}

	public void release() {
		// Drops every queued message and timer tick before the loader is cancelled and the board
		// removed.
		this.messageRelay.removeCallbacksAndMessages(null);
		if (this.sourceLoader != null)
			this.sourceLoader.cancel();
		clearGame();
	}

	/**
	 * set_state(0) moves every state to 0. After the board is released, puzzleView is null, so
	 * later null checks skip board work.
	 */
	public void clearGame() {
		set_state(0);
		stopTimer();
		this.previewImage.setImageBitmap(null);
		this.previewImage.setVisibility(View.GONE);
		hideFlipper();
		if (this.puzzleView != null) {
			removeView(this.puzzleView);
			this.puzzleView.release();
			this.puzzleView = null;
		}
	}

    /**
     * Logs the call, then starts the activity; a null intent is ignored.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");

        if (intent == null) {
            return;
        }

        context.startActivity(intent);
    }
}

/*
 * Drives the level selection screen: a gallery of level thumbnails, title and difficulty
 * description switchers, difficulty radios and navigation buttons, with all clicks routed through
 * one listener. The gallery position indexes levelIds, and the level id minus one indexes the
 * level names array. Start and info clicks post messages to the handler carrying the selected
 * level id; the normal start also carries the chosen difficulty in a GameParams. The constructor
 * creates viewFactory before calling setupGallery and setupDifficulty, because both hand it to
 * their switchers.
 */
package app.ui;

import app.constants.DrawableIds;
import app.constants.GameParams;
import app.constants.ImageGalleryAdapter;
import app.constants.MiscIds;
import app.constants.SoundManager;
import app.constants.TextStyles;
import app.constants.ViewIds;

import com.melmetro.android.game.yopuzzle.YoPuzzle;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

public class LevelSelectPanel
{
	/**
	 * Maps gallery position to level id. Position 0 holds level 6, so display order differs from
	 * id order, while thumbnails are assigned by position.
	 */
	public final static int []levelIds = 
	{
		6,
		1, 2, 3,
		4, 5,
		7, 8,
	};
	
	private Gallery levelGallery;
	/**
	 * Starts at 0 through the selectDifficulty(0) call in setupDifficulty.
	 */
	private int selectedDifficulty;
	private String []levelNames = null;
	private String []difficultyDescriptions = null;
	private TextSwitcher descriptionSwitcher = null;
	private TextSwitcher titleSwitcher;
	private ViewSwitcher.ViewFactory viewFactory;
	private Button startButton;
	private Button expertStartButton;
	private Button prevButton;
	private Button nextButton;
	private final Handler handler;
	
	public LevelSelectPanel(Context context, View rootView, Handler handler)
	{
		ImageButton imageButton;
		Button button;
		
		this.handler = handler;
		
		imageButton = (ImageButton)rootView.findViewById(ViewIds.infoButton);
		// clickListener is a field initializer, so it is already set when the constructor body
		// runs, even though it is declared further down.
		imageButton.setOnClickListener(this.clickListener);
		button = (Button)rootView.findViewById(ViewIds.backButton);
		// The back button is optional in the layout; the other buttons are required.
		if(button != null)
			button.setOnClickListener(this.clickListener);
		
		button = (Button)rootView.findViewById(ViewIds.startButton);
		button.setOnClickListener(this.clickListener);
		this.startButton = button;
		
		button = (Button)rootView.findViewById(ViewIds.expertStartButton);
		button.setOnClickListener(this.clickListener);
		this.expertStartButton = button;
		
		button = (Button)rootView.findViewById(ViewIds.prevButton);
		button.setOnClickListener(this.clickListener);
		this.prevButton = button;
		
		button = (Button)rootView.findViewById(ViewIds.nextButton);
		button.setOnClickListener(this.clickListener);
		this.nextButton = button;
		
		// Each TextSwitcher calls makeView for its two children, so both switchers get centered
		// text in the switcher style.
		this.viewFactory = new ViewSwitcher.ViewFactory()
		{
			@Override
			public View makeView()
			{
				TextView textView;
				
				textView = new TextView(context);
				textView.setTextAppearance(context, TextStyles.switcherText);
				textView.setGravity(Gravity.CENTER);
				
				return textView;
			}
		};
		
		setupGallery(context, rootView);
		setupDifficulty(context, rootView);
	}

	private int getLevelId()
	{
		// For example, position 1 gives level id 1 and position 0 gives level id 6.
		return levelIds[this.levelGallery.getSelectedItemPosition()];
	}
	
	private int getDifficulty()
	{
		return this.selectedDifficulty;
	}
	
	private void setupDifficulty(Context ctx, View rootView)
	{
		Resources resources;
		int []ids = {
			ViewIds.difficultyNormal, ViewIds.difficultyHard, ViewIds.difficultyExpert
		};
		int []values = {
			0,
			1,
			2
		};
		resources = ctx.getResources();
		
		this.difficultyDescriptions = resources.getStringArray(MiscIds.difficultyDescriptions);
		this.descriptionSwitcher = (TextSwitcher)rootView.findViewById(ViewIds.difficultySwitcher);
		this.descriptionSwitcher.setFactory(viewFactory);
		// Checks the radio whose value matches 0, the normal difficulty.
		bindRadios(rootView, ids, values, 0);
		
		selectDifficulty(0);
	}
	
	/**
	 * Pairs each radio id with a value to pick the one to check; mismatched array lengths bind
	 * nothing. All radios share clickListener, which maps the view id back to a difficulty.
	 */
	private void bindRadios(View rootView, int []ids, int []values, int defaultValue)
	{
		if(ids.length != values.length)
		{
			return;
		}
		
		for(int i = 0; i < values.length; i++)
		{
			RadioButton radio;
			
			radio = (RadioButton)rootView.findViewById(ids[i]);
			radio.setOnClickListener(this.clickListener);
			if(values[i] == defaultValue)
				radio.setChecked(true);
		}
	}

	private void setupGallery(Context ctx, View rootView)
	{
		Resources resources;
		ImageGalleryAdapter adapter;
		
		resources = ctx.getResources();
		
		this.levelNames = resources.getStringArray(MiscIds.levelNames);
		this.titleSwitcher = (TextSwitcher)rootView.findViewById(ViewIds.levelTitleSwitcher);
		this.titleSwitcher.setFactory(this.viewFactory);
		
// >>>>> Gallery
        this.levelGallery = (Gallery)rootView.findViewById(ViewIds.levelGallery);
		
		adapter = new ImageGalleryAdapter(ctx);
		for(int i = 0; i < levelIds.length; i++)
		{
			// Position i gets drawable levelThumbnailFirst + i, so the thumbnail ids must be
			// consecutive and in gallery order.
			adapter.addItem(DrawableIds.levelThumbnailFirst + i);
		}
		adapter.setItemSize(100, 100);
		this.levelGallery.setAdapter(adapter);
		this.levelGallery.setClickable(true);
		this.levelGallery.setFocusable(true);
		this.levelGallery.setFocusableInTouchMode(true);
		this.levelGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView parent, View view, int position, long id)
			{
				int levelId;
				
				levelId = levelIds[position];
				// The name is found by level id, not position: position 0 gives id 6 and reads
				// levelNames[5].
				titleSwitcher.setText(levelNames[levelId - 1]);
				
				// Position 0 disables prev and the last position, 7 with eight levels, next, each
				// enabling the other; positions in between enable both.
				if(position < 1)
				{
					prevButton.setEnabled(false);
					nextButton.setEnabled(true);
				}
				else if(position > levelIds.length - 2)
				{
					prevButton.setEnabled(true);
					nextButton.setEnabled(false);
				}
				else
				{
					prevButton.setEnabled(true);
					nextButton.setEnabled(true);
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView view)
			{
			}
		});
		this.levelGallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id)
			{
				// Tapping an item only plays a sound; title and button updates come from
				// onItemSelected.
				SoundManager.playSoundEffect(2);
			}
		});
// <<<<< Gallery
	}

	// Moves the gallery by one item by simulating a D-pad key press
	private int scrollGallery(Gallery gallery, boolean isForward)
	{
		KeyEvent keyEvent;
		int keyCode;
		
		// The event itself carries KEYCODE_UNKNOWN; the direction comes from the keyCode argument
		// passed to onKeyDown.
		keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN);
		keyCode = (isForward ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT);
		gallery.onKeyDown(keyCode, keyEvent);
		
		return gallery.getSelectedItemPosition();
	}
	
	private void selectDifficulty(int difficulty)
	{
		// Values of 3 or more are ignored, which keeps the description index inside the
		// three-entry range the radios use.
		if(difficulty >= 3)
			return;
		
		this.selectedDifficulty = difficulty;
		this.descriptionSwitcher.setText(this.difficultyDescriptions[difficulty]);
		
		// Expert (2) swaps the normal start button for the expert one, so exactly one start button
		// is visible.
		if(difficulty == 2)
		{
			this.startButton.setVisibility(View.GONE);
			this.expertStartButton.setVisibility(View.VISIBLE);
		}
		else
		{
			this.startButton.setVisibility(View.VISIBLE);
			this.expertStartButton.setVisibility(View.GONE);
		}
	}
	
	private final View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			int viewId;
			
			// Every click plays the sound first, including clicks whose id matches no branch.
			SoundManager.playSoundEffect(2);
			viewId = view.getId();
			
			if(viewId == ViewIds.backButton)
			{
				handler.sendEmptyMessage(5);
			}
			else if(viewId == ViewIds.startButton)
			{
				GameParams params;
				Message msg;
				
				params = new GameParams();
				// The normal start sends message 0 with level id and difficulty. The expert and
				// info branches below pass only the level id.
				params.levelId = getLevelId();
				params.difficulty = getDifficulty();
				
				msg = new Message();
				msg.what = 0;
				msg.obj = params;
				
				handler.sendMessage(msg);
			}
			else if(viewId == ViewIds.expertStartButton)
			{
				YoPuzzle.sendMessage(handler, 1, 3, getLevelId());
			}
			else if(viewId == ViewIds.infoButton)
			{
				YoPuzzle.sendMessage(handler, 1, 8, getLevelId());
			}
			else if(viewId == ViewIds.difficultyNormal)
			{
				selectDifficulty(0);
			}
			else if(viewId == ViewIds.difficultyHard)
			{
				selectDifficulty(1);
			}
			else if(viewId == ViewIds.difficultyExpert)
			{
				selectDifficulty(2);
			}
			else if(viewId == ViewIds.nextButton)
			{
				scrollGallery(levelGallery, true);
			}
			else if(viewId == ViewIds.prevButton)
			{
				scrollGallery(levelGallery, false);
			}
		}
	};
}

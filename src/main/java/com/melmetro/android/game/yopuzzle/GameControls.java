/*
 * Keeps the puzzle setup chosen on screen (piece size, piece limit, mode page, hint mode, board
 * mode) and previews it live in a PuzzleView that is added to the board container. One click
 * listener serves all the buttons: the size and limit buttons change a field, refresh the matching
 * ViewFlipper text and call setLayout on the board, while start and reset only post messages to
 * the caller's Handler. setMode loads the per-level ranges and panel visibility. It needs the
 * views bound first, so the constructor calls bindViews before setMode.
 */
package com.melmetro.android.game.yopuzzle;

import app.constants.Defaults;
import app.constants.GameParams;
import app.constants.SoundManager;
import app.constants.StringIds;
import app.constants.ViewIds;
import app.ui.PuzzleView;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

public class GameControls
{
	//-- Fields:
	private Context context;
	/**
	 * Receives what 0 with a GameParams in obj when start is pressed, and an empty what 5 for
	 * reset.
	 */
	private Handler handler;
	private View rootView;
	private ViewFlipper pageFlipper;
	private PuzzleView boardView;
	private ViewFlipper modeFlipper;
	private ViewFlipper sizeFlipper;
	private ViewFlipper limitFlipper;
	private LinearLayout leftPanel;
	private LinearLayout rightPanel;
	/**
	 * Columns and rows are only ever changed together by the same amount.
	 */
	private int columns = 3;
	private int rows = 3;
	private int minSize;
	private int maxSize;
	/**
	 * -1 is shown with the unlimited label; adjustLimit keeps the value within -1 to 40.
	 */
	private int limit = -1;
	private int boardMode = 0;
	private int hintMode = 2;
	private int flipIndex = 0;
	private int level = -1;
	
	private View.OnClickListener clickHandler = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Sound effect 2 plays for every click, before the id is checked, even for ids that
			// match no branch.
			SoundManager.playSoundEffect(2);
			int id = v.getId();
			if(id == ViewIds.startButtonId)
			{
				// Snapshot of the current fields; difficulty is always 2 for games started here.
				GameParams params = new GameParams();
				params.limit = limit;
				params.flipIndex = flipIndex;
				params.hintMode = hintMode;
				params.columns = columns;
				params.rows = rows;
				params.difficulty = 2;
				params.levelId = level;
				params.boardMode = boardMode;
				Message msg = new Message();
				msg.what = 0;
				msg.obj = params;
				handler.sendMessage(msg);
			}
			else if(id == ViewIds.resetButtonId)
				handler.sendEmptyMessage(5);
			else if(id == ViewIds.sizeDownButtonId)
				adjustSize(-1);
			else if(id == ViewIds.sizeUpButtonId)
				adjustSize(+1);
			else if(id == ViewIds.limitDownButtonId)
				adjustLimit(-1);
			else if(id == ViewIds.limitUpButtonId)
				adjustLimit(+1);
			else if(id == ViewIds.modePrevButtonId)
				flipIndex = cycleFlipper(modeFlipper, false);
			else if(id == ViewIds.modeNextButtonId)
				flipIndex = cycleFlipper(modeFlipper, true);
		}
	};
	
	//-- Constructor:
	GameControls(Context context, View view, Handler handler, int level)
	{
		this.context = context;
		this.handler = handler;
		bindViews(view);
		// setMode returns at once when level equals the field, which starts at -1, so any level
		// given here sets the sizes and the size and limit text.
		setMode(level);
	}
	
	//-- Setup:
	private void bindViews(View view)
	{
		rootView = view;
		// The reset button may be absent from the layout and is null-checked; every other button
		// is required.
		Button btn = (Button)(rootView.findViewById(ViewIds.resetButtonId));
		if(btn != null) btn.setOnClickListener(clickHandler);
		btn = (Button)(rootView.findViewById(ViewIds.startButtonId));
		btn.setOnClickListener(clickHandler);
		btn = (Button)(rootView.findViewById(ViewIds.sizeDownButtonId));
		btn.setOnClickListener(clickHandler);
		btn = (Button)(rootView.findViewById(ViewIds.sizeUpButtonId));
		btn.setOnClickListener(clickHandler);
		btn = (Button)(rootView.findViewById(ViewIds.limitUpButtonId));
		btn.setOnClickListener(clickHandler);
		btn = (Button)(rootView.findViewById(ViewIds.limitDownButtonId));
		btn.setOnClickListener(clickHandler);
		btn = (Button)(rootView.findViewById(ViewIds.modeNextButtonId));
		btn.setOnClickListener(clickHandler);
		btn = (Button)(rootView.findViewById(ViewIds.modePrevButtonId));
		btn.setOnClickListener(clickHandler);
		modeFlipper = (ViewFlipper)rootView.findViewById(ViewIds.modeFlipperId);
		sizeFlipper = (ViewFlipper)rootView.findViewById(ViewIds.sizeFlipperId);
		limitFlipper = (ViewFlipper)rootView.findViewById(ViewIds.limitFlipperId);
		leftPanel = (LinearLayout)rootView.findViewById(ViewIds.leftPanelId);
		rightPanel = (LinearLayout)rootView.findViewById(ViewIds.rightPanelId);
		FrameLayout layout = (FrameLayout)rootView.findViewById(ViewIds.boardContainerId);
		// The preview starts from the field defaults: 3 x 3, unlimited (-1), board mode 0.
		boardView = new PuzzleView(context);
		boardView.setLayout(columns, rows, limit, boardMode);
		layout.addView(boardView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	//-- Piece size --
	private void adjustSize(int amount)
	{
		columns += amount;
		rows += amount;
		// Below the minimum wraps to the maximum, above the maximum wraps to the minimum
		if(columns < minSize || rows < minSize)
			columns = rows = maxSize;
		else if(columns > maxSize || rows > maxSize)
			columns = rows = minSize;
		updateSizeText();
		// Every size change, including adjustSize(0), pushes the full current settings to the
		// board.
		boardView.setLayout(columns, rows, limit, boardMode);
	}
    
    //-- Piece count --
	private void adjustLimit(int amount)
	{
		limit += amount;
		// Wraps at both ends: 40 + 1 gives -1 (unlimited), and -1 - 1 gives 40.
		if(limit < -1) limit = 40; 
		if(limit > 40) limit = -1;
		updateLimitText();
		boardView.setLayout(columns, rows, limit, boardMode);
	}
    
    private void updateSizeText()
	{
    	// Child 1 holds the text when columns and rows differ and child 0 when they match; e.g. 4
    	// and 4 gives "4 x 4 (16)" on child 0.
    	int i = columns != rows ? 1 : 0;
		String msg = String.format("%d x %d (%d)", columns, rows, columns * rows);
		((TextView)(sizeFlipper.getChildAt(i))).setText(msg);
		sizeFlipper.setDisplayedChild(i);
	}
    
    private void updateLimitText()
	{
    	// Even limits use child 0 and odd ones child 1, so each step moves to the other child; -1
    	// % 2 is -1 in Java, so -1 is forced to child 1.
    	int i = limit%2;
		String msg;
		if(limit == -1)
		{
			i = 1;
			msg = context.getString(StringIds.unlimitedLabel);
		}
		else
			msg = String.valueOf(limit);
		((TextView)(limitFlipper.getChildAt(i))).setText(msg);
		limitFlipper.setDisplayedChild(i);
	}
	
	//-- Mode selection --
	private int cycleFlipper(ViewFlipper flipper, boolean next)
	{
		// Halts any automatic flipping so the displayed child changes only through these calls.
		flipper.stopFlipping();
		int i = flipper.getDisplayedChild();
		int tot = flipper.getChildCount();
		if(next)
		{
			// Wraps around: with 3 children, next from index 2 goes to 0 and previous from 0 goes
			// to 2.
			if(i+1 >= tot)
				flipper.setDisplayedChild(0);
			else
				flipper.showNext();
		}
		else
		{
			i--;
			if(i < 0)
				flipper.setDisplayedChild(tot-1);
			else
				flipper.showPrevious();
		}
		// The caller stores this index as flipIndex, which start sends in GameParams.
		return flipper.getDisplayedChild();
	}
	
	public void setMode(int level)
	{
		// Calling again with the same level changes nothing, so the mode page and panels keep
		// their state.
		if(level == this.level) return;
		this.level = level;
		leftPanel.setVisibility(View.VISIBLE);
		rightPanel.setVisibility(View.VISIBLE);
		modeFlipper.setDisplayedChild(0);
		if(pageFlipper != null)
			pageFlipper.setDisplayedChild(0);
		flipIndex = 0;
		hintMode = 2;
		maxSize = Defaults.DEFAULT_MAX_SIZE;
		minSize = Defaults.DEFAULT_MIN_SIZE;
		// Levels 1 and 6 widen the size range; 2, 3, 4, 7, 8 fix the limit at 0 and hide both
		// panels; 5 fixes it at 0 and hides only the right panel.
		switch(level)
		{
			case 1:
			case 6:
				boardMode = 1;
				maxSize = Defaults.DEFAULT_LARGE_MAX_SIZE;
				break;
				
			case 2:
			case 3:
			case 4:
			case 7:
			case 8:
				limit = 0;
				boardMode = 0;
				leftPanel.setVisibility(View.GONE);
				rightPanel.setVisibility(View.GONE);
				break;
				
			case 5:
				limit = 0;
				boardMode = 0;
				rightPanel.setVisibility(View.GONE);
				break;
				
			// Any other level keeps the limit and board mode left from before.
			default: 
				break;
		}
		updateLimitText();
		updateSizeText();
		// Re-checks the current size against the new range: a size above the new maximum wraps to
		// the minimum.
		adjustSize(0);
		boardView.setLayout(columns, rows, limit, boardMode);
	}	
}

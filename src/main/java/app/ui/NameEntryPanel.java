/*
 * Handles score name entry after a game: buttons post handler messages, and submit validates the
 * trimmed name before calling game.submitScore. A ViewFlipper shows one of four children: name
 * input, sending, sent or failed. setupView(true) either resubmits a saved name right away or
 * prefills the edit box with game.saver.name. showRetry and showDone then move the flipper to the
 * failed or sent child once the submission outcome is known.
 */
package app.ui;

import app.constants.LayoutIds;
import app.constants.SoundManager;
import app.constants.StringIds;
import app.constants.UrlUtils;
import app.constants.ViewIds;

import com.melmetro.android.game.yopuzzle.GameLaunchInfo;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

public class NameEntryPanel
{
	private final Handler handler;
	private View panelView;
	private Context context;
	/**
	 * Flipper child indexes; they must match the children's order in the layout.
	 */
	private final int childNameInput = 0;
	private final int childSending = 1;
	private final int childSent = 2;
	private final int childSendFailed = 3;
	private GameLaunchInfo game;
	
	public NameEntryPanel(Context ctx, Handler hndl, GameLaunchInfo gameNode)
	{
		this.context = ctx;
		this.game = gameNode;
		this.handler = hndl;
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			int viewId = view.getId();
			
			if(viewId == ViewIds.playAgainButton)
			{
				handler.sendEmptyMessage(27);
			}
			else if(viewId == ViewIds.rankingButton)
			{
				handler.sendEmptyMessage(25);
			}
			else if(viewId == ViewIds.menuButton)
			{
				handler.sendEmptyMessage(20);
			}
			else if(viewId == ViewIds.submitButton)
			{
				EditText editName = (EditText)panelView.findViewById(ViewIds.nameEdit);
				String nameValue = editName.getText().toString().trim();
				ViewFlipper flipper;

				// The trimmed length decides the outcome: 0 gives the empty-name toast, 1 or 2 or
				// more than 30 gives the length toast. For example "  ab " trims to 2 and is
				// rejected, while "abc" is submitted.
				if(nameValue.length() == 0)
				{
					Toast.makeText(context,  StringIds.nameEmpty, Toast.LENGTH_SHORT).show();
				}
				else if(nameValue.length() < 3 ||
						nameValue.length() > 30)
				{
					Toast.makeText(context,  StringIds.nameLengthInvalid, Toast.LENGTH_SHORT).show();
				}
				else
				{
					flipper = (ViewFlipper)panelView.findViewById(ViewIds.panelFlipper);
					flipper.setDisplayedChild(childSending);
					// Hides the submit button so a second tap cannot resubmit while sending;
					// showRetry makes it visible again.
					view.setVisibility(View.GONE);
					game.submitScore(nameValue, handler);
				}
			}
			
			SoundManager.playSoundEffect(2);
		}
	};
	
	public View getPanel()
	{
		return this.panelView;
	}
    
	public void setupView(boolean useClientService)
	{
		Button button;
		
		if(this.panelView == null)
		{
			this.panelView = ((LayoutInflater)context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutIds.nameEntryPanel, null, false);
		}
		
		this.panelView.setFocusable(false);
		this.panelView.setFocusableInTouchMode(false);
		this.panelView.setClickable(true);
		
		button = (Button)this.panelView.findViewById(ViewIds.playAgainButton);
		if(button != null)
			button.setOnClickListener(this.clickListener);
		button = (Button)this.panelView.findViewById(ViewIds.rankingButton);
		if(button != null)
			button.setOnClickListener(this.clickListener);
		button = (Button)this.panelView.findViewById(ViewIds.menuButton);
		if(button != null)
			button.setOnClickListener(this.clickListener);

		// Without the client service, the submit button and flipper keep their layout defaults.
		if(useClientService)
		{
			Button sendButton;
			ViewFlipper flipper;
			TextView editName;
			String prevName;
			
			sendButton = (Button)this.panelView.findViewById(ViewIds.submitButton);
			if(sendButton != null)
			{
				sendButton.setVisibility(View.VISIBLE);
				sendButton.setOnClickListener(this.clickListener);
			}

			flipper = (ViewFlipper)this.panelView.findViewById(ViewIds.panelFlipper);
			flipper.setVisibility(View.VISIBLE);
			flipper.setDisplayedChild(childNameInput);
			
			editName = (EditText)this.panelView.findViewById(ViewIds.nameEdit);
			prevName = UrlUtils.getSavedName();
			// With a saved name, the input step is skipped and the score is sent at once.
			if(prevName != null)
			{
				flipper.setDisplayedChild(childSending);
				
				this.game.submitScore(prevName, handler);
			}
			else
			{
				editName.setText(this.game.saver.name);
			}
		}
	}

	public void showRetry()
	{
		ViewFlipper flipper;
		Button button;
		
		flipper = (ViewFlipper)this.panelView.findViewById(ViewIds.panelFlipper);
		flipper.setDisplayedChild(childSendFailed);
		button = (Button)this.panelView.findViewById(ViewIds.submitButton);
		button.setVisibility(View.VISIBLE);
	}
	
	public void showDone()
	{
		ViewFlipper flipper;
		
		flipper = (ViewFlipper)this.panelView.findViewById(ViewIds.panelFlipper);
		flipper.setDisplayedChild(childSent);
	}
}

/*
 * Builds the result panel shown after a stage clear. It inflates the panel once, wires every
 * button to one listener that posts a message per button, and picks visible buttons from the game
 * number and ConfigStore flags. On wide screens the visible buttons other than continue get
 * alternating margins, and the steps and clear time are printed. The toggled flag set by
 * showResult keeps setContinueVisible from showing continue until a later showResult passes false.
 * The setters need showResult to have run first, since they read panelView.
 */
package app.ui;

import app.constants.ConfigStore;
import app.constants.SoundManager;
import app.constants.StringIds;
import app.constants.ViewIds;
import app.constants.LayoutIds;

import app.util.DisplayUtil;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ResultPanel
{
	private final Context context;
	private final Handler handler;
	private final ConfigStore options;
	private View panelView;
	
	public ResultPanel(Context ctx, Handler hndl, ConfigStore opts)
	{
		this.context = ctx;
		this.handler = hndl;
		this.options = opts;
	}
	
	/**
	 * Set from each showResult; while true, setContinueVisible refuses to show the continue
	 * button.
	 */
	private boolean toggled = false;
	
	private final View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			int viewId = view.getId();
			
			if(viewId == ViewIds.continueButton)
			{
				handler.sendEmptyMessage(16);
			}
			else if(viewId == ViewIds.undoButton)
			{
				handler.sendEmptyMessage(17);
			}
			else if(viewId == ViewIds.retryButton)
			{
				handler.sendEmptyMessage(23);
			}
			else if(viewId == ViewIds.hintButton)
			{
				handler.sendEmptyMessage(18);
			}
			else if(viewId == ViewIds.closeButton)
			{
				handler.sendEmptyMessage(-1);
			}
			else if(viewId == ViewIds.nextStageButton)
			{
				handler.sendEmptyMessage(32);
			}
			// The sound plays after the message is posted, for every button.
			SoundManager.playSoundEffect(2);
		}
	};
	
	public View getPanel()
	{
		return this.panelView;
	}
    
	public void showResult(int game, boolean isToggled, int steps, int clearTime)
	{
		Button button;
		TextView textView;
		
		this.toggled = isToggled;
		
		if(this.panelView == null)
		{
			this.panelView = ((LayoutInflater)context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutIds.resultPanel, null, false);
		}
		
		this.panelView.setFocusable(false);
		this.panelView.setFocusableInTouchMode(false);
		this.panelView.setClickable(true);
		
		button = (Button)this.panelView.findViewById(ViewIds.undoButton);
		if(button != null)
			button.setOnClickListener(this.clickListener);
		button = (Button)this.panelView.findViewById(ViewIds.retryButton);
		if(button != null)
			button.setOnClickListener(this.clickListener);
		button = (Button)this.panelView.findViewById(ViewIds.hintButton);
		if(button != null)
			button.setOnClickListener(this.clickListener);
		button = (Button)this.panelView.findViewById(ViewIds.continueButton);
		if(button != null)
			button.setOnClickListener(this.clickListener);
		button = (Button)this.panelView.findViewById(ViewIds.nextStageButton);
		if(button != null)
			button.setOnClickListener(this.clickListener);
		button = (Button)this.panelView.findViewById(ViewIds.closeButton);
		if(button != null)
			button.setOnClickListener(this.clickListener);

		// Games 6 and 1 always show next stage and show retry only when showRetry is set; every
		// other game hides both.
		if(game == 6 || game == 1)
		{
			this.panelView.findViewById(ViewIds.retryButton).setVisibility(
					this.options.showRetry ? View.VISIBLE : View.GONE);
			this.panelView.findViewById(ViewIds.nextStageButton).setVisibility(View.VISIBLE);
		}
		else
		{
			this.panelView.findViewById(ViewIds.retryButton).setVisibility(View.GONE);
			this.panelView.findViewById(ViewIds.nextStageButton).setVisibility(View.GONE);
		}
		this.panelView.findViewById(ViewIds.undoButton).setVisibility(
				this.options.showUndo ? View.VISIBLE : View.GONE);
		this.panelView.findViewById(ViewIds.hintButton).setVisibility(
				this.options.showHint ? View.VISIBLE : View.GONE);
		
		// 表示中のボタンに左右交互の余白を付ける
		if(DisplayUtil.isWideScreen())
		{
			LinearLayout layout = (LinearLayout)this.panelView.findViewById(ViewIds.resultButtons);
			if(layout != null)
			{
				Resources resources = context.getResources();
				DisplayMetrics metrics = resources.getDisplayMetrics();
				// Converts dp to pixels: at density 2.0 the margins are 96 and 32 pixels.
				int margin_far = (int)(48 * metrics.density);
				int margin_narrow = (int)(16 * metrics.density);
				int cnt = layout.getChildCount();
				int drawn = 0;
				for(int i = 0; i < cnt; i++)
				{
					View child = layout.getChildAt(i);
					
					// 続行ボタンは対象外
					if(child.getId() == ViewIds.continueButton)
						continue;
					
					if(!(child instanceof Button))
						continue;
					
					if(child.getVisibility() != View.VISIBLE)
						continue;

					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)child.getLayoutParams();
					// drawn counts only buttons that passed the filters, so hidden buttons do not
					// break the pattern. The 1st and 3rd get 48dp left and 16dp right, and the 2nd
					// the reverse.
					if(drawn % 2 == 0)
					{
						params.setMargins(margin_far, params.topMargin, margin_narrow, params.bottomMargin);
					}
					else
					{
						params.setMargins(margin_narrow, params.topMargin, margin_far, params.bottomMargin);
					}
					// Changed layout params only take effect after a new layout pass.
					child.requestLayout();
					
					drawn++;
				}
			}
		}
		
		textView = (TextView)this.panelView.findViewById(ViewIds.resultText);
		// For 42 steps and a time of 90 the text is the steps label followed by 42, a line break,
		// then the time label followed by 90.
		textView.setText(context.getString(StringIds.stepsLabel) + steps
				 + "\n" + context.getString(StringIds.timeLabel) + clearTime);

		setContinueVisible(!this.toggled);
	}
	
	public void setUndoVisible(boolean isVisible)
	{
		Button button;

		button = (Button)this.panelView.findViewById(ViewIds.undoButton);
		button.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	public void setContinueVisible(boolean isVisible)
	{
		Button button;

		// While toggled, requests to show continue are ignored, but hiding it still works.
		if(this.toggled && isVisible)
			return;
		
		button = (Button)this.panelView.findViewById(ViewIds.continueButton);
		button.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	public void setRetryVisible(boolean isVisible)
	{
		Button button;

		button = (Button)this.panelView.findViewById(ViewIds.retryButton);
		button.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}
}

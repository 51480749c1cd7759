/*
 * Shows a text message in a panel that is inflated once and reused, with a ViewFlipper switched
 * from child 0 to child 1 when a message arrives. setupView must run before showMessage or
 * getPanel, since it creates panelView. Text that contains a matching open and close HTML tag pair
 * is rendered as HTML with tappable links; other text is shown as is.
 */
package app.ui;

import app.constants.LayoutIds;
import app.constants.SoundManager;
import app.constants.ViewIds;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.regex.Pattern;

public class MessagePanel
{
	private final Handler handler;
    private View panelView;
    private Context context;
    /**
     * Matches a lowercase opening tag followed by the same-named closing tag, such as "<b>hi</b>";
     * the \1 backreference requires the names to match. A lone "<br>" does not match, and ".*?"
     * does not cross line breaks.
     */
    private final Pattern htmlPattern = Pattern.compile("<([a-z][a-z0-9]*)\\b[^>]*>.*?</\\1>");
    
	public MessagePanel(Context ctx, Handler hndl)
	{
		this.context = ctx;
		this.handler = hndl;
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			int viewId = view.getId();
			
			if(viewId == ViewIds.closeButton)
			{
				// Close sends empty message -1 to the handler.
				handler.sendEmptyMessage(-1);
			}
			
			SoundManager.playSoundEffect(2);
		}
	};
	
	public View getPanel()
	{
		return this.panelView;
	}
    
	public void setupView()
	{
		// Inflated only on the first call; later calls reuse the view and reset the flipper to
		// child 0.
		if(this.panelView == null)
		{
			this.panelView = ((LayoutInflater)context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutIds.messagePanel, null, false);
		}
		
		this.panelView.setFocusable(false);
		this.panelView.setFocusableInTouchMode(false);
		this.panelView.setClickable(true);
		
		{
			ViewFlipper flipper;
			flipper = (ViewFlipper)this.panelView.findViewById(ViewIds.panelFlipper);
			flipper.setDisplayedChild(0);
		}
		{
			Button button;
			button = (Button)this.panelView.findViewById(ViewIds.closeButton);
			button.setOnClickListener(this.clickListener);
		}
	}

	public void showMessage(String message)
	{
		TextView textView;
		ViewFlipper flipper;
		
		textView = (TextView)this.panelView.findViewById(ViewIds.messageText);
		
        if(htmlPattern.matcher(message).find())
        {
        	textView.setText(Html.fromHtml(message));
        	// LinkMovementMethod makes links in the HTML text respond to taps.
        	textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else
        {
        	textView.setText(message);
        }
        
		flipper = (ViewFlipper)this.panelView.findViewById(ViewIds.panelFlipper);
		flipper.setDisplayedChild(1);
	}
}

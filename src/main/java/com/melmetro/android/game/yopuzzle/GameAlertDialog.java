package com.melmetro.android.game.yopuzzle;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Dialog whose buttons and back key all report through one DialogInterface.OnClickListener. The
 * "which" value names the source: 1 close button or back key, 2 positive text button, 3 negative
 * text button, 4 the website button.
 */
public class GameAlertDialog extends Dialog
{
	private int type;
	private DialogInterface.OnClickListener clickListener;
	
	public GameAlertDialog(Context context, int theme)
	{
		super(context, theme);
	}
	
	public int getType()
	{
		return type;
	}
	
	/**
	 * The window is built not focusable and takes focus once shown, so that the back key reaches
	 * onKeyDown.
	 */
	@Override
	public void show()
	{
		super.show();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	}
	
	public void setClickListener(DialogInterface.OnClickListener listener)
	{
		this.clickListener = listener;
	}
	
	/**
	 * Every key is reported as handled. Only back has an effect, and it sends which=1, the same as
	 * the close button.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Report the back key like the close button
			if(clickListener != null)
				clickListener.onClick(this, 1);
			dismiss();
		}
		return true;
	}
	
	//-- Dialog Builder --------------------------------------------------------
	
	public static class DialogBuilder
	{
		private Context context;
	    private String title;
	    private String message;
	    private String positiveText;
	    private String negativeText;
	    private View contentView;
	    /**
	     * The dialog defaults to not cancelable and the close button to hidden.
	     */
	    private boolean cancelable = false;
	    private DialogInterface.OnClickListener listener;
	    private Button websiteButton = null;
	    private boolean closeVisible = false;
	    
	    public DialogBuilder(Context context)
	    {
	        this.context = context;
	    }
	    /**
	     * Set the Dialog message from String
	     */
	    public DialogBuilder setMessage(String message)
	    {
	        this.message = message;
	        return this;
	    }
	    
	    public DialogBuilder setCancelable(boolean value)
	    {
	    	this.cancelable = value;
	    	return this;
	    }
	    
	    /**
	     * Set a custom content view for the Dialog.
	     * If a message is set, the contentView is not
	     * added to the Dialog...
	     */
	    public DialogBuilder setContentView(View v)
	    {
	        this.contentView = v;
	        return this;
	    }
	    
	    /**
	     * Set the positive button text from a string resource
	     */
	    public DialogBuilder setPositiveButton(int textId)
	    {
	        this.positiveText = (String)this.context.getText(textId);
	        return this;
	    }
	    /**
	     * Set the positive button text
	     */
	    public DialogBuilder setPositiveButtonText(String positiveButtonText)
	    {
	        this.positiveText = positiveButtonText;
	        return this;
	    }
	    /**
	     * Set the negative button text from a string resource
	     */
	    public DialogBuilder setNegativeButton(int textId)
	    {
	        this.negativeText = (String)this.context.getText(textId);
	        return this;
	    }
	    /**
	     * Set the negative button text
	     */
	    public DialogBuilder setNegativeButtonText(String negativeButtonText)
	    {
	        this.negativeText = negativeButtonText;
	        return this;
	    }
	    
	    /**
	     * Returns void, unlike the other setters, so it cannot be chained. It must be called
	     * before buildDialog to take effect.
	     */
	    public void setCloseVisible(boolean visible)
	    {
	    	this.closeVisible = visible;
	    }
	    
	    /**
	     * Set the Dialog title from String
	     */
	    public DialogBuilder setTitle(String title)
	    {
	        this.title = title;
	        return this;
	    }
	    
	    //------------------------------------------------------------------------
	    
	    public GameAlertDialog buildDialog(int type, boolean showWebsiteButton)
	    {
	    	
	        LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View layout = inflater.inflate(app.constants.LayoutIds.dialogLayout, null);
	        final GameAlertDialog dialog = new GameAlertDialog(this.context, app.constants.Styles.dialogTheme);
	        dialog.type = type;
	        dialog.addContentView(layout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
	                ViewGroup.LayoutParams.WRAP_CONTENT));
	        
	        // set the dialog title
	        ((TextView)layout.findViewById(app.constants.ViewIds.dialogTitleId)).setText(this.title);
	        
	        View.OnClickListener clickHandler = new View.OnClickListener()
	        {
	        	public void onClick(View v)
	        	{
	        		// Every view wired to this handler must carry an Integer tag first, or
	        		// unboxing here throws. The listener runs before dismiss, so the dialog is
	        		// still showing when it is called.
	        		int which = (Integer)v.getTag();
	        		if(dialog.clickListener != null)
	                	dialog.clickListener.onClick(dialog, which);
	                dialog.dismiss();
	        	}
	        };
	        
	        ImageButton closeButton = (ImageButton)layout.findViewById(app.constants.ViewIds.closeButtonId);
	        // The close button is the only view here allowed to be missing from the layout. The
	        // title, both text buttons and negativeButtonId are used without a null check.
	        if(closeButton != null)
	        {
	        	if(this.closeVisible)
	        	{
	        		closeButton.setTag(1);
		        	closeButton.setOnClickListener(clickHandler);
		        	closeButton.setVisibility(View.VISIBLE);
	        	}
	        	else
	        		closeButton.setVisibility(View.GONE);
	        }
	        
	        Button positiveButton = (Button)layout.findViewById(app.constants.ViewIds.positiveTextButtonId);
	        if(this.positiveText != null)
	        {
	        	positiveButton.setText(this.positiveText);
	        	positiveButton.setTag(2);
	        	positiveButton.setOnClickListener(clickHandler);
	        }
	        else
	        	positiveButton.setVisibility(View.GONE);
	        
	        Button negativeButton = (Button)layout.findViewById(app.constants.ViewIds.negativeTextButtonId);
	        if(this.negativeText != null)
	        {
	        	negativeButton.setText(this.negativeText);
	        	negativeButton.setTag(3);
	        	negativeButton.setOnClickListener(clickHandler);
	        }
	        else
	        	negativeButton.setVisibility(View.GONE);
	        
	        // Tagged and wired on every build; only its visibility depends on showWebsiteButton.
	        // The builder field is overwritten each time.
	        this.websiteButton = (Button)layout.findViewById(app.constants.ViewIds.negativeButtonId);
	        this.websiteButton.setTag(4);
	        this.websiteButton.setOnClickListener(clickHandler);
	        this.websiteButton.setVisibility(showWebsiteButton ? View.VISIBLE : View.GONE);
	        
	        // set the contentView
	        if(this.message != null)
	            ((TextView)layout.findViewById(app.constants.ViewIds.messageTextId)).setText(this.message);
	        else if(this.contentView != null)
	        {
	            // if no message set create the dialog using the supplied contentView
	        	((LinearLayout)layout.findViewById(app.constants.ViewIds.contentContainerId)).removeAllViews();
	            ((LinearLayout)layout.findViewById(app.constants.ViewIds.contentContainerId)).addView(this.contentView);
	        }
	        dialog.setContentView(layout);
	        dialog.setCancelable(this.cancelable);
	        // The listener is copied when the dialog is built, so a later setListener on the
	        // builder does not reach a dialog already built.
	        dialog.setClickListener(listener);
	        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	        
	        return dialog;
	    }
	    
	    /**
	     * Builds with showWebsiteButton=false and does not call Dialog.show(), so the caller must
	     * show the returned dialog.
	     */
	    public GameAlertDialog create(int type)
	    {
	        return buildDialog(type, false);
	    }
	    
	    public void setListener(DialogInterface.OnClickListener l)
	    {
	    	listener = l;
	    }
	}
}

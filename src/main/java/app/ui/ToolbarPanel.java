/*
 * Inflates a toolbar layout once at construction and sends a fixed empty message to the Handler
 * for each of its four image buttons: 5, 6, 8 and 20. Every press then plays sound effect 2. hide
 * and show toggle the whole bar, and the fourth button can be removed from it.
 */
package app.ui;

import app.constants.LayoutIds;
import app.constants.SoundManager;
import app.constants.ViewIds;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

public class ToolbarPanel {
  
  /**
   * The listener reads handler at click time; the constructor sets it before any button gets this
   * listener, so it is never read unset.
   */
  private View.OnClickListener clickListener = new View.OnClickListener() {        
    public void onClick(View v) {      
      int id = v.getId();
      if (id == ViewIds.firstImageButton) {
        handler.sendEmptyMessage(5);
      }
      else if (id == ViewIds.secondImageButton) {
        handler.sendEmptyMessage(6);
      }
      else if (id == ViewIds.thirdImageButton) {
        handler.sendEmptyMessage(8);
      }
      else if (id == ViewIds.fourthImageButton) {
        handler.sendEmptyMessage(20);
      }
      SoundManager.playSoundEffect(2);
    }
  };
  
  private final Context context;
  private final Handler handler;
  private final View rootView;
  
  public ToolbarPanel(Context context, Handler handler) {
    super();
    this.context = context;
    this.handler = handler;    

    LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    rootView = inflater.inflate(LayoutIds.toolbar, null, false);
    if (rootView == null) {
      return;
    }
    
    // Missing buttons are skipped, so a layout without one of them still gets the others wired.
    ImageButton b = (ImageButton) rootView.findViewById(ViewIds.firstImageButton);
    if (b != null) {
      b.setOnClickListener(clickListener);
    }
    b = (ImageButton) rootView.findViewById(ViewIds.secondImageButton);
    if (b != null) {
      b.setOnClickListener(clickListener);
    }
    b = (ImageButton) rootView.findViewById(ViewIds.thirdImageButton);
    if (b != null) {
      b.setOnClickListener(clickListener);
    }
    b = (ImageButton) rootView.findViewById(ViewIds.fourthImageButton);    
    if (b != null) {
      b.setOnClickListener(clickListener);
    }   
  }
  
  public View getView() {
    return rootView;
  }
  
  public void hide() {
    // GONE also frees the bar's space in its parent.
    this.rootView.setVisibility(View.GONE);
  }
  
  public void show() {
    this.rootView.setVisibility(View.VISIBLE);
  }
  
  public void setFourthButtonVisible(boolean visible) {
    ImageButton b = (ImageButton) rootView.findViewById(ViewIds.fourthImageButton);
    if (b != null) {
      // GONE rather than INVISIBLE, so the remaining buttons can take the freed space.
      b.setVisibility(visible? View.VISIBLE : View.GONE);
    }
  }
}

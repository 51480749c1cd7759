/*
 * Builds a panel of eight buttons from a layout and turns each press into an empty message on the
 * supplied Handler, followed by sound effect 2. inflateButtons inflates the layout only on its
 * first call and attaches one shared listener to every button it finds. The highlight and
 * visibility methods look buttons up in that inflated view, so inflateButtons must have run before
 * any of them is called. Callers can highlight the third button and hide the second, third or
 * fourth.
 */
package app.ui;

import app.constants.LayoutIds;
import app.constants.SoundManager;
import app.constants.ViewIds;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

public class ActionButtonPanel {
  private Context context;
  private Handler handler;
  private View rootView;  
  
  /**
   * One listener serves all the buttons and picks the message code by view id; for example, the
   * back button sends -1 and the third button sends 28. An id that matches no branch sends
   * nothing, but the sound still plays.
   */
  private View.OnClickListener clickListener = new View.OnClickListener() {        
    public void onClick(View v) {
      int id = v.getId();      
      if (id == ViewIds.backButton) {
        handler.sendEmptyMessage(-1);
      }
      else if (id == ViewIds.firstButton) {
        handler.sendEmptyMessage(14);
      }
      else if (id == ViewIds.fifthButton) {
        handler.sendEmptyMessage(20);
      }
      else if (id == ViewIds.sixthButton) { 
        handler.sendEmptyMessage(21);
      }
      else if (id == ViewIds.secondButton) {
        handler.sendEmptyMessage(22);
      }
      else if (id == ViewIds.seventhButton) {
        handler.sendEmptyMessage(26);
      }
      else if (id == ViewIds.thirdButton) {
        handler.sendEmptyMessage(28);
      }
      else if (id == ViewIds.fourthButton) {
        handler.sendEmptyMessage(29);
      }      
      SoundManager.playSoundEffect(2);
    }
  };
  
  /**
   * Returns null until inflateButtons has run.
   */
  public View getView() {
    return rootView;
  }
  
  public ActionButtonPanel(Context context, Handler handler) {
    super();    
    this.context = context;
    this.handler = handler;
  }
  
  public void inflateButtons() {
    // Inflation happens once; later calls reuse the same view and only set the listeners again,
    // which replaces each button's listener rather than adding a second one.
    if (rootView == null) {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      rootView = inflater.inflate(LayoutIds.actionPanel, null, false);    
    }
    // A clickable root consumes touches on the panel's background, so they do not reach views
    // behind it.
    rootView.setClickable(true);
       
    // Each lookup is null-checked, so a layout that lacks one of the buttons still gets the others
    // wired.
    Button b = (Button) rootView.findViewById(ViewIds.firstButton);
    if (b != null) {
      b.setOnClickListener(clickListener);
    }
    b = (Button) rootView.findViewById(ViewIds.fifthButton);
    if (b != null) {
      b.setOnClickListener(clickListener);
    }
    b = (Button) rootView.findViewById(ViewIds.backButton);
    if (b != null) {
      b.setOnClickListener(clickListener);
    }
    b = (Button) rootView.findViewById(ViewIds.sixthButton);
    if (b != null) {
      b.setOnClickListener(clickListener);
    }
    b = (Button) rootView.findViewById(ViewIds.secondButton);
    if (b != null) {
      b.setOnClickListener(clickListener);
    }
    b = (Button) rootView.findViewById(ViewIds.seventhButton);
    if (b != null) {
      b.setOnClickListener(clickListener);
    }
    b = (Button) rootView.findViewById(ViewIds.thirdButton);
    if (b != null) {
      b.setOnClickListener(clickListener);
    }
    b = (Button) rootView.findViewById(ViewIds.fourthButton);
    if (b != null) {
      b.setOnClickListener(clickListener);
    }    
  }
  
  /**
   * A null button is ignored. select picks the first color string, otherwise the second, and
   * Color.parseColor turns it into the background color.
   */
  public void setButtonHighlighted(Button button, boolean select) {
    if (button == null) {
      return;
    }
   
    String color;
    if (select) { 
      color = "#ffffffff";
    }
    else {
      color = "#00ffffff";      
    }
    
    button.setBackgroundColor(Color.parseColor(color));
    
  }
    
  public void setPrimaryHighlighted(boolean select) {
    Button b = (Button) rootView.findViewById(ViewIds.thirdButton);    
    setButtonHighlighted(b, select);    
  }

  public void setSecondButtonVisible(boolean show) {  
    Button b = (Button) rootView.findViewById(ViewIds.secondButton);
    if (b != null) {
      // INVISIBLE hides the button but keeps its space, so the other buttons do not shift.
      b.setVisibility(show? View.VISIBLE : View.INVISIBLE);
    }
  }
  
  public void setThirdButtonVisible(boolean show) {  
    Button b = (Button) rootView.findViewById(ViewIds.thirdButton);
    if (b != null) {
      b.setVisibility(show? View.VISIBLE : View.INVISIBLE);
    }
  }
  
  public void setFourthButtonVisible(boolean show) {
    Button b = (Button) rootView.findViewById(ViewIds.fourthButton);
    if (b != null) {
      b.setVisibility(show? View.VISIBLE : View.INVISIBLE);
    }  
  }
}

/*
 * Steps an ImageSwitcher, found in a given view, through a fixed set of drawable images, one image
 * per tap. setImageSet builds the set from a numeric choice and shows its first image. Each tap on
 * the switcher advances imageIndex, and the tap that runs past the last image sends message 5 to
 * the Handler once. setImageSet must be called before the first tap.
 */
package app.ui;

import app.constants.DrawableIds;
import app.constants.ViewIds;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

public class ImageSlideshow {
  private int[] imageSet;
  private int imageIndex;
  
  private View rootView;
  private ImageSwitcher imageSwitcher;  
  private Context context;
  private Handler handler;  
  
  public ImageSlideshow(Context context, View rootView, Handler handler) {
    super();    
    this.context = context;
    this.handler = handler;
    this.rootView = rootView;
        
    imageSwitcher = (ImageSwitcher) rootView.findViewById(ViewIds.imageSwitcher);
    // viewFactory is a field initializer, so it is already set here even though it is declared
    // below the constructor.
    imageSwitcher.setFactory(viewFactory);
    imageSwitcher.setOnClickListener(new View.OnClickListener() {
      @Override    
      public void onClick(View v) {
        ImageSwitcher switcher = (ImageSwitcher) v;
        // With a set of three, taps show indices 1 and 2, the third tap reaches 3 and sends 5, and
        // later taps only keep incrementing the index with no effect.
        imageIndex ++;
        if (imageIndex < imageSet.length) {        
          switcher.setImageResource(imageSet[imageIndex]);
        }
        else if (imageIndex == imageSet.length) {
          handler.sendEmptyMessage(5);
        }
      }
    });    
  }
  
  public void setImageSet(int id) {
    int resId = 0;    
    int count = 4;
    
    imageSet = null;
    
    // Sets 3, 5, 7 and 8 hold three images, sets 1, 2, 4 and 6 hold four, and any other id yields
    // an empty set.
    switch (id) {
    case 1:
      resId = DrawableIds.firstSlideSet;
      break;
      
    case 2:
      resId = DrawableIds.secondSlideSet;
      break;
      
    case 3:
      resId = DrawableIds.thirdSlideSet;
      count = 3;
      break;
      
    case 4:
      resId = DrawableIds.fourthSlideSet;
      break;
      
    case 5:
      resId = DrawableIds.fifthSlideSet;
      count = 3;
      break;
      
    case 6:
      resId = DrawableIds.sixthSlideSet;      
      break;
      
    case 7:
      resId = DrawableIds.seventhSlideSet;
      count = 3;
      break;
      
    case 8:
      resId = DrawableIds.eighthSlideSet;
      count = 3;
      break;
      
    default:
      resId = count = 0;
    }
    
    // the images of a set are consecutive resource ids
    imageSet = new int[count];
    for (int i=0; i < count; i++) {
      imageSet[i] = resId + i;
    }

    // An empty set leaves the previous image and index in place; taps then never send the message,
    // because the incremented index is always above zero.
    if (imageSet.length > 0) {
      imageSwitcher.setImageResource(imageSet[0]);    
      imageIndex = 0;
    }
  }
     
  private ViewSwitcher.ViewFactory viewFactory = new ViewSwitcher.ViewFactory() {    
    // ImageSwitcher calls this for each child view it creates; every child fills the switcher and
    // scales its image to fit inside it.
    public View makeView() {
      
      ImageView imageView = new ImageView(context);      
      imageView.setBackgroundColor(Color.TRANSPARENT);
      imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT));
      return imageView;
    }
  };  
}

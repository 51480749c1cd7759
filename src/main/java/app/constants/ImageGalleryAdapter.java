/*
 * Supplies image views for an Android Gallery from a list of drawable resource ids. Items are
 * appended with addItem and sized in pixels scaled by the display density. Each item builds its
 * ImageView on its first getView call and returns that same cached view on every later call,
 * ignoring convertView.
 */
package app.constants;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;

public class ImageGalleryAdapter extends BaseAdapter {
	static class GalleryItem {
		int resId;
		ImageView view;
	}
	
	private final ArrayList items = new  ArrayList(); 
	private final Context context;
	private final float density;
	private int itemWidth;
	private int itemHeight;

	public ImageGalleryAdapter(Context context) {		
		this.context = context;
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		// scaledDensity includes the user's font scale, so item sizes follow the text size setting
		// as well as the screen density.
		density = displayMetrics.scaledDensity;
		
		// The default size is 64x96 units, which at a scaledDensity of 2.0 gives 128x192 pixels.
		itemWidth = (int)(64 * density);
		itemHeight = (int)(96 * density);
	}

	public void addItem(int resId) {
		GalleryItem item = new GalleryItem();
		item.resId = resId;
		items.add(item); 
	}
	
	/**
	 * Only views not yet built take the new size, because getView keeps each item's view after it
	 * first creates it.
	 */
	public void setItemSize(int width, int height) {
		itemWidth = (int)(width * density);
		itemHeight = (int)(height * density);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GalleryItem item = (GalleryItem)items.get(position);
		
		if (item.view == null) {
			ImageView view = new ImageView(context);
			view.setImageResource(item.resId);
			view.setLayoutParams(new Gallery.LayoutParams(itemWidth, itemHeight));
			view.setScaleType(ImageView.ScaleType.FIT_XY);
			view.setBackgroundResource(DrawableIds.galleryItemBackground); 
			
			item.view = view;
		}
		
		return item.view;
	}
}

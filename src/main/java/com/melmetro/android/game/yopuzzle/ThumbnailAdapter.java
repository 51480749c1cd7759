/*
 * Supplies grid cells for downloaded thumbnails, plus one spinner cell at the end while loading is
 * set. addItem appends without notifying, so callers trigger the refresh, while clear and
 * setLoading notify themselves. Bitmaps are recycled only when their item is marked recyclable.
 */
package com.melmetro.android.game.yopuzzle;

import app.constants.LayoutIds;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.ArrayList;

public class ThumbnailAdapter extends BaseAdapter {
	/**
	 * A false recyclable marks a bitmap shared with other items, which clear must not recycle.
	 */
	static public class Thumbnail {
		public Bitmap bitmap;
		public int itemId;
	  public boolean recyclable;
		Thumbnail(Bitmap bitmap, int itemId, boolean recyclable) {
			this.bitmap = bitmap;
			this.itemId = itemId;
			this.recyclable = recyclable;
		}
	}
	
	private final LayoutInflater inflater;

	private ArrayList<Thumbnail> items;
	private Context context;
	private final ProgressBar loadingView;
	private boolean loading;

	public ThumbnailAdapter(Context context) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		items = new ArrayList<>();
		this.context = context;
		
		// One ProgressBar instance serves as the spinner cell for every loading state.
		loadingView = new ProgressBar(this.context);
		loadingView.setIndeterminate(true);
		loading = false;
	}

	public void addItem(Bitmap bitmap, int itemId, boolean recyclable) {
		items.add(new Thumbnail(bitmap, itemId, recyclable));
	}

	public void clear() {
		// The grid is given an empty list and notified before the old bitmaps are recycled.
		ArrayList<Thumbnail> old_items = items;
		items = new ArrayList<>();
		notifyDataSetChanged();

		for (int i = 0; i < old_items.size(); i++) {
			Thumbnail item = old_items.get(i);
			if (item.bitmap != null && item.recyclable) {
				item.bitmap.recycle();
			}
			item.bitmap = null;
		}
		old_items.clear();
	}
	
	public void setLoading(boolean state) {
		loading = state;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// With 12 items and loading set, the grid sees 13 cells.
		return items.size() + (loading ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		if (position >= items.size())
			return null;
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		if (position >= items.size())
			return items.size() - 1;
		Thumbnail item = items.get(position);
		return item.itemId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// The position after the last item is the spinner cell while loading.
		if (loading && position >= items.size()) {
			return loadingView;
		}
		
		ImageView view = null;
		// Only ImageView cells are reused, so a recycled spinner cell is never turned into a
		// thumbnail.
		if (convertView instanceof ImageView)
			view = (ImageView)convertView;
		else
			view = (ImageView) inflater.inflate(LayoutIds.thumbnailItem,
				null, false);

		if (view != null) {
	  	view.setImageBitmap(items.get(position).bitmap);
		}
		
		return view;
	}
}

/*
 * Runs an image search screen: a query submitted from the text field or the search button restarts
 * the searcher, whose listener downloads each thumbnail, decodes it and appends it to the grid's
 * adapter. The adapter's list is filled inside the callbacks, but grid refreshes are posted to the
 * root view. Scrolling to the grid's end requests the next page after the last result id seen.
 * Tapping a thumbnail hands the searcher and adapter on through the handler, and release cancels
 * the search and recycles the bitmaps.
 */
package com.melmetro.android.game.yopuzzle;

import app.constants.AlbumInfo;
import app.constants.DrawableIds;
import app.constants.GameMessage;
import app.constants.StringIds;
import app.constants.ViewIds;

import app.util.ActionHelper;
import app.util.BitmapUtil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import java.io.File;

public class ImageSearchView {

	/**
	 * Set by each onPhotoAdded call and reset to 0 by startSearch.
	 */
	public int lastResultId = 0;
	
	private final Context context;
	private final Handler handler;
	private final EditText queryField;
	private GridView grid;
	private final ThumbnailAdapter adapter;
	private final View root;
	private final ImageSearcher searcher;
	/**
	 * Used for every item whose download yields no file, so it is added as not recyclable and
	 * recycled only in release.
	 */
	private final Bitmap placeholder;

	ImageSearchView(Context theContext, View root, Handler handler) {
		context = theContext;
		this.handler = handler;
		this.root = root;
		placeholder = BitmapFactory.decodeResource(context.getResources(), DrawableIds.thumbnailPlaceholder);
		
		grid = (GridView)root.findViewById(ViewIds.searchGrid);
		
		adapter = new ThumbnailAdapter(context);

		searcher = new WebImageSearcher();

		searcher.setListener(new ImageSearcher.SearchListener() {
			// Cleared when a search starts and set by stop; onPhotoAdded checks it before decoding
			// and again afterwards.
			boolean cancelled = false;
			@Override
			public void onSearchStarted(int page, int pageCount) {
				cancelled = false;
			}

			@Override
			public void onPhotoAdded(String thumbUrl, String photoUrl, int id) {

				// The last result id is the value passed to loadPage when the grid
				// scrolls to its end.
				lastResultId = id;
				
     	  // A null file selects the placeholder branch below.
     	  File file = ActionHelper.downloadToTempFile(thumbUrl, "net-thumb", ".jpg");
     	  Bitmap bitmap = null;
     	  boolean recyclable = true;
     	  if (file != null) {
     	  	 if (!cancelled) {
     	  	   bitmap = BitmapUtil.decodeFile(file.getAbsolutePath(), null);
     	  	 }
     	  	 // The temp file is deleted whether or not decoding ran; a failed delete is only
     	  	 // logged.
     	  	 try {
     	  	   file.delete();
     	  	 }
     	  	 catch(Exception ex) {
     	  		 Log.d("ImageSearcherView", ex.getMessage());
     	  	 }
     	  } else {
     	  	bitmap = placeholder;
    	  	recyclable = false;
     	  }

     	  // Null when decoding failed or was skipped after a cancel, and then no item is added.
     	  if (bitmap != null) {
     	  	// Checked again because stop may arrive while decoding; the shared placeholder must
     	  	// not be recycled here.
     	  	if (cancelled) {
     	  		if (recyclable)
     	  			bitmap.recycle();
     	  		return;
     	  	}
     	  	adapter.addItem(bitmap, id, recyclable);
     	  	
     	  	// Posting runs notifyDataSetChanged through the root view's message queue rather than
     	  	// in this callback.
     	  	root.post(refreshTask);
     	  }
			}

			@Override
			public void onPageLoaded(int totalResultsReturned) {
				root.post(new Runnable() {
					public void run() {
						boolean show_msg = false;
						// The no-results toast shows when the searcher holds nothing or this page
						// returned zero results; loading is cleared either way so the spinner cell
						// goes away.
						if (searcher.getCount() == 0) {
							show_msg = true;
						}
						adapter.setLoading(false);
						if (show_msg || totalResultsReturned == 0) {
							Toast.makeText(context, StringIds.noResults, Toast.LENGTH_SHORT).show();
						}
						adapter.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void stop() {
				cancelled = true;
			}
			
		});

		grid.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			public int lastTotal = 0;
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Fires when the last cell is visible, and lastTotal blocks repeats for the same
				// count; with 20 cells at the end one load starts, and the next waits until the
				// count exceeds 20. The count includes the spinner cell.
				if ((firstVisibleItem + visibleItemCount == totalItemCount) &&
					(lastTotal < totalItemCount)) {
					
					if (!searcher.isLoading()) {
						lastTotal = totalItemCount;
						loadMore(lastResultId);
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any scroll-state change resets lastTotal, so reaching the same end again can
				// trigger another load.
				lastTotal = 0;
			}});

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parentView, View itemView, int position,
					long id) {
				
			  ThumbnailAdapter.Thumbnail item = (ThumbnailAdapter.Thumbnail)adapter.getItem(position);
			  // Null for the spinner cell's position.
			  if (item == null)
			  	return;
			  	
			  fetchImage(item.itemId);
			}
  	});

    root.findViewById(ViewIds.searchButton).setOnClickListener(new View.OnClickListener() {
    	public void onClick(View v) {
    		onSearchClick(v);
  	  }
    });
    
    queryField = (EditText)root.findViewById(ViewIds.searchQuery);
    queryField.setOnKeyListener(new View.OnKeyListener() {
  	  public boolean onKey(View v, int keyCode, KeyEvent event) {
  		  return onQueryKey(v, keyCode, event);
  	  }
    });
    
	}
	
	private final Runnable refreshTask = new Runnable() {
		public void run() {
			adapter.notifyDataSetChanged();
		}
	};
	 
	private void hideKeyboard() {
			InputMethodManager inputManager =
		  (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		  inputManager.hideSoftInputFromWindow(queryField.getWindowToken(), 0);
	}
	
	private void onSearchClick(View v) {
		search();
  }

  private boolean onQueryKey(View v, int keyCode, KeyEvent event) {
  	// Acting only on key-up runs one search per Enter press, and returning true consumes the key.
  	if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
  		search();
  		return true;
  	}
  	return false;
  }

	/**
	 * The running search is cancelled and the adapter detached before clear recycles bitmaps; it
	 * is then reattached with the spinner shown before the new search begins.
	 */
	private void startSearch(String query) {
		searcher.cancel();  
		grid.setAdapter(null);
		adapter.clear();
		grid.setAdapter(adapter);
		lastResultId = 0;
		adapter.setLoading(true);
		searcher.search(query);
	}
	
	/**
	 * The spinner appears only when loadPage reports that a page request was made.
	 */
	private void loadMore(int lastResultId) {
		if (!searcher.isLoading()) {			
			if (searcher.loadPage(lastResultId)) {
		  	adapter.setLoading(true);
			}
	  }
	}
	
	/**
	 * Stores the chosen id and the adapter on the searcher, then sends an AlbumInfo holding the
	 * untrimmed query and current result count to the handler.
	 */
	private void fetchImage(int itemId) {
		String query = queryField.getText().toString();

		searcher.selectedId = itemId;
		searcher.adapter = adapter;

		AlbumInfo album_info = 
			new AlbumInfo("google", query, searcher.getCount(), 4, searcher);

	  GameMessage msg = new GameMessage();
	  msg.item = album_info;
	  msg.kind = 0;

	  Message m = new Message();
	  m.what = 4;
	  m.obj = msg;
	  handler.sendMessage(m);
	}

	private void search() {

	  String query = queryField.getText().toString().trim();
	  
	  // Blank or whitespace-only queries are ignored and the keyboard stays open.
	  if (query.length() < 1)
	  	return;

	  hideKeyboard();
	  
	  startSearch(query);
	}
	
	/**
	 * Cancels first so no callback adds items while the adapter's bitmaps are recycled.
	 */
	public void release() {
    searcher.cancel();
		grid.setAdapter(null);
		adapter.clear();
		if (placeholder != null && !placeholder.isRecycled()) {
			placeholder.recycle();
		}
	}
	
	public void onPause() {
    hideKeyboard();
	}
}

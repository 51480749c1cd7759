/*
 * Common base for paged image searches that report progress through a SearchListener. A subclass
 * runs search for a new query, loadPage for each further page and cancel to stop, and keeps the
 * protected paging counters up to date. Callers read results by index through getCount and
 * getPhotoUrl.
 */
package com.melmetro.android.game.yopuzzle;

import android.widget.BaseAdapter;

public abstract class ImageSearcher
{
	//-- Interfaces:	
	public interface SearchListener
	{
		public abstract void onSearchStarted(int page, int pageCount);
		/**
		 * index is 1-based: the first photo added is reported as 1.
		 */
		public abstract void onPhotoAdded(String thumbUrl, String photoUrl, int index);
		public abstract void onPageLoaded(int count);
		public abstract void stop();
	}
	
	//-- Fields:
	public int sortMode = 1;
	public int selectedId = 0;
	public BaseAdapter adapter = null;
	protected SearchListener listener;
	protected int total;
	protected int count;
	protected int perPage;
	protected int page;
	protected int pages;
	
	public void setListener(SearchListener listener)
	{
		this.listener = listener;
	}
	
	//-- Methods:
	public abstract boolean isLoaded(int index);
	public abstract String getPhotoUrl(int index);
	public abstract int getCount();
	public abstract boolean isLoading();
	public abstract void search(String text);
	/**
	 * Asks for the page after the results so far; false when there is none to load.
	 */
	public abstract boolean loadPage(int lastResult);
	public abstract void cancel();
}

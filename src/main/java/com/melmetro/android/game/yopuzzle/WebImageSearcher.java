/*
 * Searches a public photo web API for a text query, one page request per background thread, and
 * builds the picture and thumbnail URLs from each result's id fields. Each picture URL is appended
 * to a shared list under that list's lock and passed to the listener at once. search resets paging
 * and clears the list before starting page 1; loadPage starts the next page only when no request
 * is running and the last response reported more pages. The fields page, pages, count and loading
 * are shared between the caller and the worker thread.
 */
package com.melmetro.android.game.yopuzzle;

import app.constants.CacheDirs;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebImageSearcher extends ImageSearcher
{
	//-- Fields --
	private String query = null;
	private SearchThread searchThread = null;
	private boolean loading;
	/**
	 * Also used as the lock that search and addPhotos share.
	 */
	private ArrayList<String> photoUrls;
	
	//-- Constructors --
	public WebImageSearcher()
	{
		count = 0;
		total = 50;
		perPage = 4;
		page = 1;
		pages = 0;
		loading = false;
		photoUrls = new ArrayList<>();
	}
	
	@Override
	public boolean isLoaded(int index)
	{
		// Returns false for every index.
		return false;
	}
	
	@Override
	public String getPhotoUrl(int index)
	{
		return index < photoUrls.size() ? photoUrls.get(index) : null;
	}
	
	public int getCount()
	{
		return photoUrls.size();
	}
	
	@Override
	public boolean isLoading()
	{
		return loading;
	}
	
	//-- PUBLIC METHODS --
	
	@Override
	public void search(String query)
	{
		cancel();
		this.query = query;
		page = 1;
		pages = 0;
		// Under the list's lock, so a thread still running adds nothing once it is cleared.
		synchronized(photoUrls)
		{
			photoUrls.clear();
		}
		searchThread = new SearchThread();
		searchThread.start();
	}
	
	@Override
	public boolean loadPage(int lastResult)
	{
		// E.g. after page 2 of a 3-page result, page becomes 3 and a request starts; at page 3
		// this returns false.
		if(loading || query == null || page >= pages)
			return false;
		page++;
		searchThread = new SearchThread();
		searchThread.start();
		return true;
	}
	
	@Override
	public void cancel()
	{
		// Only a live thread is told to cancel; a finished one is left alone.
		if(searchThread != null && searchThread.isAlive())
			searchThread.cancel();
	}
	
	private final class SearchThread extends Thread
	{
		boolean cancelled = false;
		
		private int addPhotos(JSONObject response)
		{
			int cnt = 0;
			if(response == null) return cnt;
			try
			{
				JSONObject photos = response.getJSONObject("photos");
				JSONArray photoArray = photos.getJSONArray("photo");
				// count and pages are replaced from each response, so they always describe the
				// latest page.
				count = photoArray.length();
				pages = photos.getInt("pages");
				for(int i = 0, length = photoArray.length(); i < length; i++)
				{
					JSONObject photoObject = photoArray.getJSONObject(i);
					PhotoInfo photo = parsePhoto(photoObject);
					if(photo == null) continue;
					String photoUrl = photo.getPictureUrl();
					String thumbUrl = photo.getThumbUrl();
					int index = 0;
					synchronized(photoUrls)
					{
						// Checked under the lock so that nothing is added once cancel is set or
						// search has cleared the list.
						if(listener != null && !cancelled)
						{
							photoUrls.add(photoUrl);
							index = photoUrls.size();
						}
					}
					// index stays 0 when the photo was not added, so no listener call follows.
					if(index > 0)
					{
						cnt++;
						// Called outside the lock, so the listener can read the list without
						// blocking the worker.
						listener.onPhotoAdded(thumbUrl, photoUrl, index);
					}
					if(cancelled)
						break;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return cnt;
		}

		public void cancel()
		{
			cancelled = true;
			if(listener != null)
				listener.stop();
		}

		public void run()
		{
			// We make one request per page, and each page
			// contains 30 items.
			count = 0;
			loading = true;
			int requestedPage = page;
			String requestUrl = buildSearchUrl(query, requestedPage, 30);
			JSONObject response = requestJson(requestUrl);
			if(listener != null && !cancelled)
				listener.onSearchStarted(requestedPage, pages);
			int added = (response != null && !cancelled) ? addPhotos(response) : 0;
			
			if(listener != null && !cancelled)
				listener.onPageLoaded(added);

			// A thread that was replaced leaves the flag to the one that runs now.
			if(searchThread == this)
				loading = false;
		}
	}
		
	/**
	 * Returns null on a connect, read or parse error, or when the response's "stat" is not "ok".
	 */
	private JSONObject requestJson(String urlString)
	{
		JSONObject jsonResponse = null;
		try
		{
			URL url = new URL(CacheDirs.resolveUrl(urlString));
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("GET");
			conn.connect();
			StringBuilder sb = new StringBuilder();
			try(BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream())))
			{
				String line;
				// readLine drops line breaks, which does not change how the JSON parses.
				while((line = in.readLine()) != null)
					sb.append(line);
			}
			finally
			{
				conn.disconnect();
			}
			jsonResponse = new JSONObject(sb.toString());
			if(!jsonResponse.getString("stat").equals("ok"))
				return null;
			return jsonResponse;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	private String buildSearchUrl(String query, int page, int perPage)
	{
		return "https://api.flickr.com/services/rest/?method=flickr.photos.search"
			// API key
			+ "&api_key=YOUR_FLICKR_API_KEY"
			// Allow only "safe" items (i.e. no adult stuff)
			+ "&safe_search=1"
			+ "&content_type=7"
			// Allow only images (no video or other)
			+ "&media=photos"
			// Set output to JSON
			+ "&format=json"
			// Disable the JSONP callback (no need)
			+ "&nojsoncallback=1"
			+ "&privacy_filter=1"
			// Sort by interestingness
			+ "&sort=interestingness-desc"
			// Search for search term
			+ "&text=" + Uri.encode(query)
			// Return up to 'perPage' photos per request
			+ "&per_page=" + perPage
			// Return page 'page'
			+ "&page=" + page;
	}
	
	/**
	 * A photo missing any of id, secret, server or farm yields null and is skipped by addPhotos.
	 */
	private PhotoInfo parsePhoto(JSONObject photoObject)
	{
		if(photoObject == null)
			return null;
		PhotoInfo photo = new PhotoInfo();
		try
		{
			photo.id = photoObject.getString("id");
			photo.secret = photoObject.getString("secret");
			photo.server = photoObject.getString("server");
			photo.farm = photoObject.getInt("farm");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
		return photo;
	}
	
	private static class PhotoInfo
	{
		public String id = null;
		public String secret = null;
		public String server = null;
		public int farm = 0;
		
		private String buildUrl(int farm, String server, String id, String secret, String size)
		{
			return "https://farm" + farm + ".staticflickr.com/" + server + "/" + id + "_" + secret + "_" + size + ".jpg";
		}
		
		public String getPictureUrl()
		{
			// Pictures use the size suffix c and thumbnails m.
			return buildUrl(this.farm, this.server, this.id, this.secret, "c");
		}
		
		public String getThumbUrl()
		{
			return buildUrl(this.farm, this.server, this.id, this.secret, "m");
		}
	}
}

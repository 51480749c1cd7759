/*
 * Shows the files of the app's "favorites" storage directory as a thumbnail grid, filled by a
 * background task and acted on by tap or long press. The constructor wires the title, grid and
 * click handlers, then calls reload. Under the adapter's lock, reload cancels any running
 * LoadFavoritesTask, detaches and empties the adapter, and starts a new task. The task lists and
 * sorts the directory and adds one item per file under the same lock. Back on the main thread it
 * either attaches the adapter or shows the empty text. A tap sends message 4; a confirmed long
 * press deletes the item and file and sends message 23.
 */
package app.ui;

import app.constants.AlbumInfo;
import app.constants.DrawableIds;
import app.constants.GameMessage;
import app.constants.JsBridge;
import app.constants.LayoutIds;
import app.constants.StringIds;
import app.constants.ViewIds;

import com.melmetro.android.game.yopuzzle.GameAlertDialog;

import app.util.GameListener;
import app.util.StorageUtils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FavoritesScreen
{
	/**
	 * Current background load. Each reload replaces it, and cancelLoad stops it so a stale task
	 * does not keep adding items to the adapter.
	 */
	private AsyncTask loadTask = null;
	private final GridView grid;
	private final FavoritesAdapter adapter;
	private final Context context;
	private final View rootView;
	private final JsBridge listener;
	private final Handler handler;
	private final GameListener storage;
	private final Resources resources;
	private final TextView titleText;
	/**
	 * Set while a delete confirmation is open; confirmDelete returns early while it is non-null,
	 * so at most one dialog shows at a time. The dialog's listener clears it on either button.
	 */
	private GameAlertDialog pendingDialog;

	public FavoritesScreen(Context context, View root, Handler handler, JsBridge listener)
	{
		this.context = context;
		this.listener = listener;
		this.rootView = root;
		this.handler = handler;
		this.storage = new GameListener(context);
		this.titleText = (TextView)root.findViewById(ViewIds.favoritesTitle);
		this.titleText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Tapping the title scrolls the grid back to its first item; grid is assigned
				// below, but the listener only runs after the constructor finishes.
				FavoritesScreen.this.grid.smoothScrollToPosition(0);
			}
		});
		this.grid = (GridView)root.findViewById(ViewIds.favoritesGrid);
		this.adapter = new FavoritesAdapter(context);
		
		this.grid.setOnItemLongClickListener((parent, view, position, id) -> handleItemLongClick(parent, view, position, id));
		
		this.grid.setOnItemClickListener((parent, view, position, id) -> handleItemClick(parent, view, position, id));
		
		this.resources = context.getResources();
		// reload uses grid, adapter and titleText, so it must run after all three are assigned.
		reload();
	}
	
	/**
	 * One grid entry. kind 0 shows a placeholder drawable, any other kind has its file decoded by
	 * Glide, and only kind 2 reacts to a tap.
	 */
	private static class FavoriteItem
	{
		public int type;
		public String title;
		public int kind;
		public File file;
	}
	
	class LoadFavoritesTask extends AsyncTask
	{
		/**
		 * Returns the number of files listed, or 0 when the directory is empty or the task was
		 * cancelled before the loop; onPostExecute hands that count to applyResult.
		 */
		@Override
		protected Integer doInBackground(Object... args)
		{
			File[] photos;
			
			photos = StorageUtils.getDirectory(context, "favorites", null).listFiles();
			// Sorted by name, the order in which FavoriteSource numbers its levels.
			Arrays.sort(photos);
			if (photos.length == 0)
			{
				return 0;
			}
			
			if (isCancelled())
				return 0;

			for (int i = 0; i < photos.length; i++)
			{
				String title;
				File photo = photos[i];
				
				if (isCancelled())
					break;
				
				title = photo.getName();
				// Drops a trailing ".jpg" from the tile title, so "sunset.jpg" shows as "sunset";
				// other names are shown whole.
				if(title.endsWith(".jpg"))
					title = title.substring(0, title.length() - 4);
				// Kind 2 items load their image through Glide and open on tap. The check and the
				// add hold the adapter's lock, which a reload holds while it cancels and clears.
				synchronized(FavoritesScreen.this.adapter)
				{
					if(!isCancelled())
						addItem(0, title, 2, photo);
				}
			}
			
			return photos.length;
		}
		
		/**
		 * Runs on the UI thread through onPostExecute. A positive count hides the empty text and
		 * attaches the adapter, so the grid stays blank until loading ends; zero shows the empty
		 * text. The null checks let layouts without an empty-text view work.
		 */
		protected void applyResult(Integer fileCount)
		{
			TextView emptyText = (TextView)FavoritesScreen.this.rootView.findViewById(ViewIds.favoritesEmpty);
			
			if(fileCount > 0)
			{
				if(!isCancelled())
				{
					if(emptyText != null)
					{
						emptyText.setVisibility(View.GONE);
					}
					FavoritesScreen.this.grid.setAdapter(FavoritesScreen.this.adapter);
				}
			}
			else
			{
				if(emptyText != null)
				{
					emptyText.setVisibility(View.VISIBLE);
				}
			}
		}
		
		@Override
		protected void onPostExecute(Object fileCount)
		{
			applyResult((Integer)fileCount);
		}
	}
	
	private void addItem(int type, String title, int kind, File file)
	{
		FavoriteItem item = new FavoriteItem();
		item.type = type;
		item.title = title;
		item.kind = kind;
		item.file = file;
		// add does not call notifyDataSetChanged; new items appear when applyResult attaches the
		// adapter to the grid.
		this.adapter.add(item);
	}
	
	private void cancelLoad()
	{
		if(this.loadTask != null)
		{
			// cancel(true) may interrupt the worker; the worker also rechecks isCancelled before
			// each add, so a cancelled load stops adding.
			this.loadTask.cancel(true);
		}
	}
	
	private static class ViewHolder
	{
		ImageView thumbnail;
		TextView nameText;
	}
	
	private class FavoritesAdapter extends BaseAdapter
	{
		private final Context context;
		private final LayoutInflater inflater;
		/**
		 * List of FavoriteItem filled from the loader thread and read on the UI thread; reload and
		 * the loader synchronize on the adapter around their writes.
		 */
		private final ArrayList items;
		
		public FavoritesAdapter(Context context)
		{
			this.context = context;
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.items = new ArrayList();
		}
		
		private void remove(FavoriteItem item)
		{
			items.remove(item);
		}
		
		public void add(FavoriteItem item)
		{
			items.add(item);
		}
		
		public void clear()
		{
			items.clear();
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount()
		{
			return this.items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return this.items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The id is the position, so ids of later items shift after a delete.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			View view;
			
			// A row is inflated and its child views cached in a ViewHolder tag only when no
			// recycled view is given; recycled rows reuse the cached lookups.
			if(convertView == null)
			{
				holder = new ViewHolder();
				view = this.inflater.inflate(LayoutIds.favoriteItem, null, false);
				holder.thumbnail = (ImageView)view.findViewById(ViewIds.itemThumbnail);
				holder.nameText = (TextView)view.findViewById(ViewIds.itemName);
				view.setTag(holder);
			}
			else
			{
				view = convertView;
				holder = (ViewHolder)view.getTag();
			}
			
			FavoriteItem item = (FavoriteItem) this.items.get(position);
			
			if(item.kind == 0)
			{
				holder.thumbnail.setImageResource(DrawableIds.favoritePlaceholder);
			}
			else
			{
				// Glide loads the file by absolute path, crops it to fill the thumbnail and
				// requests a 210 by 210 pixel size.
				com.bumptech.glide.Glide.with(this.context).load(item.file.getAbsolutePath()).centerCrop()
						.apply(new com.bumptech.glide.request.RequestOptions().override(210, 210)).into(holder.thumbnail);
			}
			
			holder.nameText.setText(item.title);
			return view;
		}
	}
	
	private boolean handleItemLongClick(AdapterView parent, View view, int position, long id)
	{
		FavoriteItem item = (FavoriteItem)this.adapter.getItem(position);
		
		confirmDelete(item);
		
		// Returning true consumes the long press, so the grid does not also fire an item click.
		return true;
	}
	
	private void handleItemClick(AdapterView parent, View view, int position, long id)
	{
		FavoriteItem item;
		
		item = (FavoriteItem)parent.getAdapter().getItem(position);
		if(item.kind == 2)
		{
			AlbumInfo info;
			
			// AlbumInfo gets the file name, "Favorite", the current item count and 1.
			// message.value is the 1-based position, so the third tile sends 3.
			info = new AlbumInfo(item.file.getName(),
				"Favorite",
				this.adapter.getCount(), 1, null);

			GameMessage message;
			message = new GameMessage();
			message.item = info;
			message.kind = 0;
			message.value = position + 1;
			sendMessage(4, message);
		}
	}
	
	private void reload()
	{
		// Cancelling and clearing under the lock means a worker in the middle of an add either
		// finishes before the clear or sees isCancelled and skips the add.
		synchronized(this.adapter)
		{
			cancelLoad();
			this.grid.setAdapter(null);
			this.adapter.clear();
		}
		this.titleText.setText(null);
		
		this.loadTask = new LoadFavoritesTask();
		this.loadTask.execute();
	}
	
	private void sendMessage(int what, Object obj)
	{
		Message msg;
		
		msg = new Message();
		msg.what = what;
		msg.obj = obj;
		this.handler.sendMessage(msg);
	}
	
	private void confirmDelete(FavoriteItem item)
	{
	    GameAlertDialog.DialogBuilder builder;
		
		if(this.pendingDialog != null)
		{
			return;
		}
		
		builder = new GameAlertDialog.DialogBuilder(context);
		builder.setTitle(context.getString(StringIds.deleteFavoriteTitle)).setMessage(
				context.getString(StringIds.deleteFavoriteMessage)).setCancelable(false);
		builder.setPositiveButton(android.R.string.yes);
		builder.setNegativeButton(android.R.string.no);
		builder.setListener(new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				pendingDialog = null;
				// Only a which value of 2 deletes; any other button just closes the dialog, since
				// pendingDialog is already cleared above.
				if(which == 2)
				{
					// The path is read before the file is deleted; it is the key passed to
					// storage.remove.
					String path = item.file.getAbsolutePath();
					
					adapter.remove(item);
					adapter.notifyDataSetChanged();

					storage.remove(path);
					
					item.file.delete();
					Message msg = new Message();
					msg.what = 23;
					// Message 23 carries the deleted file's name, not its full path.
					msg.obj = item.file.getName();
					handler.sendMessage(msg);
				}
			}
		});
		this.pendingDialog = builder.buildDialog(1, false);
		this.pendingDialog.show();
	}

	/**
	 * Stops the load, empties the list and closes the storage helper that the constructor opened.
	 */
	public void release()
	{
		cancelLoad();
		this.adapter.clear();
		
		this.storage.close();
	}
	
	/**
	 * Public entry that reruns the full cancel, clear and reload cycle.
	 */
	public void refresh()
	{
		reload();
	}
}

/*
 * Shows the saved games found in the app's private files directory as a grid and routes the user's
 * choices to a Handler. refresh rescans the directory through LevelAdapter, which keeps one
 * LevelEntry per file that loads, and toggles the empty-list text. Tapping a row posts message 17
 * with that save's GameConfig. The row's image button opens a details dialog whose positive answer
 * opens a delete confirmation; confirming removes the entry, passes its snapshot path to the
 * GameListener and posts message 18. The back button posts message 5, and only one of the two
 * dialogs is open at a time.
 */
package app.ui;

import app.album.AlbumSource;
import app.constants.GameConfig;
import app.constants.LayoutIds;
import app.constants.MiscIds;
import app.constants.StringIds;
import app.constants.ViewIds;
import app.util.GameListener;

import com.bumptech.glide.Glide;
import com.melmetro.android.game.yopuzzle.GameAlertDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class LevelListPanel {
  /**
   * path is set when the directory is scanned; config, text and snapshotPath stay null until the
   * row is first displayed and its file loads.
   */
  private static class LevelEntry {
    public String text;
    public String path;
    public String snapshotPath;
    public GameConfig config;
  }
  
  private class LevelAdapter extends BaseAdapter{    
    class ViewHolder {
      public ImageView thumbnail;
      public TextView titleView;
      public ImageButton deleteButton;
    }
    
    private final Context context;
    private final LayoutInflater inflater;    
    private final ArrayList entries;
    private final String[] titles;
    private final String[] albumNames;
    private final String headerStr;
    private final String sizeStr;
    private final String progressStr;
    private final String timeStr;
    /**
     * Row backgrounds alternate between these two colors by position.
     */
    private final int[] colors = { 0xa0ffffff, 0x80ffffff };
    
    public LevelAdapter(Context context) {
      super();      
      this.context = context;      
      this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      this.entries = new ArrayList();      
      
      final Resources r = context.getResources();      
      titles = r.getStringArray(MiscIds.typeTitles);
      albumNames = r.getStringArray(MiscIds.albumNames);
      headerStr = r.getString(StringIds.headerLabel);      
      sizeStr = r.getString(StringIds.sizeLabel);
      progressStr = r.getString(StringIds.levelLabel);
      timeStr = r.getString(StringIds.timeLabel);
    }
    
    // collects the file as an entry and never accepts it for the listing
    private boolean addIfLevelFile(File file, String name) {
      if (name.endsWith(".yo") == false) {
        return false;
      }
      
      // The file is loaded here only to check it, and it is loaded again in getView to fill the
      // row.
      String path = file + File.separator + name;
      // A damaged or foreign file is left out.
      if (!new GameConfig(this.context).load(path)) {
        return false;
      }
      
      LevelEntry e = new LevelEntry();
      e.path = path;
      this.entries.add(e);
      
      return false;
    }
    
    /**
     * Only removes the entry; the caller must call notifyDataSetChanged afterwards.
     */
    private void removeEntry(LevelEntry e) {
      this.entries.remove(e);
    }
    
    public void clearEntries() {
      this.entries.clear();
      
      notifyDataSetChanged();
    }
    
    /**
     * list() is called only for the side effect of its filter, which fills entries; the returned
     * array is ignored, and rows follow the order in which the filter sees the files.
     */
    public void reload() {
      clearEntries();
      
      File dir = this.context.getFilesDir();      
      dir.list(new FilenameFilter() {
        public boolean accept(File fileObject, String fileName) {          
          return addIfLevelFile(fileObject, fileName);
        }
     });
    }
    
    @Override
    public int getCount() {
      return this.entries.size();
    }

    @Override
    public Object getItem(int position) {
      return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Positions double as ids, so after a removal the same id names a different entry.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {  
      ViewHolder holder;
      View view;
      
      // Rows are recycled: a new row gets a ViewHolder stored as its tag, and a reused row gets
      // its holder back from the tag, which spares the view lookups.
      if (convertView == null) {
        holder = new ViewHolder();      
        view = this.inflater.inflate(LayoutIds.levelItem, null, false);
        
        holder.thumbnail = (ImageView) view.findViewById(ViewIds.thumbnail);          
        holder.titleView = (TextView) view.findViewById(ViewIds.titleText);              
        holder.deleteButton = (ImageButton) view.findViewById(ViewIds.thirdImageButton);
        
        view.setTag(holder);
      }
      else {
        view = convertView;
        holder = (ViewHolder) view.getTag();
      }
    
      LevelEntry e = (LevelEntry) this.entries.get(position);
      // The file is parsed lazily, on the first display of its row, and the result is cached in
      // the entry. Saves that fail to load were left out when the list was built.
      if (e.config  == null) {
        GameConfig config = new GameConfig(this.context);
        if (config.load(e.path)) {
          e.config = config;
          Time time = new Time();
          // mode is 1-based, so it is shifted to index titles. albumIndex is used directly on
          // albumNames.
          String typeTitle = this.titles[config.mode - 1];
          String album = this.albumNames[config.albumIndex];
          time.set(config.savedTime);
          // Builds four lines: header and mode title, time label and album name, size label and
          // album size, then progress label, level and the saved date; format3339(true) gives the
          // date without a time.
          e.text = String.format("%s%s\n%s%s\n%s%s\n%s%d  %s", this.headerStr, typeTitle,
              this.timeStr, album, this.sizeStr, config.album.size,
              this.progressStr, config.level, time.format3339(true));
          e.snapshotPath = config.getSummary();
        }            
      }

      if (e.config != null) {
        holder.titleView.setText(e.text);         
        // The button reads its entry from its tag, so a recycled row's listener always acts on the
        // entry that row shows now.
        holder.deleteButton.setTag(e);
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {        
          public void onClick(View v) {
            LevelEntry e = (LevelEntry) v.getTag();            
            showDetailsDialog(e);     
          }
        });
  
        // Position 4 takes colors[0] and position 5 takes colors[1].
        view.setBackgroundColor(this.colors[position % this. colors.length]);
        // Glide loads snapshotPath into the thumbnail, cropping it to fill the view.
        Glide.with(this.context).load(e.snapshotPath).centerCrop().into(holder.thumbnail);
      } else {
        // A reused row keeps nothing of the save it showed before.
        holder.titleView.setText(null);
        holder.deleteButton.setOnClickListener(null);
        holder.thumbnail.setImageDrawable(null);
      }
      return view;
    }    
  }

  private final Resources resources;
  private final Context context;
  
  private final LevelAdapter adapter;
  /**
   * Holds the dialog currently shown, or null; both dialog methods return early while it is set,
   * so repeated taps cannot stack dialogs.
   */
  private GameAlertDialog confirmDialog;
  
  private final View rootView;
  private final GridView gridView;
  
  private final GameListener callback;
  private final Handler handler;
  
  public LevelListPanel(Context context, GameListener callback, View parentView, Handler handler) {
    super();    
    this.context = context;
    this.resources = this.context.getResources();
    
    this.handler = handler;    
    this.rootView = parentView;
    this.callback = callback;    
    
    this.gridView = (GridView) parentView.findViewById(ViewIds.levelGrid);    
    this.adapter = new LevelAdapter(this.context);
    // The adapter is attached only in refresh, so rows exist only after the first refresh. The
    // posted config is the one cached when the row was displayed, and it is null if the file
    // failed to load then.
    this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView parent, View widget, int position, long id) {
        LevelEntry e = (LevelEntry) parent.getAdapter().getItem(position);
        postMessage(e.config, 17);
      } 
    });
    
    final Button button = (Button) parentView.findViewById(ViewIds.backButton);
    button.setOnClickListener(new View.OnClickListener() {        
      public void onClick(View v) {        
        postMessage(null, 5);
      }
    });    
  }
  
  /**
   * Every message this panel sends goes through here: 5 with no object, and 17 and 18 with a
   * GameConfig.
   */
  private void postMessage(Object obj, int what) {
    Message m = new Message();
    m.obj = obj;
    m.what = what;
    handler.sendMessage(m);
  }
  
  /**
   * Asks the user to confirm deleting one save. Because the dialog is not cancelable, the user
   * must pick yes or no, and either answer clears confirmDialog so later dialogs can open.
   */
  private void confirmDelete(final LevelEntry entry) {
    if (this.confirmDialog != null) {
      return;
    }
      
    GameAlertDialog.DialogBuilder builder = new GameAlertDialog.DialogBuilder(context);          
    builder
      .setTitle(this.context.getString(StringIds.dialogTitle))
      .setMessage(this.context.getString(StringIds.deleteConfirmMessage))
      .setCancelable(false);
    builder.setPositiveButton(android.R.string.yes);
    builder.setNegativeButton(android.R.string.no);
    builder.setListener(new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {                        
        confirmDialog = null;              
        // Button code 2 is taken as the positive (yes) answer. The entry is removed from the list,
        // the callback gets its snapshot path, and message 18 carries its config.
        if (which == 2) {
          adapter.removeEntry(entry);
          adapter.notifyDataSetChanged();
          callback.onEntryDeleted(entry.snapshotPath);
          postMessage(entry.config, 18);
        }
      }
    });          
    confirmDialog = builder.buildDialog(2, false);
    confirmDialog.show();      
  }
  
  private void showDetailsDialog(final LevelEntry entry) {
    if (this.confirmDialog != null) {
      return;
    }
    final AlbumSource album = AlbumSource.create(this.context, entry.config.album);
    final int loadedLevels = album.getCount();
    final int levelCount = album.getLevelCount();
    final String passedLabel = context.getString(StringIds.passedLabel);
    final int numPassed =  entry.config.passedCount;
    final String solvedLabel = context.getString(StringIds.solvedLabel);
    final int numSolved =  entry.config.solvedCount;
    final String levelLabel = context.getString(StringIds.levelLabel);
    final int currentLevel = entry.config.level;
    final String countLabel = context.getString(StringIds.countLabel);
    
    GameAlertDialog.DialogBuilder builder = new GameAlertDialog.DialogBuilder(context);          
    builder
      .setTitle(this.context.getString(StringIds.dialogTitle))
      .setMessage(passedLabel + numPassed + "\n" + solvedLabel + numSolved + "\n" 
         + levelLabel + currentLevel + " / " + levelCount + "\n"       
         + countLabel + loadedLevels + " / " + levelCount)
      .setCancelable(true);
    builder.setPositiveButton(StringIds.deleteLabel);
    builder.setNegativeButton(StringIds.cancelLabel);
    builder.setListener(new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // The field is cleared before confirmDelete runs; otherwise its guard would see this
        // dialog and return without asking.
        confirmDialog = null;
        if (which == 2) {
          confirmDelete(entry);
        }
      }
    });          
    confirmDialog = builder.buildDialog(1, false);
    confirmDialog.show();      
  }
  
  public void clearAdapter() {
    if (this.adapter != null) {
      this.adapter.clearEntries();
    }
  }
  
  public void reset() {
    clearAdapter();    
  }
  
  public void refresh() {
    // The grid is detached while the entries are rebuilt and reattached at the end, so it never
    // reads the adapter in the middle of the scan.
    this.gridView.setAdapter(null);
    this.adapter.reload();
    int count = this.adapter.getCount();
    TextView textView = (TextView) this.rootView.findViewById(ViewIds.emptyText);
    // With no saves, the empty text and the back button are shown; with any save, both are hidden.
    textView.setVisibility(count > 0? View.GONE : View.VISIBLE);
    final Button button = (Button) this.rootView.findViewById(ViewIds.backButton);
    button.setVisibility(count > 0? View.GONE : View.VISIBLE);
    
    this.gridView.setAdapter(this.adapter);
  }
}

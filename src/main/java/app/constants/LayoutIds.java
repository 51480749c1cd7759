/*
 * Collects layout resource ids for inflation. PuzzleWebView inflates layoutMain as its root, which
 * holds the WebView, album grid, loading overlay and status flipper. It inflates layoutAlbumItem
 * once for each new album grid row, and the other entries are not read in the code here.
 */
package app.constants;

import com.melmetro.android.game.yopuzzle.R;

public abstract class LayoutIds {
    /**
     * layoutMain must contain every view that PuzzleWebView looks up by id, or its constructor
     * fails on a null view.
     */
    public static int layoutMain = 0x7f0b000f;
    public static int layoutB = 0x7f0b0010;
    public static int layoutC = 0x7f0b0011;
    public static int layoutD = 0x7f0b0014;
    public static int layoutE = 0x7f0b0015;
    public static int layoutF = 0x7f0b0016;
    public static int layoutG = 0x7f0b0017;
    /**
     * Each album row layout needs views with the thumbnail, title and subtitle ids that
     * AlbumAdapter.getView caches in its holder.
     */
    public static int layoutAlbumItem = 0x7f0b0018;
    public static int layoutI = 0x7f0b0019;
    public static int layoutJ = 0x7f0b001a;
    public static int layoutK = 0x7f0b001b;
    public static int layoutL = 0x7f0b001c;
    public static int layoutM = 0x7f0b001d;
    public static int layoutN = 0x7f0b001e;
    public static int layoutO = 0x7f0b001f;
    public static int layoutP = 0x7f0b0020;
    public static int layoutQ = 0x7f0b0021;
    public static int layoutR = 0x7f0b0035;
    public static int layoutS = 0x7f0b003c;
    public static int layoutT = 0x7f0b003d;
    public static int layoutU = 0x7f0b003e;
    /**
     * Entries from here on resolve through the generated R class rather than fixed literal values.
     */
    public static int actionPanel = R.layout.action_panel;
    public static int favoriteItem = R.layout.favorite_item;
    public static int dialogLayout = R.layout.dialog_layout;
    public static int gameMenu = R.layout.game_menu;
    public static int settingsDialog = R.layout.settings_dialog;
    public static int levelItem = R.layout.level_item;
    public static int messagePanel = R.layout.message_panel;
    public static int nameEntryPanel = R.layout.name_entry_panel;
    public static int resultPanel = R.layout.result_panel;
    public static int thumbnailItem = R.layout.thumbnail_item;
    public static int toolbar = R.layout.toolbar;
    public static int about_layout = R.layout.about_layout;
    public static int info_layout = R.layout.info_layout;
    public static int level_layout = R.layout.level_layout;
    public static int menu_layout = R.layout.menu_layout;
    public static int rank_layout = R.layout.rank_layout;
    public static int settings_layout = R.layout.settings_layout;
    public static int start_layout = R.layout.start_layout;
    public static int stats_layout = R.layout.stats_layout;
}

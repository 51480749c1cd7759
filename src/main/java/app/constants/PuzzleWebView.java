/*
 * Builds and drives a screen that pairs a WebView with a grid of album tiles and a ViewFlipper of
 * status panels. loadCategory maps a category number to a page, stops any earlier load, starts the
 * new one and posts two callbacks on the WebView: loadingCheck shows the loading panel and
 * loadTimeout gives up after 30 seconds. PuzzleWebViewClient ends the load on finish or error,
 * serves some requests under the site prefix from app assets, and hands store links to other apps.
 * loadState, loadPending and category are shared by all of these, and stopLoading resets the load
 * flags together; retry forces a reload by clearing category first.
 */
package app.constants;

import app.util.ActionHelper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.safedk.android.utils.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Owns rootView and every view in it. Callers place getView() in their own layout and drive
 * loading through loadCategory, retry and stopLoading.
 */
public class PuzzleWebView {
    private Context context;
    private WebView webView;
    private View rootView;
    private ViewFlipper flipper;
    private GridView albumGrid;
    private View loadingOverlay;
    private AlbumAdapter albumAdapter;
    private Button retryButton;

    /**
     * Receives album taps from the grid and is also exposed to page scripts, so both paths reach
     * the same object.
     */
    private AlbumSelectListener albumSelectListener;
    /**
     * Set to the URL being loaded and cleared when a load fails or times out.
     */
    private String currentUrl;
    /**
     * -1 means no category. It is set only after a load starts, so the same-category check in
     * loadCategory compares against the last requested category.
     */
    private int category;
    /**
     * -1 when idle (stopLoading sets it), 0 while a page load runs, and 2 after onPageFinished
     * accepts the load.
     */
    private int loadState = -1;
    /**
     * True from loadCategory until stopLoading. onPageFinished ignores events while it is false,
     * such as events from a load that was already stopped.
     */
    private boolean loadPending = false;

    /**
     * Shared by the retry and close buttons; it dispatches on the id of the clicked view.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == ViewIds.retryButtonId) {
                retry();
            } else if (id == ViewIds.closeButtonId) {
                ActionHelper.close(context);
            }
        }
    };

    /**
     * Posted right after loadUrl, so it runs on the next pass of the UI thread. If the load is
     * still in state 0 then, the loading panel replaces the blank page.
     */
    private Runnable loadingCheck = new Runnable() {
        @Override
        public void run() {
            if (loadState == 0) {
                showFlipper(true);
            }
        }
    };

    /**
     * Fires 30 seconds after a load starts unless stopLoading has removed it first.
     */
    private Runnable loadTimeout = new Runnable() {
        @Override
        public void run() {
            int progress = webView.getProgress();

            // WebView progress runs from 0 to 100, and a page that has reached 60 or more is left
            // to finish. For example, progress 45 at the deadline ends the load and shows the
            // error panel.
            if (progress < 60) {
                currentUrl = null;
                loadState = 1;
                stopLoading();
                showError();
            }
        }
    };

    private Runnable retryCountdown = new Runnable() {
        // Starts at 11 because each run decrements before it checks. The first run shows 10 and
        // the tenth shows 1, then the eleventh resets the count to 11 and enables the button,
        // about ten seconds of lockout.
        public int secondsLeft = 11;

        @Override
        public void run() {
            secondsLeft -= 1;
            if (secondsLeft > 0) {
                // Reposts itself through the WebView's handler, so removeCallbacks on the WebView
                // also cancels it.
                webView.postDelayed(this, 1000);
                String text = context.getString(StringIds.retryLabel) + " (" + secondsLeft + ")";
                retryButton.setText(text);
                retryButton.setEnabled(false);
            } else {
                secondsLeft = 11;
                retryButton.setText(StringIds.retryLabel);
                retryButton.setEnabled(true);
            }
        }
    };

    /**
     * One album tile. albumId must be a numeric string because setShowMoreItem parses it with
     * Integer.parseInt.
     */
    private class AlbumItem {
        public String albumId;
        public String title;
        public String subtitle;
        public Bitmap thumbnail;
        public int levelCount;
    }

    /**
     * Backs the album grid with a list that starts out with four fixed tiles. setShowMoreItem may
     * append a fifth tile with id -4.
     */
    private class AlbumAdapter extends BaseAdapter {
        private Context context;
        private ArrayList albums;
        /**
         * Row backgrounds alternate by position: position 3 gives 3 % 2 = 1, so that row takes the
         * second color.
         */
        private int[] rowColors = new int[]{0xa0ffffff, 0x80ffffff};

        /**
         * Decodes every thumbnail up front, so the bitmaps stay alive until removeAlbum or
         * recycleAndClear recycles them.
         */
        public AlbumAdapter(Context context) {
            this.context = context;
            this.albums = new ArrayList();

            AlbumItem item;
            Resources res = this.context.getResources();
            item = new AlbumItem();
            item.thumbnail = BitmapFactory.decodeResource(res, DrawableIds.albumBuiltinThumbnail);
            item.title = this.context.getString(StringIds.albumBuiltinTitle);
            item.subtitle =  this.context.getString(StringIds.albumBuiltinSubtitle);
            item.albumId = "-1";
            // The level count travels with the tile to the listener on a tap. The first two tiles
            // carry 100 and the last two carry 1.
            item.levelCount = 100;
            albums.add(item);

            item = new AlbumItem();
            item.thumbnail = BitmapFactory.decodeResource(res, DrawableIds.albumFavoritesThumbnail);
            item.title = this.context.getString(StringIds.albumFavoritesTitle);
            item.subtitle =  this.context.getString(StringIds.albumFavoritesSubtitle);
            item.albumId = "-2";
            item.levelCount = 100;
            albums.add(item);

            item = new AlbumItem();
            item.thumbnail = BitmapFactory.decodeResource(res, DrawableIds.albumGalleryThumbnail);
            item.title = this.context.getString(StringIds.albumGalleryTitle);
            item.subtitle =  this.context.getString(StringIds.albumGallerySubtitle);
            item.albumId = "-3";
            item.levelCount = 1;
            albums.add(item);

            item = new AlbumItem();
            item.thumbnail = BitmapFactory.decodeResource(res, DrawableIds.albumFullThumbnail);
            item.title = this.context.getString(StringIds.albumFullTitle);
            item.subtitle =  this.context.getString(StringIds.albumFullSubtitle);
            item.albumId = "-5";
            item.levelCount = 1;
            albums.add(item);
        }

        /**
         * Accepts null so setShowMoreItem can pass the result of a search that found nothing. The
         * bitmap is recycled before removal, so the item must not be shown again afterward.
         */
        private void removeAlbum(AlbumItem item) {
            if (item == null) {
                return;
            }
            if (item.thumbnail != null) {
                item.thumbnail.recycle();
                item.thumbnail = null;
            }
            albums.remove(item);
        }

        /**
         * Frees every thumbnail bitmap and empties the list. Only setShowMoreItem(true) adds a
         * tile again, and it adds just the search tile.
         */
        public void recycleAndClear() {
            Iterator<AlbumItem> iterator = albums.iterator();
            while (iterator.hasNext()) {
                AlbumItem item = iterator.next();
                if (item.thumbnail != null) {
                    item.thumbnail.recycle();
                    item.thumbnail = null;
                }
            }
            albums.clear();
        }

        /**
         * Adds or removes the search tile with id -4 without ever keeping two of them. Showing
         * first searches for an existing tile, and hiding removes the first match if there is one.
         * In both cases the grid is told to redraw.
         */
        public void setShowMoreItem(boolean show) {
            AlbumItem moreItem = null;
            AlbumItem curItem;
            if (show) {
                // add the "-4" item if it is missing
                Iterator<AlbumItem> iterator = albums.iterator();
                while (iterator.hasNext()) {
                    curItem = iterator.next();
                    // Every albumId must parse as an integer here, or parseInt throws
                    // NumberFormatException.
                    if (Integer.parseInt(curItem.albumId) == -4) {
                        moreItem = curItem;
                        break;
                    }
                }
                if (moreItem == null) {
                    Resources res = context.getResources();
                    AlbumItem item = new AlbumItem();
                    item.thumbnail = BitmapFactory.decodeResource(res, DrawableIds.albumSearchThumbnail);
                    item.title = context.getString(StringIds.albumSearchTitle);
                    item.subtitle =  context.getString(StringIds.albumSearchSubtitle);
                    item.albumId = "-4";
                    item.levelCount = 1;
                    albums.add(item);
                }
            } else {
                // remove the "-4" item if present
                Iterator<AlbumItem> iterator = albums.iterator();
                while (iterator.hasNext()) {
                    curItem = iterator.next();
                    if (Integer.parseInt(curItem.albumId) == -4) {
                        moreItem = curItem;
                        break;
                    }
                }
                removeAlbum(moreItem);
            }
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return albums.size();
        }

        @Override
        public Object getItem(int position) {
            return albums.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            public ImageView thumbnail;
            public TextView titleView;
            public TextView subtitleView;
        }

        /**
         * Reuses recycled rows. A new row is inflated once and its child views are cached in a
         * ViewHolder tag, so later calls only rebind the bitmap, texts and background color.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            AlbumItem item = (AlbumItem)albums.get(position);
            ViewHolder holder = null;
            View convertView = view;

            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(LayoutIds.layoutAlbumItem, null, false);
                holder.thumbnail = (ImageView)convertView.findViewById(ViewIds.thumbnailId);
                holder.titleView = (TextView)convertView.findViewById(ViewIds.titleId);
                holder.subtitleView = (TextView)convertView.findViewById(ViewIds.subtitleId);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            holder.thumbnail.setImageBitmap(item.thumbnail);
            holder.titleView.setText(item.title);
            holder.subtitleView.setText(item.subtitle);
            convertView.setBackgroundColor(rowColors[position % rowColors.length]);

            return convertView;
        }
    };

    public class PuzzleWebViewClient extends WebViewClient {
        /**
         * Serves a file from the app's assets. It returns null if the file cannot be opened, so
         * the caller can fall back to the network.
         */
        private WebResourceResponse loadAsset(String src) {
            Log.d("PuzzleWebView", "Load Asset:" + src);

            InputStream inputStream = null;
            String mime;

            try {
                inputStream = context.getAssets().open(src);
            } catch (Exception e) {
                Log.d("PuzzleWebView", "Load Assets failed! " + e.getMessage());
            }

            if (inputStream == null) {
                return null;
            }

            // The MIME type comes from the file extension and is null when MimeTypeMap has no
            // entry for it.
            mime = PuzzleWebView.this.getMimeType(src);

            return new WebResourceResponse(mime, "", inputStream);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Finish events count only for the current load. After an error, a timeout or
            // stopLoading, loadPending is false or loadState is no longer 0.
            if (!loadPending) {
                return;
            }
            if (loadState != 0) {
                return;
            }
            // stopLoading resets loadState to -1, so the finished state is set after it.
            stopLoading();
            loadState = 2;
            showFlipper(false);
        }

        /**
         * Any error other than an unsupported scheme ends the load and shows the error panel with
         * its retry countdown.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
                return;
            }

            currentUrl = null;
            loadState = 1;
            stopLoading();
            showError();
        }

        /**
         * Maps requests under the site prefix onto files in the app's assets. For example, a
         * request for the prefix plus /js/app.js becomes src js/app.js and is served from that
         * asset path. A path outside the listed directories, or a missing asset, goes to the
         * network as usual.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            Log.d("PuzzleWebView", "Request:" + url);

            String prefix = "https://games.example/m4";
            if (!url.startsWith(prefix)) {
                return super.shouldInterceptRequest(view, url);
            }

            String src = url.substring(prefix.length());
            if (src.startsWith("/")) {
                src = src.substring(1);
            }

            // A request for the prefix itself, with or without a trailing slash, has no asset path
            // to look up.
            if (src.length() < 1) {
                return super.shouldInterceptRequest(view, url);
            }

            // Only paths that start with one of these directory names are looked up in the assets.
            String[] assetList = new String[]{
                    "i18n/",
                    "js/",
                    "icons/",
                    "images/",
                    "css/",
                    "api/",
                    "more/",
            };

            for (String path : assetList) {
                if (src.startsWith(path)) {
                    WebResourceResponse response = loadAsset(src);
                    if (response != null) {
                        return response;
                    }
                    return super.shouldInterceptRequest(view, url);
                }
            }

            Log.d("PuzzleWebView", "Request not in white list.");

            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Store links go to another app through a view intent and are consumed even when no app
         * can open them. Every other URL returns false, so the WebView loads it itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null) {
                return false;
            }

            if (url.startsWith("market://") || url.startsWith("amzn://")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    startActivityLogged(PuzzleWebView.this.context, intent);
                } catch (Exception e) {
                    Log.e("PuzzleWebView", e.getMessage());
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * Logs the call through the imported Logger, then starts the activity unless the intent is
         * null. Any exception from startActivity reaches the caller, and shouldOverrideUrlLoading
         * catches it.
         */
        public static void startActivityLogged(Context context, Intent intent) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");

            if (intent == null) {
                return;
            }

            context.startActivity(intent);

        }
    }

    /**
     * Inflates the layout and wires up the WebView, album grid and buttons, leaving the loading
     * overlay and status flipper hidden. category starts at -1, so the first loadCategory call
     * with a known category always loads.
     */
    public PuzzleWebView(Context context, AlbumSelectListener listener) {
        LayoutInflater inflater;
        Button btn;
        this.context = context;
        albumSelectListener = listener;
        category = -1;

        // main layout, include web view
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(LayoutIds.layoutMain, null, false);
        // init web view
        webView = (WebView)rootView.findViewById(ViewIds.webViewId);
        webView.setWebViewClient(new PuzzleWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Page scripts can call the listener's exposed methods through the global name yopuzzle.
        webView.addJavascriptInterface(listener, "yopuzzle");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        // Page inspection only in a debuggable build.
        WebView.setWebContentsDebuggingEnabled((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // init album grid
        loadingOverlay = rootView.findViewById(ViewIds.loadingId);
        albumGrid = (GridView)rootView.findViewById(ViewIds.albumGridId);
        loadingOverlay.setVisibility(View.GONE);
        albumAdapter = new AlbumAdapter(context);
        albumGrid.setAdapter(albumAdapter);
        // A tap passes the tile's albumId, title and levelCount to the listener, which decides
        // what to open.
        albumGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                AlbumItem item = (AlbumItem)adapterView.getAdapter().getItem(position);
                albumSelectListener.selected_album(item.albumId, item.title, item.levelCount);
            }
        });

        // init status flipper, retry and close buttons
        flipper = (ViewFlipper)rootView.findViewById(ViewIds.flipperId);
        flipper.setVisibility(View.GONE);
        // Clickable, so taps on the status panels are consumed instead of reaching the views
        // beneath them.
        flipper.setClickable(true);

        btn = (Button)rootView.findViewById(ViewIds.retryButtonId);
        btn.setOnClickListener(this.clickListener);
        // Kept for retryCountdown, which relabels and disables this button while it counts down.
        retryButton = btn;
        btn = (Button)rootView.findViewById(ViewIds.closeButtonId);
        btn.setOnClickListener(this.clickListener);
    }

    private String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * true shows the loading panel (child 0) with a fade and hides the WebView. false hides the
     * panel and the overlay, then reveals the page with the show animation.
     */
    private void showFlipper(boolean show) {
        if (show) {
            Animation anim = AnimationUtils.loadAnimation(
                    context, android.R.anim.fade_in);
            flipper.setAnimation(anim);
            flipper.setDisplayedChild(0);
            flipper.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        } else {
            Animation anim;

            // hide status flipper
            anim = AnimationUtils.loadAnimation(
                    context, android.R.anim.fade_out);
            flipper.setAnimation(anim);
            flipper.setDisplayedChild(0);
            flipper.setVisibility(View.GONE);

            // hide loading overlay
            anim = AnimationUtils.loadAnimation(
                    context, AnimIds.hideAnim);
            loadingOverlay.setAnimation(anim);
            loadingOverlay.setVisibility(View.GONE);

            // show web view
            anim = AnimationUtils.loadAnimation(
                    context, AnimIds.showAnim);
            webView.setAnimation(anim);
            webView.setVisibility(View.VISIBLE);
        }
    }

    private void showError() {
        // Acts only when the error panel (child 1) is not already visible, so repeated error
        // callbacks for one failed load do not restart it.
        if (flipper.getDisplayedChild() != 1 || flipper.getVisibility() != View.VISIBLE) {
            flipper.setDisplayedChild(1);
            flipper.setVisibility(View.VISIBLE);
            // A countdown still running from an earlier error goes on in this one.
            webView.removeCallbacks(retryCountdown);
            webView.post(retryCountdown);
            loadingOverlay.clearAnimation();
            // Categories 0 and 21 keep the album grid visible on error as they do while loading,
            // so the albums stay reachable.
            if (category == 0 || category == 21) {
                albumGrid.setVisibility(View.VISIBLE);
            } else {
                albumGrid.setVisibility(View.GONE);
            }
        }
    }

    public void recycleAlbums() {
        albumAdapter.recycleAndClear();
    }

    public View getView() {
        return this.rootView;
    }

    public int getCategory() {
        return category;
    }

    /**
     * Clearing category first skips the same-category shortcut in loadCategory, so the current
     * category reloads even if its page is already showing.
     */
    public void retry() {
        int newCat = this.category;
        this.category = -1;
        this.loadCategory(newCat);
    }

    /**
     * The known categories are 0, 2, 4 and 21. Categories 0 and 21 share the albums URL but differ
     * in what they show. Any other number returns without changing any state.
     */
    public void loadCategory(int newCat) {
        String url;
        switch (newCat) {
            case 0:
                url = "https://games.example/m4/albums/hot";
                break;
            case 2:
                url = "https://games.example/m4/account/info";
                break;
            case 4:
                url = "https://games.example/m4/zone/home";
                break;
            case 21:
                url = "https://games.example/m4/albums/hot";
                break;
            default:
                url = null;
        }
        if (url == null) {
            return;
        }

        url = CacheDirs.normalizeUrl(url);

        // A request for the current category reloads only if the WebView is not already on that
        // page and the last load did not finish.
        if (this.category == newCat) {
            String curUrl = webView.getUrl();
            int lastSep = url.lastIndexOf('/');
            int trimItems = 0;
            // When the URL has a segment after its last slash, the last two characters are
            // trimmed, so a current URL that extends the page still matches. If the normalized URL
            // ends in /hot, the prefix ends in /h. A trailing slash trims nothing.
            if (lastSep > 4 && lastSep < url.length() - 1) {
                trimItems = 2;
            }
            String prefix = url.substring(0, url.length() - trimItems);

            if (curUrl != null && curUrl.startsWith(prefix)) {
                return;
            }
            if (loadState == 2) {
                return;
            }
        }

        // Cancels the previous load and its pending callbacks before the new category is recorded,
        // so their late runs cannot act on the new load.
        stopLoading();

        category = newCat;
        currentUrl = url;
        // Clearing the history keeps the back stack from returning to an earlier category's pages.
        webView.clearHistory();
        flipper.clearAnimation();
        flipper.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        loadPending = true;
        // Category 21 loads no page. It drops the search tile and shows status child 2, and
        // loadState stays at -1, so no finish or timeout applies.
        if (category != 21) {
            webView.clearView();
            webView.loadUrl(url);
            // loadState is set to 0 before the callbacks are posted, because loadingCheck and
            // onPageFinished act only in that state. The timeout fires 30 seconds later unless
            // stopLoading removes it first.
            loadState = 0;
            webView.post(loadingCheck);
            webView.postDelayed(loadTimeout, 30000);
            albumAdapter.setShowMoreItem(true);
        } else {
            albumAdapter.setShowMoreItem(false);
            flipper.setDisplayedChild(2);
            flipper.setVisibility(View.VISIBLE);
        }

        // The overlay is shown for every known category, and only showFlipper(false), run from
        // onPageFinished, hides it again.
        loadingOverlay.clearAnimation();
        loadingOverlay.setVisibility(View.VISIBLE);
        if (category == 0 || category == 21) {
            albumGrid.setVisibility(View.VISIBLE);
        } else {
            albumGrid.setVisibility(View.GONE);
        }
    }

    /**
     * Cancels both scheduled callbacks, resets the load flags to idle and stops the WebView. The
     * retry countdown keeps running.
     */
    public void stopLoading() {
        webView.removeCallbacks(loadingCheck);
        webView.removeCallbacks(loadTimeout);
        loadPending = false;
        loadState = -1;
        webView.stopLoading();
    }
}

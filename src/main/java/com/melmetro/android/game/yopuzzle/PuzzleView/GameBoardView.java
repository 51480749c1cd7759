package com.melmetro.android.game.yopuzzle.PuzzleView;

import app.constants.ConfigStore;
import app.constants.GameConfig;
import app.constants.Geometry;
import app.constants.GridCell;
import app.constants.PuzzleBoard;
import app.constants.SpriteNode;
import app.effects.ItemAnimator;
import app.effects.StarBurst;
import app.util.BitmapUtil;
import app.util.DisplayUtil;

import tray.PieceTray;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Base of every board. It holds the level image scaled into the view (background), cuts it into
 * the config's rows x columns tiles on a PuzzleBoard, draws them through the view's drawBoard,
 * hands GameView's touches to the view's onTouchEvent with their action code, counts moves, shows
 * the time, and tells GameView of a solve through its MessageHandler (1).
 */
public class GameBoardView extends View {
	public interface MessageHandler {
		void onMessage(int what);
	}

	/**
	 * Outlines the tile edges that board.updateWalls marked as not yet matching their neighbour.
	 */
	protected static class EdgeDrawer {
		private final Paint paint = new Paint();
		private ArrayList<SpriteNode> tiles;

		public void update(ArrayList<SpriteNode> tiles, int edgeSize) {
			this.tiles = tiles;
			// Semi-transparent red; the stroke width follows edgeSize in dp.
			paint.setColor(0xc0ff4040);
			paint.setStrokeWidth(DisplayUtil.dpToPx(edgeSize));
		}

		void draw(Canvas canvas) {
			if (tiles == null)
				return;
			for (SpriteNode t : tiles) {
				if (!t.visible)
					continue;
				float l = t.left, tp = t.top, r = t.left + t.width, b = t.top + t.height;
				if (t.wallTop)
					canvas.drawLine(l, tp, r, tp, paint);
				if (t.wallRight)
					canvas.drawLine(r, tp, r, b, paint);
				if (t.wallBottom)
					canvas.drawLine(l, b, r, b, paint);
				if (t.wallLeft)
					canvas.drawLine(l, tp, l, b, paint);
			}
		}
	}

	/**
	 * Keeps the board's arrangement in the game's save, as GameView.autoSave does when the game is
	 * left: not for a favorite, nor once every level is passed. That save is the one for this album
	 * and game type (levelId).
	 */
	protected class SaveStore {
		public void save(ArrayList<SpriteNode> tiles, int levelId) {
			if (config.progress.status != 4 && config.album.type != 1)
				config.storeSnapshot(getSnapshot());
		}
	}

	/**
	 * Makes a piece's bitmap again, from the level image, after a rotation or a change of style: a
	 * jigsaw piece (one with corner cells) through its outline, with the members of a group.
	 */
	protected class PieceRenderer {
		/** Edge lines of styles 1 to 4: dark, light, bevelled and wide. */
		private final int[] lineColors = { 0, 0xa0000000, 0xc0ffffff, 0xa0ffffff, 0x70000000 };

		public void updatePiece(SpriteNode node, int style) {
			if (node.bounds == null || background == null)
				return;
			// A node with no corner cells is a plain rectangle cut straight from the picture at
			// its bounds; a jigsaw piece is cut along its outline.
			Bitmap source = node.topCell == null ? Bitmap.createBitmap(background, node.bounds.left, node.bounds.top,
					node.bounds.width(), node.bounds.height()) : cutPiece(node, style);
			android.graphics.Matrix m = new android.graphics.Matrix();
			// Turning the whole bitmap by 90 or 270 swaps its width and height.
			m.postRotate(node.rotation);
			node.bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
			// Members of a group are rendered again with the same style.
			for (int i = 0; i < node.getChildCount(); i++)
				updatePiece(node.getChild(i), style);
		}

		/**
		 * The picture inside the piece's outline, on a bitmap the size of its bounds; outside it
		 * stays transparent.
		 */
		private Bitmap cutPiece(SpriteNode node, int style) {
			GridCell t = node.topCell, r = node.rightCell, b = node.bottomCell, l = node.leftCell;
			Path path = new Path();
			// The outline starts at the top corner cell and runs through the right, bottom and
			// left ones back to it.
			path.moveTo(t.gridX, t.gridY);
			geometry.appendEdge(path, 0, t.gridX, t.gridY, r.gridX, r.gridY, -t.horizontalTab, t.jitterX, node.row);
			geometry.appendEdge(path, 0, r.gridX, r.gridY, b.gridX, b.gridY, -r.verticalTab, r.jitterY, node.column);
			geometry.appendEdge(path, 0, b.gridX, b.gridY, l.gridX, l.gridY, l.horizontalTab, l.jitterX, node.row);
			geometry.appendEdge(path, 0, l.gridX, l.gridY, t.gridX, t.gridY, t.verticalTab, t.jitterY, node.column);
			path.close();
			Bitmap piece = BitmapUtil.createBitmap(node.bounds.width(), node.bounds.height());
			Canvas canvas = new Canvas(piece);
			// Shifts picture coordinates into the piece's bitmap: with bounds starting at 40,30,
			// picture point 40,30 lands on 0,0.
			canvas.translate(-node.bounds.left, -node.bounds.top);
			Paint paint = new Paint();
			// The shader lays the picture at its own coordinates, so filling the outline takes
			// exactly the part under it.
			paint.setShader(new BitmapShader(background, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
			canvas.drawPath(path, paint);
			if (style > 0 && style < lineColors.length) {
				// The edge line is painted only over the piece, so the outline stays as it is.
				Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
				line.setStyle(Paint.Style.STROKE);
				line.setStrokeWidth(DisplayUtil.dpToPx(style == 4 ? 6 : 2));
				line.setColor(lineColors[style]);
				line.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
				canvas.drawPath(path, line);
				if (style == 3) {
					line.setColor(0xa0000000);
					canvas.translate(DisplayUtil.dpToPx(2), DisplayUtil.dpToPx(2));
					canvas.drawPath(path, line);
				}
			}
			return piece;
		}
	}

	protected final Handler handler;
	protected MessageHandler messageHandler;
	protected final ConfigStore settings;
	protected GameConfig config;
	protected final PuzzleBoard board = new PuzzleBoard();
	protected Bitmap background;
	protected int viewType;
	protected SpriteNode selectedTile;
	protected int originX;
	protected int originY;
	protected int viewWidth;
	protected int viewHeight;
	protected final Rect boardRect = new Rect();
	protected boolean restored;
	protected boolean solved;
	protected boolean dragEnabled = true;
	protected boolean gridVisible;
	protected PieceTray tray;
	protected final PieceRenderer pieceRenderer = new PieceRenderer();
	protected final EdgeDrawer edgeDrawer = new EdgeDrawer();
	protected final SaveStore saveStore = new SaveStore();
	protected final ItemAnimator animator = new ItemAnimator();
	private final Geometry geometry = new Geometry();
	/** Buttons of GameView's action panel that this board supports: preview, hint and tray. */
	public boolean previewSupported;
	public boolean hintSupported;
	public boolean traySupported;
	private boolean touchEnabled;
	private boolean inputLocked;
	private boolean animating;
	private boolean paused;
	private int moves;
	private int traySizeMode;
	private String timeText = "";
	private StarBurst stars;
	private long lastFrame;
	private final Paint textPaint = new Paint();

	private final Runnable frame = new Runnable() {
		public void run() {
			long now = SystemClock.uptimeMillis();
			long passed = now - lastFrame;
			lastFrame = now;
			// The bitwise | runs every update each frame; a logical || would skip the rest once
			// one reports busy.
			int busy = animator.update(passed) | animateTray(passed);
			if (stars != null)
				busy |= stars.update(passed);
			invalidate();
			// The loop ends when nothing moves or the board is paused; startAnimation starts it
			// again.
			animating = busy != 0 && !paused;
			// About 60 frames a second.
			if (animating)
				postDelayed(this, 16);
		}
	};

	public GameBoardView(Context context, Handler handler) {
		super(context);
		this.handler = handler;
		this.settings = ConfigStore.getInstance();
		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(DisplayUtil.dpToPx(16));
		textPaint.setShadowLayer(2, 1, 1, Color.BLACK);
	}

	/**
	 * Draws every visible tile where it stands.
	 */
	void drawBoard(Canvas canvas) {
		for (SpriteNode t : board.tiles)
			if (t.visible)
				canvas.drawBitmap(t.bitmap, t.left, t.top, null);
	}

	//-- Set up by GameView --

	public void set_message_handler(MessageHandler handler) {
		this.messageHandler = handler;
	}

	public void setGameContext(GameConfig config) {
		this.config = config;
	}

	public void setBitmap(Bitmap bitmap) {
		background = bitmap;
	}

	public Bitmap getBitmap() {
		return background;
	}

	/**
	 * The picture as the solved board shows it.
	 */
	public Bitmap getPuzzleBitmap() {
		// The caller gets its own immutable copy, so nothing done to it reaches the board's
		// picture.
		return background == null ? null : background.copy(Bitmap.Config.ARGB_8888, false);
	}

	/**
	 * The size that the level image is scaled to: the view, or the screen before the first layout.
	 */
	public void measureBoard(Point p) {
		recalcLayout();
		p.x = boardRect.width() > 0 ? boardRect.width() : getResources().getDisplayMetrics().widthPixels;
		p.y = boardRect.height() > 0 ? boardRect.height() : getResources().getDisplayMetrics().heightPixels;
	}

	public void recalcLayout() {
		viewWidth = getWidth();
		viewHeight = getHeight();
		boardRect.set(0, 0, viewWidth, viewHeight);
		if (tray != null)
			tray.layout(viewWidth, viewHeight, traySizeMode);
	}

	/**
	 * Lays the picture out now when the board has its size, else once it gets one.
	 */
	public void setPuzzle(int index, int limit) {
		if (getWidth() > 0 && getHeight() > 0)
			layoutBoard();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only a board with no tiles yet is laid out here; later size changes leave a laid-out
		// board alone.
		if (background != null && board.tiles == null)
			layoutBoard();
	}

	private void layoutBoard() {
		if (background == null || config == null)
			return;
		recalcLayout();
		selectedTile = null;
		solved = false;
		// The saved count comes back before the layout, in which a board may save again.
		if (config.savedState != null)
			moves = config.moves;
		onLayoutBoard(viewWidth, viewHeight);
		if (viewType == 6) {
			// The jigsaw's loose pieces fly in from the edges to scattered places.
			animator.animateFromEdges(board.tiles, config.rows, config.columns, boardRect);
			startAnimation();
		}
		invalidate();
	}

	/**
	 * Cuts the picture into rows x columns tiles placed from 0,0, sets the origin that centres the
	 * picture in a w x h area, and puts back a saved arrangement (restored). The jigsaw's pieces
	 * have tabs and blanks that fit their neighbours; their bounds take in the tabs, and their
	 * pivot (the centre of the bounds) lines joined pieces up.
	 */
	public void onLayoutBoard(int w, int h) {
		// Tiles of an earlier layout are released before the new cut.
		if (board.tiles != null)
			board.release();
		int rows = config.rows, columns = config.columns;
		int bw = background.getWidth(), bh = background.getHeight();
		// Centres the picture: a 1080 wide area and a 1000 wide picture give originX 40. The
		// origin is negative when the picture is larger than the area.
		originX = (w - bw) / 2;
		originY = (h - bh) / 2;
		board.setSize(rows, columns);
		board.tiles = new ArrayList<SpriteNode>();
		// Only the jigsaw has piece shapes, read in row-major order below.
		ArrayList shapes = viewType == 6 ? geometry.createPieces(bw, bh, rows, columns, null, 0, 1) : null;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				// Edges by integer division cover the picture with no gap: 100 px over 3 columns
				// gives 0, 33, 66 and 100, so widths 33, 33 and 34.
				int x0 = c * bw / columns, x1 = (c + 1) * bw / columns;
				int y0 = r * bh / rows, y1 = (r + 1) * bh / rows;
				SpriteNode node = shapes == null ? new SpriteNode(r, c) : (SpriteNode) shapes.get(r * columns + c);
				node.bounds = new Rect(x0, y0, x1, y1);
				if (shapes != null) {
					// A tab stands out at most a fifth of the piece's size.
					int margin = Math.max(x1 - x0, y1 - y0) / 5 + 1;
					// A 100 x 80 piece gets a margin of 21 on every side; the intersect then trims
					// it at the picture's edges, so border pieces grow inward only.
					node.bounds.inset(-margin, -margin);
					node.bounds.intersect(0, 0, bw, bh);
					// From here the tile's place and size follow the grown bounds.
					x0 = node.bounds.left;
					y0 = node.bounds.top;
					x1 = node.bounds.right;
					y1 = node.bounds.bottom;
					pieceRenderer.updatePiece(node, config.pieceStyle);
				} else
					node.bitmap = Bitmap.createBitmap(background, x0, y0, x1 - x0, y1 - y0);
				node.width = x1 - x0;
				node.height = y1 - y0;
				node.localBounds.set(0, 0, node.width, node.height);
				node.setBounds(x0, y0, x1, y1);
				if (shapes != null)
					node.setScaleAndRotation(1f, 0);
				// The position is the centre of the bounds.
				node.setPosition(x0 + node.width / 2f, y0 + node.height / 2f);
				board.grid[r][c] = node;
				board.tiles.add(node);
			}
		}
		// The save is used once: it is cleared so a later layout cuts a fresh board.
		restored = config.savedState != null;
		if (restored) {
			board.loadState(config.savedState, false);
			config.savedState = null;
		}
	}

	//-- Drawing --

	@Override
	protected void onDraw(Canvas canvas) {
		if (background == null || board.tiles == null)
			return;
		drawBoard(canvas);
		// The tray is asked on every draw, so a slide it needs starts the frame loop.
		if (animateTray(0) != 0)
			startAnimation();
		if (settings.edgesEnabled)
			edgeDrawer.draw(canvas);
		if (stars != null)
			stars.draw(canvas);
		// Time and move count, top left.
		canvas.drawText(timeText + "  " + moves, DisplayUtil.dpToPx(8), DisplayUtil.dpToPx(20), textPaint);
	}

	protected void drawGrid(Canvas canvas, Paint paint, ArrayList<SpriteNode> tiles) {
		for (SpriteNode t : tiles)
			canvas.drawRect(t.left, t.top, t.left + t.width, t.top + t.height, paint);
	}

	protected void set_draw_grid(Paint paint) {
		gridVisible = paint != null;
	}

	protected ColorFilter get_shadow_color_filter() {
		return new PorterDuffColorFilter(0x80000000, PorterDuff.Mode.SRC_IN);
	}

	protected void set_tray_size_mode(int mode) {
		traySizeMode = mode;
	}

	public void set_game_time(String time) {
		timeText = time;
		invalidate();
	}

	/**
	 * Runs the frame loop while the animator, the tray or the stars still move.
	 */
	protected void startAnimation() {
		// One frame loop at a time, and none while paused.
		if (animating || paused)
			return;
		animating = true;
		// The first step is measured from now, not from when the loop last ran.
		lastFrame = SystemClock.uptimeMillis();
		post(frame);
	}

	protected int animateTray(long timeElapsed) {
		return 0;
	}

	protected void onBoardScrolled(int x, int y) {
		invalidate();
	}

	protected void onZoomChanged(float zoom) {
		invalidate();
	}

	//-- Touch --

	public void setTouchEnabled(boolean enabled) {
		touchEnabled = enabled;
	}

	public void setInputLocked(boolean locked) {
		inputLocked = locked;
	}

	/**
	 * GameView's touch, with the event's action code. True here means the board takes no touch
	 * now; a view goes on only when this returns false.
	 */
	public boolean onTouchEvent(MotionEvent event, int action, float x, float y) {
		// With touch off, input locked or no tiles yet, every touch is taken here and dropped.
		return !touchEnabled || inputLocked || board.tiles == null;
	}

	/**
	 * A tap holds a tile (a tap on the held one, or a release on no tile, lets it go); the release
	 * on another tile gives that tile, to be traded with selectedTile, which the caller then
	 * clears. Null otherwise.
	 */
	protected SpriteNode releasedOnOther(int action, float x, float y) {
		SpriteNode node = board.findTile(x, y);
		if (action == MotionEvent.ACTION_DOWN)
			selectedTile = node == null || node == selectedTile ? null : selectedTile == null ? node : selectedTile;
		else if (action == MotionEvent.ACTION_UP && node == null)
			selectedTile = null;
		else if (action == MotionEvent.ACTION_UP && node != null && selectedTile != null && node != selectedTile)
			return node;
		return null;
	}

	//-- Moves and the solve --

	protected void countMove() {
		moves++;
	}

	public int get_moves() {
		return moves;
	}

	protected void notifyHost(int what) {
		if (messageHandler != null)
			messageHandler.onMessage(what);
	}

	/**
	 * Stars burst over the board, and GameView hears of the finish once the touch that solved it
	 * is done, so the move that solved it counts.
	 */
	protected void onSolved() {
		solved = true;
		selectedTile = null;
		stars = new StarBurst(getWidth(), getHeight(), getResources().getDisplayMetrics().density);
		stars.restart();
		startAnimation();
		postInvalidate();
		post(new Runnable() {
			public void run() {
				notifyHost(1);
			}
		});
	}

	public boolean toggleHintMode() {
		return false;
	}

	//-- Game control from GameView --

	/**
	 * The board's arrangement, a row of tile states for each grid row, as PuzzleBoard.loadState
	 * reads it. A board that comes back from it keeps its move count too.
	 */
	public JSONArray getSnapshot() {
		// The move count goes with the arrangement.
		config.moves = moves;
		JSONArray rows = new JSONArray();
		if (board.grid == null)
			return rows;
		for (int r = 0; r < board.rows; r++) {
			JSONArray row = new JSONArray();
			for (int c = 0; c < board.columns; c++)
				row.put(board.grid[r][c].toJson());
			rows.put(row);
		}
		return rows;
	}

	/**
	 * Writes an image of the board as it is now; 0 on success.
	 */
	public int saveToFile(String path) throws IOException {
		// 1 when there is no picture or the view has no size yet.
		if (background == null || getWidth() < 1 || getHeight() < 1)
			return 1;
		Bitmap image = BitmapUtil.createBitmap(getWidth(), getHeight());
		Canvas canvas = new Canvas(image);
		// Only the tiles go into the file: no edge marks, stars or time.
		drawBoard(canvas);
		FileOutputStream out = new FileOutputStream(path);
		// PNG is lossless, so the quality of 100 has no effect.
		image.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		image.recycle();
		return 0;
	}

	/**
	 * A new round of the same picture: the count, the selection and the stars are cleared.
	 */
	public void clear() {
		moves = 0;
		solved = false;
		selectedTile = null;
		stars = null;
	}

	/**
	 * Before another picture loads: the tiles go, and the next picture is laid out afresh.
	 */
	public void reset() {
		clear();
		if (board.tiles != null)
			board.release();
		// With no picture, neither setPuzzle nor onSizeChanged lays a board out until setBitmap
		// gives a new one.
		background = null;
	}

	/**
	 * Scatters the tiles over the board again.
	 */
	public void resetBoard() {
		if (board.tiles == null)
			return;
		animator.animateArrange(board.tiles, config.rows, config.columns, boardRect);
		startAnimation();
	}

	public void setDifficulty(int difficulty) {
		// Difficulty 0 gives 3 x 3 and 2 gives 5 x 5; rows and columns always match.
		config.rows = config.columns = 3 + difficulty;
	}

	public void setStyle(int style) {
		if (board.tiles == null)
			return;
		for (int r = 0; r < board.rows; r++)
			for (int c = 0; c < board.columns; c++)
				pieceRenderer.updatePiece(board.grid[r][c], style);
		invalidate();
	}

	public void applySettings() {
		invalidate();
	}

	public void pause() {
		paused = true;
		// The posted frame is taken back so no frame runs while paused.
		removeCallbacks(frame);
		animating = false;
	}

	public void resume() {
		paused = false;
		// The loop runs again; it stops at its first frame if nothing moves.
		startAnimation();
	}

	public void release() {
		pause();
		if (board.tiles != null)
			board.release();
		background = null;
	}
}

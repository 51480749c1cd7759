package tray;

import app.constants.PuzzleBoard;
import app.constants.SpriteNode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * The jigsaw's tray of loose pieces: a strip along the bottom of the board that shows them scaled
 * down side by side in square cells. A drag along it scrolls, a drag up out of it lifts the touched
 * piece onto the board, and a loose piece dropped on it goes back in. In hint mode it shows border
 * pieces only. It slides in when shown and out when hidden.
 */
public class PieceTray {
	public interface PieceDropListener {
		void onPieceLifted(SpriteNode node, float x, float y);
	}

	private final PuzzleBoard board;
	private final ArrayList<SpriteNode> pieces = new ArrayList<SpriteNode>();
	private final RectF area = new RectF();
	private final RectF cell = new RectF();
	private final Paint paint = new Paint();
	private PieceDropListener listener;
	private boolean shown;
	private boolean hintMode;
	private boolean tracking;
	private SpriteNode touched;
	private float lastX;
	private float scroll;
	/** 0 while the strip stands in place, up to 1 while it is slid out below the board. */
	private float slide = 1f;

	public PieceTray(PuzzleBoard board) {
		this.board = board;
		paint.setColor(0xa0000000);
	}

	public void setPieceDropListener(PieceDropListener listener) {
		this.listener = listener;
	}

	/**
	 * The strip takes the bottom sixth of a width x height board, or its bottom quarter in size
	 * mode 1.
	 */
	public void layout(int width, int height, int sizeMode) {
		// A 1200 px board gives a strip from 1000 down, or from 900 in size mode 1. The strip's
		// height is also the cell size.
		area.set(0, height - height / (sizeMode == 1 ? 4f : 6f), width, height);
	}

	private ArrayList<SpriteNode> shownPieces() {
		ArrayList<SpriteNode> list = new ArrayList<SpriteNode>();
		for (SpriteNode n : pieces)
			if (!hintMode || board.isOnBorder(n))
				list.add(n);
		return list;
	}

	/** The shown piece in the cell under x, or null. */
	private SpriteNode pieceAt(float x) {
		ArrayList<SpriteNode> list = shownPieces();
		// Cells are squares as wide as the strip is tall. Height 200, scroll 150 and x 100 give
		// 1.25, so cell 1. floor keeps a point left of the first cell negative, where a cast would
		// give cell 0.
		int i = (int) Math.floor((x - area.left + scroll) / area.height());
		return i >= 0 && i < list.size() ? list.get(i) : null;
	}

	public void addPiece(SpriteNode node, boolean animate) {
		pieces.add(node);
	}

	/**
	 * Takes the piece back when it is dropped on the strip, in front of the piece under the drop
	 * point.
	 */
	public boolean dropPiece(SpriteNode node, float x, float y) {
		if (!shown || !area.contains(x, y))
			return false;
		SpriteNode next = pieceAt(x);
		// The place is taken in the full list, so in hint mode the piece goes just before the
		// shown piece even past hidden ones; with no piece under the drop it goes last.
		pieces.add(next == null ? pieces.size() : pieces.indexOf(next), node);
		return true;
	}

	public boolean isOverControls(float x, float y) {
		return false;
	}

	public boolean isTracking() {
		return tracking;
	}

	public boolean onTouchDown(float x, float y) {
		if (!shown || !area.contains(x, y))
			return false;
		touched = pieceAt(x);
		lastX = x;
		tracking = true;
		return true;
	}

	/**
	 * False once the touched piece is lifted, so the board drags it on from there.
	 */
	public boolean onTouchMove(float x, float y) {
		// A drag that leaves the top of the strip hands the piece to the listener; it is out of
		// the list first.
		if (touched != null && y < area.top) {
			pieces.remove(touched);
			tracking = false;
			listener.onPieceLifted(touched, x, y);
			touched = null;
			return false;
		}
		// Scroll runs from 0 to the width the shown cells reach past the strip: 10 cells of 200 on
		// a 1080 strip give at most 920, and 0 when they all fit.
		float max = Math.max(0f, shownPieces().size() * area.height() - area.width());
		// Dragging left scrolls forward.
		scroll = Math.max(0f, Math.min(max, scroll + lastX - x));
		lastX = x;
		return true;
	}

	public boolean onTouchUp(float x, float y) {
		tracking = false;
		touched = null;
		return true;
	}

	/**
	 * Slides the strip in or out over 250 ms; 1 while it moves.
	 */
	public int animate(long timeElapsed) {
		float target = shown ? 0f : 1f;
		if (slide == target)
			return 0;
		// A full slide takes 250 ms: a 16 ms frame moves it by 0.064.
		float step = timeElapsed / 250f;
		slide = shown ? Math.max(0f, slide - step) : Math.min(1f, slide + step);
		return 1;
	}

	public void draw(Canvas canvas) {
		// Fully out: nothing is drawn.
		if (slide >= 1f)
			return;
		float size = area.height();
		canvas.save();
		// The strip is pushed down by the slid fraction of its height.
		canvas.translate(0, slide * size);
		canvas.drawRect(area, paint);
		ArrayList<SpriteNode> list = shownPieces();
		for (int i = 0; i < list.size(); i++) {
			float left = area.left + i * size - scroll;
			// Cells wholly outside the strip are skipped.
			if (left + size < area.left || left > area.right)
				continue;
			Bitmap b = list.get(i).bitmap;
			// The longer side fills 90% of the cell, centred in it: a 100 x 50 bitmap in a 200
			// cell becomes 180 x 90.
			float s = 0.9f * size / Math.max(b.getWidth(), b.getHeight());
			float w = b.getWidth() * s, h = b.getHeight() * s;
			cell.set(left + (size - w) / 2, area.top + (size - h) / 2, left + (size + w) / 2, area.top + (size + h) / 2);
			canvas.drawBitmap(b, null, cell, null);
		}
		canvas.restore();
	}

	public void setShown(boolean shown) {
		this.shown = shown;
	}

	public void setHintMode(boolean hintMode) {
		this.hintMode = hintMode;
	}

	public void clear() {
		pieces.clear();
		scroll = 0f;
	}

	public void recycle() {
		clear();
	}
}

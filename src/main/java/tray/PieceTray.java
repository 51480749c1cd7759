package tray;

import app.constants.PuzzleBoard;
import app.constants.SpriteNode;

import android.graphics.Canvas;

import java.util.ArrayList;

/**
 * The jigsaw's tray of loose pieces along the bottom of the board.
 */
public class PieceTray {
	public interface PieceDropListener {
		void onPieceLifted(SpriteNode node, float x, float y);
	}

	private final PuzzleBoard board;
	private final ArrayList<SpriteNode> pieces = new ArrayList<SpriteNode>();
	private PieceDropListener listener;
	private boolean shown;
	private boolean hintMode;

	public PieceTray(PuzzleBoard board) {
		this.board = board;
	}

	public void setPieceDropListener(PieceDropListener listener) {
		this.listener = listener;
	}

	public void addPiece(SpriteNode node, boolean animate) {
		pieces.add(node);
	}

	public boolean dropPiece(SpriteNode node, float x, float y) {
		return false;
	}

	public boolean isOverControls(float x, float y) {
		return false;
	}

	public boolean isTracking() {
		return false;
	}

	public boolean onTouchDown(float x, float y) {
		return false;
	}

	public boolean onTouchMove(float x, float y) {
		return false;
	}

	public boolean onTouchUp(float x, float y) {
		return false;
	}

	public int animate(long timeElapsed) {
		return 0;
	}

	public void draw(Canvas canvas) {
	}

	public void setShown(boolean shown) {
		this.shown = shown;
	}

	public void setHintMode(boolean hintMode) {
		this.hintMode = hintMode;
	}

	public void clear() {
		pieces.clear();
	}

	public void recycle() {
		clear();
	}
}

package com.melmetro.android.game.yopuzzle.PuzzleView;

import app.constants.SoundManager;
import app.constants.SpriteNode;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.MotionEvent;

/**
 * The cluster board (mode 1): square tiles scattered over the board are dragged freely, a group
 * at a time. A tile or group dropped within the snap tolerance of where it lies against a true
 * neighbour joins it, and the group moves as one from then on. The picture is solved when one
 * group is left. Joined groups are saved and come back joined, scattered anew.
 */
public class ClusterBoardView extends GameBoardView {
	/**
	 * The offset from the touch to the tile's position keeps the tile from jumping under the
	 * finger; a move puts it at x + grabX.
	 */
	private float grabX;
	private float grabY;
	private float downX;
	private float downY;

	public ClusterBoardView(Context context, Handler handler) {
		super(context, handler);
		viewType = 1;
		previewSupported = true;
	}

	@Override
	void drawBoard(Canvas canvas) {
		for (SpriteNode t : board.tiles) {
			for (int i = 0; i < t.getChildCount(); i++)
				canvas.drawBitmap(t.getChild(i).bitmap, t.getChild(i).localBounds, t.getChild(i).boundsF, null);
			canvas.drawBitmap(t.bitmap, t.localBounds, t.boundsF, null);
		}
	}

	/**
	 * Each tile's pivot is its centre in the picture, so tiles that lie as in the picture share
	 * x - pivotX; the groups then scatter from the picture's place.
	 */
	@Override
	public void onLayoutBoard(int w, int h) {
		super.onLayoutBoard(w, h);
		// Every grid tile is set upright at full scale before its pivot is placed.
		for (SpriteNode[] row : board.grid)
			for (SpriteNode t : row)
				t.setScaleAndRotation(1f, 0);
		for (SpriteNode t : board.tiles)
			t.setPivotPosition(originX, originY);
		resetBoard();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, int action, float x, float y) {
		if (super.onTouchEvent(event, action, x, y))
			return true;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			selectedTile = board.hitTest(x, y, 1f, true, 0);
			if (selectedTile != null) {
				board.bringToFront(selectedTile);
				grabX = selectedTile.x - x;
				grabY = selectedTile.y - y;
				downX = x;
				downY = y;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (selectedTile != null)
				selectedTile.setPosition(x + grabX, y + grabY);
			break;
		case MotionEvent.ACTION_UP:
			if (selectedTile == null)
				break;
			// A release within 32 px of the press on both axes is a tap. With rotationMode 0 there
			// are no taps, so every release counts a move.
			if (config.rotationMode != 0 && Math.abs(x - downX) < 32 && Math.abs(y - downY) < 32) {
				// As on the jigsaw, a tap turns the tile or group a quarter turn, and is no move.
				selectedTile.rotate((selectedTile.rotation + 90) % 360);
				pieceRenderer.updatePiece(selectedTile, config.pieceStyle);
				SoundManager.playSoundEffect(5);
			} else
				countMove();
			boolean joined = false;
			// connectTile is called until it finds nothing more, so one drop may join several
			// neighbours; joined is true if any join happened.
			while (board.connectTile(selectedTile, config.snapTolerance) != null)
				joined = true;
			// One tile left means a single group holds every tile.
			if (board.tiles.size() == 1) {
				// A group joined while turned is shown upright, in the picture's place.
				selectedTile.rotate(0);
				pieceRenderer.updatePiece(selectedTile, config.pieceStyle);
				selectedTile.setPivotPosition(originX, originY);
				onSolved();
			} else if (joined) {
				SoundManager.playSoundEffect(4);
			}
			// The selection ends with every release, joined or not.
			selectedTile = null;
			break;
		}
		postInvalidate();
		return true;
	}
}

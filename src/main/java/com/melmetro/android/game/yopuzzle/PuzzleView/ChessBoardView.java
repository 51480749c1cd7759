package com.melmetro.android.game.yopuzzle.PuzzleView;

import app.constants.SoundManager;
import app.constants.SpriteNode;

import app.util.DisplayUtil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.Random;

/**
 * The chess board (mode 2): the cells are coloured like a chessboard, and each tile is shuffled
 * only among the cells of its own cell's colour. Tap a tile and release on another of the same
 * colour to swap the two; a tile of the other colour is refused. Solved when every tile is back
 * in its cell.
 */
public class ChessBoardView extends GameBoardView {
	private final Paint darkPaint = new Paint();
	private final Paint selectPaint = new Paint();

	public ChessBoardView(Context context, Handler handler) {
		super(context, handler);
		viewType = 2;
		darkPaint.setColor(0x40000000);
		selectPaint.setStyle(Paint.Style.STROKE);
		selectPaint.setStrokeWidth(DisplayUtil.dpToPx(3));
		selectPaint.setColor(0xFFFFCC00);
	}

	private static boolean sameColour(SpriteNode a, SpriteNode b) {
		// Same colour means the slot's row plus column has the same parity. Slots 0,1 and 2,3
		// match; 0,0 and 0,1 do not.
		return (a.slotRow + a.slotColumn) % 2 == (b.slotRow + b.slotColumn) % 2;
	}

	@Override
	void drawBoard(Canvas canvas) {
		super.drawBoard(canvas);
		for (SpriteNode t : board.tiles)
			if ((t.slotRow + t.slotColumn) % 2 == 1)
				canvas.drawRect(t.boundsF, darkPaint);
		if (selectedTile != null)
			canvas.drawRect(selectedTile.boundsF, selectPaint);
	}

	@Override
	public void onLayoutBoard(int w, int h) {
		super.onLayoutBoard(w, h);
		// The tiles move by the board's origin only after the base layout has placed them.
		for (SpriteNode t : board.tiles)
			t.translate(originX, originY);
		Random rnd = new Random();
		// A restored game keeps its arrangement. Otherwise rounds of three swap tries per tile go
		// on until the board is no longer solved.
		while (!restored && board.isSolved())
			for (int i = 0; i < board.tiles.size() * 3; i++) {
				SpriteNode a = board.grid[rnd.nextInt(board.rows)][rnd.nextInt(board.columns)];
				SpriteNode b = board.grid[rnd.nextInt(board.rows)][rnd.nextInt(board.columns)];
				// Swaps across colours are skipped, so each colour keeps its own tiles.
				if (sameColour(a, b))
					board.swapTiles(a, b, false);
			}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, int action, float x, float y) {
		// The base class sees the touch first; only what it leaves is handled here.
		if (super.onTouchEvent(event, action, x, y))
			return true;
		SpriteNode node = releasedOnOther(action, x, y);
		if (node != null) {
			if (sameColour(selectedTile, node)) {
				// Only a same-colour swap counts as a move; a refused one does not.
				countMove();
				board.swapTiles(selectedTile, node, false);
				SoundManager.playSoundEffect(10);
				if (board.isSolved())
					onSolved();
			} else {
				SoundManager.playSoundEffect(9);
			}
			// The selection clears after either outcome, so a refused swap starts over from a new
			// tap.
			selectedTile = null;
		}
		postInvalidate();
		// Always reports the touch as handled.
		return true;
	}
}

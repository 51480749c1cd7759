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
 * The row board (mode 3): the picture is cut into the config's rows of horizontal strips, one
 * column wide, shuffled. Tap a strip and release on another to swap the two; solved when the
 * strips are back in order.
 */
public class RowBoardView extends GameBoardView {
	private final Paint selectPaint = new Paint();

	public RowBoardView(Context context, Handler handler) {
		super(context, handler);
		viewType = 3;
		selectPaint.setStyle(Paint.Style.STROKE);
		selectPaint.setStrokeWidth(DisplayUtil.dpToPx(3));
		selectPaint.setColor(0xFFFFCC00);
	}

	@Override
	void drawBoard(Canvas canvas) {
		super.drawBoard(canvas);
		if (selectedTile != null)
			canvas.drawRect(selectedTile.boundsF, selectPaint);
	}

	@Override
	public void onLayoutBoard(int w, int h) {
		// Written into the config before the cut, so the base makes full-width strips; the config
		// keeps one column afterwards.
		config.columns = 1;
		super.onLayoutBoard(w, h);
		for (SpriteNode t : board.tiles)
			t.translate(originX, originY);
		Random rnd = new Random();
		// Random pairs of strips are swapped, rows x 3 swaps a round, and a pair may be one strip
		// twice. The round repeats while the order is still solved; a restored board is not
		// shuffled.
		while (!restored && board.isSolved())
			for (int i = 0; i < board.rows * 3; i++)
				board.swapTiles(board.grid[rnd.nextInt(board.rows)][0], board.grid[rnd.nextInt(board.rows)][0], false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, int action, float x, float y) {
		if (super.onTouchEvent(event, action, x, y))
			return true;
		SpriteNode node = releasedOnOther(action, x, y);
		if (node != null) {
			countMove();
			board.swapTiles(selectedTile, node, false);
			// Cleared here, as releasedOnOther leaves that to the caller.
			selectedTile = null;
			SoundManager.playSoundEffect(10);
			if (board.isSolved())
				onSolved();
		}
		postInvalidate();
		return true;
	}
}

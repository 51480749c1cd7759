package com.melmetro.android.game.yopuzzle.PuzzleView;

import app.constants.SoundManager;
import app.constants.SpriteNode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.Random;

/**
 * The number board (mode 5): the sliding puzzle. The tile of the last cell is hidden and leaves
 * the gap; every other tile shows its number, counted from the top left. A tap on a tile next to
 * the gap slides it in; other taps do nothing. The shuffle is made of such slides, so it can be
 * undone. Solved when every numbered tile is back in its cell; the gap's tile then shows.
 */
public class NumberBoardView extends GameBoardView {
	/**
	 * Read with d and 3 - d, the four draws step up, right, down and left: d 0 is row -1, d 1
	 * column +1, d 2 row +1, d 3 column -1.
	 */
	private static final int[] STEP = {-1, 0, 1, 0};
	private final Paint numberPaint = new Paint();

	public NumberBoardView(Context context, Handler handler) {
		super(context, handler);
		viewType = 5;
		numberPaint.setColor(Color.WHITE);
		numberPaint.setAntiAlias(true);
		numberPaint.setShadowLayer(2, 1, 1, Color.BLACK);
	}

	private SpriteNode gap() {
		for (SpriteNode t : board.tiles)
			if (!t.visible)
				return t;
		return null;
	}

	@Override
	void drawBoard(Canvas canvas) {
		super.drawBoard(canvas);
		for (SpriteNode t : board.tiles) {
			if (!t.visible)
				continue;
			numberPaint.setTextSize(t.height / 4f);
			// The number comes from the tile's home cell, so it travels with the tile: with 4
			// columns, row 1, column 2 shows 7.
			canvas.drawText(String.valueOf(t.rowIndex * board.columns + t.columnIndex + 1),
					t.left + t.width / 10f, t.top + t.height / 3f, numberPaint);
		}
	}

	@Override
	public void onLayoutBoard(int w, int h) {
		super.onLayoutBoard(w, h);
		for (SpriteNode t : board.tiles)
			t.translate(originX, originY);
		if (!restored)
			board.grid[board.rows - 1][board.columns - 1].visible = false;
		Random rnd = new Random();
		// Random slides of the gap, 20 per tile; draws that point off the board are skipped. The
		// whole round runs again if it ends solved.
		while (!restored && board.isSolved())
			for (int i = 0; i < board.tiles.size() * 20; i++) {
				SpriteNode gap = gap();
				int d = rnd.nextInt(4), r = gap.slotRow + STEP[d], c = gap.slotColumn + STEP[3 - d];
				if (r >= 0 && r < board.rows && c >= 0 && c < board.columns)
					board.swapTiles(board.grid[r][c], gap, false);
			}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, int action, float x, float y) {
		if (super.onTouchEvent(event, action, x, y))
			return true;
		SpriteNode node = board.findVisibleTile(x, y), gap = gap();
		if (action == MotionEvent.ACTION_UP && node != null
				&& Math.abs(node.slotRow - gap.slotRow) + Math.abs(node.slotColumn - gap.slotColumn) == 1) {
			countMove();
			board.swapTiles(node, gap, false);
			SoundManager.playSoundEffect(7);
			if (board.isSolved()) {
				// The hidden tile shows once the picture is whole.
				gap.visible = true;
				onSolved();
			}
		}
		postInvalidate();
		return true;
	}
}

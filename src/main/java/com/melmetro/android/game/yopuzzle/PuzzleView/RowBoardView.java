package com.melmetro.android.game.yopuzzle.PuzzleView;

import android.content.Context;
import android.os.Handler;

/**
 * The row board (mode 3).
 */
public class RowBoardView extends GameBoardView {
	public RowBoardView(Context context, Handler handler) {
		super(context, handler);
		viewType = 3;
	}
}

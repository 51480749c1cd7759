package com.melmetro.android.game.yopuzzle.PuzzleView;

import android.content.Context;
import android.os.Handler;

/**
 * The number board (mode 5).
 */
public class NumberBoardView extends GameBoardView {
	public NumberBoardView(Context context, Handler handler) {
		super(context, handler);
		viewType = 5;
	}
}

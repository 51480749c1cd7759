package com.melmetro.android.game.yopuzzle.PuzzleView;

import android.content.Context;
import android.os.Handler;

/**
 * The chess board (mode 2).
 */
public class ChessBoardView extends GameBoardView {
	public ChessBoardView(Context context, Handler handler) {
		super(context, handler);
		viewType = 2;
	}
}

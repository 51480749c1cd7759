package com.melmetro.android.game.yopuzzle.PuzzleView;

import android.content.Context;
import android.os.Handler;

/**
 * The cluster board (mode 1).
 */
public class ClusterBoardView extends GameBoardView {
	public ClusterBoardView(Context context, Handler handler) {
		super(context, handler);
		viewType = 1;
	}
}

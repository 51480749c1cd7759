/*
 * Runs a swap puzzle: after layout the tiles are moved to the board origin and shuffled unless the
 * board was restored, then the player picks a tile on touch-down and releases on an orthogonal
 * neighbour to swap them. Each swap counts a move, refreshes edges when they are enabled, plays a
 * sound and checks whether the board is solved. Drawing paints every tile bitmap, then the
 * selection highlight, then the optional grid. The board, config, settings, selection and origin
 * all come from GameBoardView.
 */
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

public class PuzzleGameView extends GameBoardView {

	private Paint gridPaint;
	private Paint selectPaint;
	 
	public PuzzleGameView(Context context, Handler handler) {
		super(context, handler);

    viewType = 4;
    dragEnabled = false;

    gridPaint = new Paint();
    gridPaint.setStyle(Paint.Style.STROKE);
    gridPaint.setStrokeWidth(DisplayUtil.dpToPx(3));
    gridPaint.setColor(0xFFCCFFCC);
    selectPaint = new Paint();
    selectPaint.setStyle(Paint.Style.STROKE);
    selectPaint.setStrokeWidth(DisplayUtil.dpToPx(3));
    selectPaint.setColor(0xFFFFCC00);
	}
	
	private boolean isAdjacent(SpriteNode node1, SpriteNode node2) {
	  // Uses slotRow/slotColumn, so adjacency is measured from each tile's stored cell
	  // position, not from pixel coordinates.
	  int row_dist = Math.abs(node1.slotRow - node2.slotRow);
	  int col_dist = Math.abs(node1.slotColumn - node2.slotColumn);
	  // Uses Manhattan distance exactly 1: cells (2,3) and (2,4) give 0+1, so they are adjacent,
	  // while diagonal (2,3) and (3,4) give 2 and the same cell gives 0.
	  return (row_dist + col_dist == 1);
	}
	
	// Marks the neighbours in the tile's row and column, then outlines the tile itself.
	private void drawTileEdges(SpriteNode sprite, Canvas canvas) {
		float left = sprite.left;
	  float top = sprite.top;
    	
    // The row band reaches one tile left unless the tile is in the first column, and one right
    // unless it is in the last; with width 100 at left 200 a middle column spans 100 to 400, and
    // column 0 spans 200 to 400.
    float hor_left = sprite.slotColumn > 0 ? left - sprite.width : left; 
    float hor_right = sprite.slotColumn < config.columns - 1 ? left + sprite.width * 2 : left + sprite.width; 
    canvas.drawRect(hor_left, top, hor_right, top + sprite.height, gridPaint);
    
    // The column band is clipped at the top and bottom rows in the same way.
    float ver_top = sprite.slotRow > 0 ? top - sprite.height : top; 
    float ver_bottom = sprite.slotRow < config.rows - 1 ? top + sprite.height * 2 : top + sprite.height; 
    canvas.drawRect(left, ver_top, left + sprite.width, ver_bottom, gridPaint);

    // Drawn last so the selection outline sits above the neighbour bands.
    canvas.drawRect(left, top, left + sprite.width, top + sprite.height, selectPaint);
	}

  private void drawTiles(Canvas canvas, Paint paint) {
    int i, sz;
    SpriteNode tile;
    sz = board.tiles.size();
    for (i = 0; i < sz; i++) {
      tile = board.tiles.get(i);
      // Tiles are drawn at their current pixel positions in list order, so later tiles cover
      // earlier ones where they overlap.
      canvas.drawBitmap(tile.bitmap, tile.left, tile.top, null);
    }
  }

	@Override
	public void drawBoard(Canvas canvas) {
		// Tiles are null until a board exists, and then nothing is drawn.
		if (board.tiles == null)
			return;
    drawTiles(canvas, null);
    if (selectedTile != null) {
    	drawTileEdges(selectedTile, canvas);
    }
    if (gridVisible) {
      drawGrid(canvas, gridPaint, board.tiles);
    }
	}
	
  @Override
  public void onLayoutBoard(int width, int height) {
    super.onLayoutBoard(width, height);
    int i, tile_sz;
    tile_sz = board.tiles.size();
    for (i = 0; i < tile_sz; i++) {
      SpriteNode tile = board.tiles.get(i);
      tile.translate(originX, originY);
    }    
    if (!restored) {
      // Shuffle by swapping random pairs of distinct cells.
      Random rnd = new Random();
      int tiles_moved = 0;
      // The swap count is 3.31 times the tile count, truncated: 16 tiles give (int)52.96 = 52
      // swaps.
      int shuffle_limit = (int) (tile_sz * 3.31f);
      while (tiles_moved < shuffle_limit) {
        int row1, col1;
        int row2, col2;
        row1 = row2 = 0;
        col1 = col2 = 0;
        // Both cells start at (0,0), so this loop always draws at least once and repeats until the
        // two cells differ.
        while (row1 == row2 && col1 == col2) {
            row1 = rnd.nextInt(board.rows);
            row2 = rnd.nextInt(board.rows);
            col1 = rnd.nextInt(board.columns);
            col2 = rnd.nextInt(board.columns);
        }
        board.swapTiles(board.grid[row1][col1], board.grid[row2][col2], false);
        tiles_moved++;
      }      
    }    
    // Walls and edge shapes are rebuilt after the shuffle because tile neighbours have changed.
    if (settings.edgesEnabled) {
      board.updateWalls();
      edgeDrawer.update(board.tiles, config.edgeSize);
    }
    set_draw_grid(null);
  }


  @Override
  public boolean onTouchEvent(MotionEvent event, int action, float tx, float ty) {
		// The superclass handles the event first; if it consumes it, the selection is unchanged
		// and no redraw is posted here.
		if (super.onTouchEvent(event, action, tx, ty))
			return true;
					
		switch(action) {
			case MotionEvent.ACTION_DOWN:
			  // On down, a miss or a hidden tile clears the selection and the selected tile
			  // toggles off; another tile is selected only when nothing is selected, so an
			  // existing selection survives until the up event.
			  SpriteNode node = board.findTile(tx, ty);
			  if (node == null || !node.visible) {
					selectedTile = null;
					break;
				} 

			  if (node == selectedTile) {
					selectedTile = null;
					break;
				}
				   
	      if (selectedTile == null) {
					selectedTile = node;
				}
				break;

			case MotionEvent.ACTION_UP:
			  // On up, a swap needs a visible tile that differs from the selection and is adjacent
			  // to it; a non-adjacent tile clears the selection with a different sound, the
			  // selected tile keeps it, and a miss clears it.
			  node = board.findTile(tx, ty);
			  if (node != null && node.visible) {
					if (selectedTile != null) {
					  if (node != selectedTile) {
							if (isAdjacent(selectedTile, node)) {	
							  countMove();
							  board.swapTiles(selectedTile, node, false);
					        selectedTile = null;
	                if (settings.edgesEnabled) {
	                  board.updateWalls();
	                  edgeDrawer.update(board.tiles, config.edgeSize);
	                }
					        SoundManager.playSoundEffect(10);
					        
		              // Checked after every completed swap.
		              if (board.isSolved()) {	    	
		              	onSolved();
	                }
				      }
				      else {
					      selectedTile = null;
  			        SoundManager.playSoundEffect(9);
				      }
				    }
				  }
				  else {
				    selectedTile = null;
				  }
				}
        else {
          selectedTile = null;
        }
        break;
  	}
    // Every action that reaches here posts a redraw and reports the event as handled.
    postInvalidate();
    return true;
	}
}

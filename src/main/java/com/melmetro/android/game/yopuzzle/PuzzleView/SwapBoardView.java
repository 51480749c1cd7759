/*
 * Implements a swap puzzle on tiles of uneven sizes. onLayoutBoard cuts the background into a grid
 * of jittered rectangles, each with its own bitmap, then applies a saved state or shuffles by
 * random pair swaps. The player selects one tile and releases over another to exchange them
 * through board.swapTiles, after which the board is checked for a solution. drawBoard paints each
 * tile into its bounds with light top-left and dark bottom-right edges.
 */
package com.melmetro.android.game.yopuzzle.PuzzleView;

import app.constants.SoundManager;
import app.constants.SpriteNode;

import app.util.BitmapUtil;
import app.util.DisplayUtil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;

public class SwapBoardView extends GameBoardView {

    /**
     * linePaint's color is switched per edge while drawing; selectPaint outlines the selected
     * tile.
     */
    private Paint linePaint;
    private Paint selectPaint;

    public SwapBoardView(Context context, Handler handler) {
        super(context, handler);
        viewType = 7;
        solved = false;

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(DisplayUtil.dp(1));

        selectPaint = new Paint();
        selectPaint.setStyle(Paint.Style.STROKE);
        selectPaint.setStrokeWidth(DisplayUtil.dp(3));
        selectPaint.setColor(0x80ff0000);
    }

    /**
     * Returns the first tile in list order whose bounds contain the point, or null; drawBoard
     * paints in reverse order, so this is the tile drawn last, on top.
     */
    private SpriteNode findTileAt(ArrayList<SpriteNode> tiles, float x, float y) {
        int count = tiles.size();
        for (int i = 0; i < count; i++) {
            SpriteNode node = tiles.get(i);
            if (node.boundsF.contains(x, y))
                return node;
        }
        return null;
    }

    @Override
    public void drawBoard(Canvas canvas) {
        if (board.tiles == null)
            return;

        // Drawn from last to first so earlier list entries end on top, matching findTileAt; each
        // bitmap is scaled from its local rectangle into its board bounds.
        for (int i = board.tiles.size() - 1; i >= 0; i--) {
            SpriteNode node = board.tiles.get(i);
            canvas.drawBitmap(node.bitmap, node.localBounds, node.boundsF, null);

            RectF r = node.boundsF;

            // Light top and left lines and dark right and bottom lines, the latter inset by one,
            // give each tile a raised edge.
            linePaint.setColor(0x60ffffff);
            canvas.drawLine(r.left, r.top, r.left, r.bottom, linePaint);
            canvas.drawLine(r.left, r.top, r.right, r.top, linePaint);

            linePaint.setColor(0x60000000);
            canvas.drawLine(r.right - 1, r.top, r.right - 1, r.bottom, linePaint);
            canvas.drawLine(r.left, r.bottom - 1, r.right, r.bottom - 1, linePaint);
        }

        if (selectedTile != null) {
            canvas.drawRect(selectedTile.boundsF, selectPaint);
        }
    }

    @Override
    public void onLayoutBoard(int w, int h) {
        // Drops the selection and releases tiles from an earlier layout before rebuilding.
        selectedTile = null;
        if (board.tiles != null)
            board.release();

        int boardWidth = background.getWidth();
        int boardHeight = background.getHeight();
        originX = (w - boardWidth) / 2;
        originY = (h - boardHeight) / 2;

        int tileTypicalWidth = boardWidth / config.columns;
        int tileTypicalHeight = boardHeight / config.rows;

        Random rnd = new Random();
        Canvas tileCanvas = new Canvas();
        Rect bounds = new Rect();
        Rect localBounds = new Rect();

        int rows = config.rows;
        int columns = config.columns;
        // Jitter is the typical size divided by the cell count on that axis: a 400-wide picture in
        // 4 columns gives 100-wide tiles and 25 jitter.
        int widthJitter = tileTypicalWidth / columns;
        int heightJitter = tileTypicalHeight / rows;

        board.rows = rows;
        board.columns = columns;
        board.grid = new SpriteNode[board.rows][board.columns];
        board.tiles = new ArrayList<SpriteNode>();

        // size offsets carry over from one tile to the next
        int widthOffset = 0;
        int heightOffset = 0;
        for (int i = 0; i < board.rows; i++) {
            for (int j = 0; j < board.columns; j++) {
                SpriteNode node = new SpriteNode(i, j);

                // 가로, 세로 타일 크기 변경
                switch (rnd.nextInt(4)) {
                case 0:
                    widthOffset = widthJitter;
                    break;
                case 1:
                    heightOffset = heightJitter;
                    break;
                case 2:
                    widthOffset = -widthJitter;
                    break;
                case 3:
                    heightOffset = -heightJitter;
                    break;
                }
                // Each tile sets one of the two offsets to plus or minus jitter and keeps the
                // other from the previous tile, so with 100 and 25 a width is 75, 100 or 125.
                int width = tileTypicalWidth + widthOffset;
                int height = tileTypicalHeight + heightOffset;

                // During layout, row and column hold this tile's pixel width and height, not its
                // cell indices.
                node.row = width;
                node.column = height;
                if (j > 0) {
                    SpriteNode left = board.grid[i][j - 1];
                    // Starts where the left neighbour ends, and the width gives back that
                    // neighbour's excess: after a 125-wide neighbour with typical 100, a computed
                    // 125 becomes 100.
                    node.left = left.left + left.row;
                    // typicalWidth를 지나친 계산으로 생성된 width 비율로 rewind
                    node.row = width - (left.row - tileTypicalWidth);
                }
                if (i > 0) {
                    SpriteNode top = board.grid[i - 1][j];
                    node.top = top.top + top.column;
                    // typicalHeight를 지나친 계산으로 생성된 height 비율로 rewind
                    node.column = height - (top.column - tileTypicalHeight);
                    // When the two tiles above end at different heights, the width is reset so
                    // this tile's right edge meets the right edge of the tile above, which is
                    // where the above-right tile begins; if they end level, the computed width
                    // stays.
                    if (j < board.columns - 1) {
                        SpriteNode topRight = board.grid[i - 1][j + 1];
                        if (top.top + top.column > topRight.top + topRight.column)
                            node.row = (int)(top.left + top.row - node.left);
                        else if (topRight.top + topRight.column > node.top)
                            node.row = (int)(topRight.left - node.left);
                    }
                }

                // 경계선의 타일 보정
                if (j == board.columns - 1)
                    node.row = (int)(boardWidth - node.left);
                if (i == board.rows - 1)
                    node.column = (int)(boardHeight - node.top);

                node.localBounds.set(0, 0, node.row, node.column);
                node.setBounds(node.left + originX, node.top + originY, node.left + originX + node.row, node.top + originY + node.column);
                node.x = node.left + originX + node.row / 2.0F;
                node.y = node.top + originY + node.column / 2.0F;

                Bitmap bitmap = BitmapUtil.createBitmap(node.row, node.column);
                tileCanvas.setBitmap(bitmap);
                node.bitmap = bitmap;

                // 제작한 출력용 bitmap 에 타일 이미지 복사
                bounds.set((int)node.left, (int)node.top, (int)node.left + node.row, (int)node.top + node.column);
                tileCanvas.drawBitmap(background, bounds, node.localBounds, null);

                board.grid[i][j] = node;
                board.tiles.add(node);
            }
        }

        JSONArray savedState = config.savedState;
        // A saved state is applied once and then cleared, so the next layout shuffles instead.
        if (savedState != null) {
            board.loadState(savedState, true);
            config.savedState = null;
        } else {
            do {
                // Swap count is random in [n, 2n) for n cells, e.g. 9 to 17 on 3x3. The pair loop
                // starts with equal zeros, so it always draws, and repeats until the two cells
                // differ, which needs at least two cells.
                int iterations = rnd.nextInt(board.rows * board.columns) + (board.rows * board.columns);
                for (int i = 0; i < iterations; i++) {
                    int row1 = 0;
                    int row2 = 0;
                    int column1 = 0;
                    int column2 = 0;
                    while (row1 == row2 && column1 == column2) {
                        row1 = rnd.nextInt(board.rows);
                        row2 = rnd.nextInt(board.rows);
                        column1 = rnd.nextInt(board.columns);
                        column2 = rnd.nextInt(board.columns);
                    }
                    board.swapTiles(board.grid[row1][column1], board.grid[row2][column2], true);
                }
            } while (board.isSolved());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, int action, float x, float y) {
        if (super.onTouchEvent(event, action, x, y))
            return true;

        switch (action) {
        // Pressing the selected tile deselects it, pressing another tile selects it only when
        // nothing is selected, and pressing off the tiles clears the selection.
        case MotionEvent.ACTION_DOWN:
            SpriteNode node = findTileAt(board.tiles, x, y);
            if (node != null) {
                if (node == selectedTile)
                    selectedTile = null;
                else if (selectedTile == null)
                    selectedTile = node;
            } else {
                selectedTile = null;
            }
            break;

        case MotionEvent.ACTION_MOVE:
            break;

        // Releasing over the selected tile keeps it selected, so tapping one tile and then
        // another, or dragging from one to another, swaps them; releasing off the tiles clears the
        // selection.
        case MotionEvent.ACTION_UP:
            node = findTileAt(board.tiles, x, y);
            if (node == null) {
                selectedTile = null;
            } else if (node != selectedTile && selectedTile != null) {
                countMove();
                board.swapTiles(selectedTile, node, true);
                selectedTile = null;

                SoundManager.playSoundEffect(10);

                if (board.isSolved())
                    onSolved();
            }
            break;
        }

        postInvalidate();
        return true;
    }
}

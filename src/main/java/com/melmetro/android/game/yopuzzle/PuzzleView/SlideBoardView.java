/*
 * Implements a sliding-line picture puzzle: dragging a tile moves its whole row or column, and the
 * line wraps around the board edges as it moves. onLayoutBoard places every tile at its cell,
 * stores that resting spot in pivotX/pivotY and, for a new game, shuffles by random line shifts.
 * While dragging, onTouchEvent offsets a line's left/top from those pivots and calls shiftLine
 * whenever a tile leaves the board. On release settleDrag may commit one more shift and snaps the
 * line back to its pivots. drawTiles splits any tile hanging over an edge so the overhang
 * reappears on the opposite side.
 */
package com.melmetro.android.game.yopuzzle.PuzzleView;

import app.constants.SoundManager;
import app.constants.SpriteNode;

import app.util.DisplayUtil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.Random;

public class SlideBoardView extends GameBoardView {

    /**
     * Size of the background picture, which sets the board's extent; filled in by onLayoutBoard.
     */
    private int pictureWidth;
    private int pictureHeight;
    /**
     * Right and bottom board edges in view coordinates (origin plus picture size); drawTiles wraps
     * overhanging tiles against these, and onTouchEvent shifts a line when a tile passes them.
     */
    private int boardRight;
    private int boardBottom;
    /**
     * Reference point of the current drag: a line's offset is last minus down, and both
     * coordinates are reset to the current touch after every mid-drag shift so the offset restarts
     * from the new pivots.
     */
    private float downX;
    private float downY;
    /**
     * Latest touch point, used for the live offset and, on release, for the distance handed to
     * settleDrag.
     */
    private float lastX;
    private float lastY;
    /**
     * True from ACTION_DOWN until the following ACTION_UP, so a release without a matching press
     * does nothing.
     */
    private boolean dragging;
    private Rect src;
    private RectF dst;
    /**
     * shiftLine and the shuffle in onLayoutBoard use these numeric direction values directly.
     */
    private final int dirNone = 0;
    private final int dirUp = 1;
    private final int dirDown = 2;
    private final int dirLeft = 3;
    private final int dirRight = 4;
    /**
     * Direction of the current drag; it stays dirNone until getDragDirection sees movement past
     * its dead zone, after which only the sign along the same axis may change.
     */
    private int dragDirection = dirNone;
    /**
     * gapPaint outlines the whole moving row or column, selectPaint the tile under the finger.
     */
    private Paint gapPaint;
    private Paint selectPaint;

    public SlideBoardView(Context context, Handler handler) {
        super(context, handler);
        viewType = 8;
        solved = false;
        src = new Rect();
        dst = new RectF();
        gapPaint = new Paint();
        gapPaint.setStrokeWidth(DisplayUtil.dp(3));
        gapPaint.setStyle(Paint.Style.STROKE);
        gapPaint.setColor(0xc0ffffff);
        selectPaint = new Paint();
        selectPaint.setStrokeWidth(DisplayUtil.dp(3));
        selectPaint.setStyle(Paint.Style.STROKE);
        selectPaint.setColor(0xc0ffcc00);
    }

    /**
     * Walks the tiles from last to first, so where tiles overlap during a drag the one drawn last,
     * on top, wins. The bounds test is strict, so a point exactly on a tile border hits neither
     * tile; null when no tile contains the point.
     */
    public SpriteNode findTileAt(float x, float y) {
        for (int i = board.tiles.size() - 1; i >= 0; i--) {
            SpriteNode node = board.tiles.get(i);
            if (node != null && x > node.left && y > node.top && x < node.left + node.width && y < node.top + node.height) {
                return node;
            }
        }
        return null;
    }

    /**
     * moveX/moveY are absolute distances from the drag reference point. Reaching half a tile along
     * the dragged axis commits one more shift in that direction, then every tile of the line is
     * snapped back to its pivot. Example: with 100-high tiles, 60 down shifts the column once
     * more; 40 only snaps back. With dirNone nothing is moved.
     */
    private void settleDrag(float moveX, float moveY, SpriteNode[][] nodes, int row, int column, int direction, int rows, int columns) {
        int i;
        switch (direction) {
        case dirUp:
        case dirDown:
            if (moveY >= nodes[0][column].height / 2)
                shiftLine(row, column, direction, rows, columns);
            for (i = 0; i < rows; i++) {
                SpriteNode tile = nodes[i][column];
                tile.top = tile.pivotY;
            }
            break;
        case dirLeft:
        case dirRight:
            if (moveX >= nodes[row][0].width / 2)
                shiftLine(row, column, direction, rows, columns);
            for (i = 0; i < columns; i++) {
                SpriteNode tile = nodes[row][i];
                tile.left = tile.pivotX;
            }
            break;
        }
    }

    /**
     * Rotates a full row or column by one cell through a chain of adjacent swaps. Left and up
     * carry the first cell to the end, right and down carry the last cell to the front.
     */
    void shiftLine(int row, int column, int direction, int rows, int columns) {
        int i;
        switch (direction) {
        case dirLeft:
            // Swapping cell i with i+1 from the front carries the first tile one step per swap to
            // the last cell, while every other tile moves one cell toward the front.
            for (i = 0; i < columns - 1; i++)
                swapTiles(row, i, row, i + 1);
            break;
        case dirRight:
            for (i = columns - 1; i > 0; i--)
                swapTiles(row, i, row, i - 1);
            break;
        case dirUp:
            for (i = 0; i < rows - 1; i++)
                swapTiles(i, column, i + 1, column);
            break;
        case dirDown:
            for (i = rows - 1; i > 0; i--)
                swapTiles(i, column, i - 1, column);
            break;
        }
    }

    /**
     * Each tile takes over the other's resting position as both its drawn and pivot position, plus
     * its row/column and centre point, and the grid slots are exchanged to match. The left/top
     * assignments must come before the pivot assignments, because they read each tile's old pivot.
     */
    void swapTiles(int row1, int column1, int row2, int column2) {
        SpriteNode[][] grid = board.grid;
        SpriteNode node1 = grid[row1][column1];
        SpriteNode node2 = grid[row2][column2];

        float temp;

        // left, top, pivotX, pivotY
        node1.left = node2.pivotX;
        node1.top = node2.pivotY;
        node2.left = node1.pivotX;
        node2.top = node1.pivotY;
        node1.pivotX = node1.left;
        node1.pivotY = node1.top;
        node2.pivotX = node2.left;
        node2.pivotY = node2.top;
        // rowIndex/columnIndex are not changed here; isSolved compares them with the cell a tile
        // now occupies.
        node1.row = row2;
        node1.column = column2;
        node2.row = row1;
        node2.column = column1;

        // swap centre points
        temp = node1.x;
        node1.x = node2.x;
        node2.x = temp;

        temp = node1.y;
        node1.y = node2.y;
        node2.y = temp;

        grid[row1][column1] = node2;
        grid[row2][column2] = node1;
    }

    /**
     * Returns dirNone while both axes stay under 10; otherwise the larger movement picks the axis,
     * with ties going vertical. Example: from (100,100) to (130,110), dx 30 exceeds dy 10 and
     * fromX is less than toX, so dirRight.
     */
    private int getDragDirection(float fromX, float fromY, float toX, float toY) {
        float dx = Math.abs(fromX - toX);
        float dy = Math.abs(fromY - toY);
        if (dx < 10 && dy < 10)
            return dirNone;

        if (dx > dy) {
            // left, right
            return (fromX > toX) ? dirLeft : dirRight;
        } else {
            // up, down
            return (fromY > toY) ? dirUp : dirDown;
        }
    }

    /**
     * The board counts as solved only when every cell holds the tile whose rowIndex/columnIndex
     * equal that cell; the first mismatch returns false.
     */
    public boolean isSolved(SpriteNode[][] nodes) {
        for (int i = 0; i < config.rows; i++) {
            for (int j = 0; j < config.columns; j++) {
                SpriteNode node = nodes[i][j];
                if (node.rowIndex != i || node.columnIndex != j)
                    return false;
            }
        }
        return true;
    }

    /**
     * A tile over one board edge is drawn as two slices: the part inside stays in place and the
     * part outside is drawn flush against the opposite edge. Edges are checked left, right, top,
     * bottom, and only the first match is split.
     */
    private void drawTiles(Canvas canvas, Paint paint) {
        Rect src = this.src;
        RectF dst = this.dst;
        int count = board.tiles.size();
        for (int i = 0; i < count; i++) {
            SpriteNode node = board.tiles.get(i);

            if (node.left < originX) {
                // left 영역일 경우
                int left = Math.round(originX - node.left);
                src.left = left;
                src.top = 0;
                src.right = node.width;
                src.bottom = node.height;
                dst.left = originX;
                dst.top = node.top;
                dst.right = originX + node.width - left;
                dst.bottom = dst.top + node.height;
                canvas.drawBitmap(node.bitmap, src, dst, null);

                // right 영역에 출력
                src.left = 0;
                src.top = 0;
                src.right = left;
                src.bottom = node.height;
                dst.left = boardRight - left;
                dst.top = node.top;
                dst.right = boardRight;
                dst.bottom = dst.top + node.height;
                canvas.drawBitmap(node.bitmap, src, dst, null);
            } else if (node.left + node.width > boardRight) {
                // right 영역일 경우
                int right = Math.round(node.left + node.width - boardRight);
                src.left = 0;
                src.top = 0;
                src.right = node.width - right;
                src.bottom = node.height;
                dst.left = node.left;
                dst.top = node.top;
                dst.right = node.left + node.width - right;
                dst.bottom = dst.top + node.height;
                canvas.drawBitmap(node.bitmap, src, dst, null);

                // left 영역에 출력
                src.left = node.width - right;
                src.top = 0;
                src.right = node.width;
                src.bottom = node.height;
                dst.left = originX;
                dst.top = node.top;
                dst.right = originX + right;
                dst.bottom = dst.top + node.height;
                canvas.drawBitmap(node.bitmap, src, dst, null);
            } else if (node.top < originY) {
                // top 영역일 경우
                int top = Math.round(originY - node.top);
                src.left = 0;
                src.top = top;
                src.right = node.width;
                src.bottom = node.height;
                dst.left = node.left;
                dst.top = originY;
                dst.right = node.left + node.width;
                dst.bottom = originY + node.height - top;
                canvas.drawBitmap(node.bitmap, src, dst, null);

                // bottom 영역에 출력
                src.left = 0;
                src.top = 0;
                src.right = node.width;
                src.bottom = top;
                dst.left = node.left;
                dst.top = boardBottom - top;
                dst.right = node.left + node.width;
                dst.bottom = boardBottom;
                canvas.drawBitmap(node.bitmap, src, dst, null);
            } else if (node.top + node.height > boardBottom) {
                // bottom 영역일 경우
                int bottom = Math.round(node.top + node.height - boardBottom);
                src.left = 0;
                src.top = 0;
                src.right = node.width;
                src.bottom = node.height - bottom;
                dst.left = node.left;
                dst.top = node.top;
                dst.right = node.left + node.width;
                dst.bottom = node.top + node.height - bottom;
                canvas.drawBitmap(node.bitmap, src, dst, null);

                // top 영역에 출력
                src.left = 0;
                src.top = node.height - bottom;
                src.right = node.width;
                src.bottom = node.height;
                dst.left = node.left;
                dst.top = originY;
                dst.right = node.left + node.width;
                dst.bottom = originY + bottom;
                canvas.drawBitmap(node.bitmap, src, dst, null);
            } else {
                // Tile lies fully inside the board: drawn unscaled at its current position.
                canvas.drawBitmap(node.bitmap, node.left, node.top, null);
            }
        }
    }

    @Override
    public void drawBoard(Canvas canvas) {
        // Nothing to draw until a layout has built the tiles.
        if (board.tiles == null)
            return;

        drawTiles(canvas, null);

        if (selectedTile != null) {
            // While a direction is set, the outline spans the whole column or row moving with the
            // selected tile; with dirNone only the tile itself is outlined.
            switch (dragDirection) {
            case dirUp:
            case dirDown:
                canvas.drawRect(selectedTile.left, originY, selectedTile.left + selectedTile.width, boardBottom, gapPaint);
                break;

            case dirLeft:
            case dirRight:
                canvas.drawRect(originX, selectedTile.top, boardRight, selectedTile.top + selectedTile.height, gapPaint);
                break;
            }

            canvas.drawRect(selectedTile.left, selectedTile.top, selectedTile.left + selectedTile.width, selectedTile.top + selectedTile.height, selectPaint);
        }
    }

    @Override
    public void onLayoutBoard(int w, int h) {
        super.onLayoutBoard(w, h);

        set_draw_grid(null);
        // Any drag in progress is dropped, since tile positions are rebuilt below.
        selectedTile = null;
        dragging = false;
        dragDirection = dirNone;

        for (int i = 0; i < board.rows; i++) {
            for (int j = 0; j < board.columns; j++) {
                SpriteNode node = board.grid[i][j];

                // Each tile's bounds are moved by the board origin, and the resulting top-left
                // becomes both its drawn and its resting position.
                node.translate(originX, originY);
                node.left = node.boundsF.left;
                node.top = node.boundsF.top;
                node.pivotX = node.left;
                node.pivotY = node.top;

                node.row = i;
                node.column = j;
            }
        }

        pictureWidth = background.getWidth();
        pictureHeight = background.getHeight();

        boardRight = originX + pictureWidth;
        boardBottom = originY + pictureHeight;

        // Shuffles only when the board was not restored. The count scales with the cell count: for
        // 4x4, 4 * 19.83 * 4 = 317.28, truncated to 317 shifts. The outer loop reshuffles if the
        // result happens to be solved, so a new game does not start solved.
        if (!restored) {
            Random rnd = new Random();
            double shiftsPerCell = 19.83;
            int iteration = (int)(config.rows * shiftsPerCell * config.columns);

            do {
                for (int i = 0; i < iteration; i++) {
                    int row = rnd.nextInt(config.rows);
                    int column = rnd.nextInt(config.columns);
                    // nextInt(3)+1 gives only up, down and left. Since a left shift is undone by
                    // repeated left shifts, every arrangement stays reachable.
                    int dir = rnd.nextInt(3) + 1;
                    shiftLine(row, column, dir, config.rows, config.columns);
                }
            } while (isSolved(board.grid));
        }

        // In this class updateWalls runs before each save, here and after every move.
        if (settings.autoSave) {
            board.updateWalls();
            saveStore.save(board.tiles, config.levelId);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, int action, float x, float y) {
        // If the base view consumes the event, no drag state changes and no redraw is requested
        // here.
        if (super.onTouchEvent(event, action, x, y))
            return true;

        switch (action) {
        // A press on empty space leaves selectedTile null, so the following moves only set the
        // direction and release ends without moving anything.
        case MotionEvent.ACTION_DOWN:
            dragging = true;
            dragDirection = dirNone;
            downX = x;
            downY = y;
            lastX = x;
            lastY = y;
            selectedTile = findTileAt(x, y);
            break;
        case MotionEvent.ACTION_MOVE:
            lastX = x;
            lastY = y;
            if (dragDirection == dirNone)
                dragDirection = getDragDirection(downX, downY, x, y);
            if (selectedTile != null) {
                switch (dragDirection) {
                case dirUp:
                case dirDown:
                    if (downY > lastY)
                        dragDirection = dirUp;
                    else if (downY < lastY)
                        dragDirection = dirDown;
                    // Each tile of the column is drawn at its pivot plus the finger's travel. Once
                    // a tile is fully above the board or below boardBottom, the column rotates one
                    // cell and the reference point resets to the current touch, so the offset
                    // drops to zero from the new pivots. Example: originY 0, height 100: top below
                    // -100 shifts up.
                    for (int i = 0; i < config.rows; i++) {
                        SpriteNode node = board.grid[i][selectedTile.column];
                        node.top = node.pivotY - downY + lastY;
                        if (node.top < originY - node.height) {
                            shiftLine(selectedTile.row, selectedTile.column, dirUp, config.rows, config.columns);
                            downY = y;
                            downX = x;
                        } else if (node.top > boardBottom) {
                            shiftLine(selectedTile.row, selectedTile.column, dirDown, config.rows, config.columns);
                            downY = y;
                            downX = x;
                        }
                    }
                    break;
                case dirRight:
                case dirLeft:
                    if (downX > lastX)
                        dragDirection = dirLeft;
                    else if (downX < lastX)
                        dragDirection = dirRight;
                    // Same handling for the row along x, using left/pivotX against originX and
                    // boardRight.
                    for (int i = 0; i < config.columns; i++) {
                        SpriteNode node = board.grid[selectedTile.row][i];
                        node.left = node.pivotX - downX + lastX;
                        if (node.left < originX - node.width) {
                            shiftLine(selectedTile.row, selectedTile.column, dirLeft, config.rows, config.columns);
                            downY = y;
                            downX = x;
                        } else if (node.left > boardRight) {
                            shiftLine(selectedTile.row, selectedTile.column, dirRight, config.rows, config.columns);
                            downY = y;
                            downX = x;
                        }
                    }
                    break;
                }
            }
            break;
        case MotionEvent.ACTION_UP:
            // The selection is cleared before any early return, so every release ends the
            // highlight.
            SpriteNode selected = selectedTile;
            selectedTile = null;
            if (!dragging)
                return true;
            dragging = false;

            if (selected == null)
                return true;

            // Distances are measured from the reference point, which a mid-drag shift moves, so
            // settleDrag sees only the travel since the last shift.
            float dx = Math.abs(downX - lastX);
            float dy = Math.abs(downY - lastY);
            settleDrag(dx, dy,
                    board.grid, selected.row, selected.column,
                    dragDirection, config.rows, config.columns);

            if (settings.autoSave) {
                board.updateWalls();
                saveStore.save(board.tiles, config.levelId);
            }

            // Each release that began on a tile counts as one move and plays the sound, whether or
            // not the line ended up shifted.
            countMove();

            SoundManager.playSoundEffect(7);

            if (isSolved(board.grid))
                onSolved();
            break;
        }

        // Requests a redraw after every event this view handled itself.
        postInvalidate();
        return true;
    }
}

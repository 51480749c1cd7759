/*
 * Keeps a puzzle's tile nodes in two linked structures: the `tiles` list, whose order is the
 * drawing order with the last entry on top, and the `grid`, which holds the node currently sitting
 * in each slot. Hit tests walk the list from its end so the topmost piece wins, and the reordering
 * methods change which piece that is. `swapTiles` keeps each node's slot fields and the grid in
 * step, and `loadState` replays a saved layout through it. `isSolved` and `updateWalls` compare
 * each node's home cell (`rowIndex`/`columnIndex`) with the slot it occupies. `setSize` must run
 * before any grid use, and `release` empties both structures.
 */
package app.constants;

import android.graphics.Color;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PuzzleBoard {

    public ArrayList<SpriteNode> tiles;
    public int rows;
    public int columns;
    /**
     * Indexed [row][column] by current slot; `isSolved` and `release` read every cell without a
     * null check, so all cells must be filled first.
     */
    public SpriteNode[][] grid;

    /**
     * Maps the point into bitmap pixels by subtracting the bounds' top-left corner and dividing by
     * scale. For example, left 100, x 160 and scale 2 give pixel column 30. Transparent pixels do
     * not count, so only a piece's opaque shape is hit. Any exception from the lookup is swallowed
     * and reported as a miss.
     */
    private boolean hitsPixel(SpriteNode node, float x, float y, float scale) {
        if (node.boundsF.contains(x, y)) {
            try {
                float offsetX = x - node.boundsF.left;
                float offsetY = y - node.boundsF.top;
                if (scale != 1f) {
                    offsetX /= scale;
                    offsetY /= scale;
                }

                if (node.bitmap.getPixel((int) offsetX, (int) offsetY) != Color.TRANSPARENT) {
                    return true;
                }
            } catch (Exception ex) {
            }
        }
        return false;
    }

    /**
     * Two groups touch when any member of one, the node itself or a child, has a home cell at
     * Manhattan distance 1 from any member of the other. For example, homes (2,3) and (2,4) give 1
     * and match, while (2,3) and (3,4) give 2. Only home cells are compared, not screen positions.
     */
    private boolean isAdjacent(SpriteNode srcNode, SpriteNode dstNode) {

        //check main nodes
        int diff = Math.abs(srcNode.rowIndex - dstNode.rowIndex)
                + Math.abs(srcNode.columnIndex - dstNode.columnIndex);
        if (diff == 1) {
            return true;
        }

        //dstChildren vs src
        int dstChildCount = dstNode.getChildCount();
        for (int i = 0; i < dstChildCount; i++) {
            SpriteNode dstChild = dstNode.getChild(i);
            diff = Math.abs(srcNode.rowIndex - dstChild.rowIndex)
                    + Math.abs(srcNode.columnIndex - dstChild.columnIndex);
            if (diff == 1) {
                return true;
            }
        }

        //dst vs srcChildren
        int srcChildCount = srcNode.getChildCount();
        for (int i = 0; i < srcChildCount; i++) {
            SpriteNode srcChild = srcNode.getChild(i);
            diff = Math.abs(dstNode.rowIndex - srcChild.rowIndex)
                    + Math.abs(dstNode.columnIndex - srcChild.columnIndex);
            if (diff == 1) {
                return true;
            }
        }

        //dstChildren vs srcChildren
        for (int n = 0; n < srcChildCount; n++) {
            for (int i = 0; i < dstChildCount; i++) {
                SpriteNode srcChild = srcNode.getChild(n);
                SpriteNode dstChild = dstNode.getChild(i);
                diff = Math.abs(dstChild.rowIndex - srcChild.rowIndex)
                        + Math.abs(dstChild.columnIndex - srcChild.columnIndex);
                if (diff == 1) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Insert tile ordered by child count, larger groups first
     */
    public void addSorted(SpriteNode tile) {
        // The tile goes before the first entry with strictly fewer children, so it lands after
        // existing tiles with the same count. For example, with counts [3,1,1], a tile with 2 goes
        // to index 1 and a tile with 1 goes to the end.
        int count = tile.getChildCount();
        int total = tiles.size();
        for (int i = 0; i < total; i++) {
            int compare = tiles.get(i).getChildCount();
            if (count > compare) {
                tiles.add(i, tile);
                return;
            }
        }
        tiles.add(tile);
    }

    /**
     * Find tile at the given point
     */
    public SpriteNode findTile(float x, float y) {
        // Scale 1, hidden tiles included, any type.
        return hitTest(x, y, 1f, false, -1);
    }

    /**
     * Type -1 matches every type. A hit on a child still returns the top-level node, so the caller
     * always gets the whole group.
     */
    public SpriteNode hitTest(float x, float y, float scale, boolean visibleOnly, int type) {

        //iterate array backwards, so that later drawn bitmaps appear first
        for (int i = tiles.size() - 1; i >= 0; i--) {
            SpriteNode node = tiles.get(i);
            if (visibleOnly && node.visible == false) {
                continue;
            }
            if (type == -1 || node.type == type) {
                if (hitsPixel(node, x, y, scale)) {
                    return node;
                }
                int count = node.getChildCount();
                for (int c = count - 1; c >= 0; c--) {
                    if (hitsPixel(node.getChild(c), x, y, scale)) {
                        return node;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Find visible tile at the given point
     */
    public SpriteNode findVisibleTile(float x, float y) {
        return hitTest(x, y, 1f, true, -1);
    }

    public void release() {
        // Recycles the bitmaps of the nodes reached through the grid, then drops the grid and the
        // list. After this, `setSize` and a refilled list are needed before any other call.
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                SpriteNode t = grid[row][col];
                grid[row][col] = null;
                if (t.bitmap != null) {
                    t.bitmap.recycle();
                    t.bitmap = null;
                }
                if (t.highlightBitmap != null) {
                    t.highlightBitmap.recycle();
                    t.highlightBitmap = null;
                }
            }
        }
        grid = null;
        if (tiles != null) {
            tiles.clear();
            tiles = null;
        }
        System.gc();
    }

    /**
     * Allocates a new all-null grid; the old one's nodes are simply dropped.
     */
    public void setSize(int newRows, int newColumns) {
        columns = newColumns;
        rows = newRows;
        grid = new SpriteNode[newRows][newColumns];
    }

    /**
     * Check if all visible tiles are at their original grid position
     */
    public boolean isSolved() {
        // Hidden tiles are skipped, so the board counts as solved even when hidden tiles sit away
        // from home.
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                SpriteNode s = grid[y][x];
                if (s.visible && (s.rowIndex != y || s.columnIndex != x)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Check if the tile belongs on the border of the grid
     */
    public boolean isOnBorder(SpriteNode sprite) {
        // Uses the home cell, so the answer does not depend on where the tile currently is.
        return (sprite.rowIndex == 0 || sprite.columnIndex == 0
                || sprite.rowIndex == rows - 1 || sprite.columnIndex == columns - 1);
    }

    /**
     * Moves every tile except those of type 1 by the same offset.
     */
    public void shiftTiles(float shiftX, float shiftY) {
        int total = tiles.size();
        for (int i = 0; i < total; i++) {
            SpriteNode s = tiles.get(i);
            //tiles of type 1 stay in place
            if (s.type != 1) {
                s.translate(shiftX, shiftY);
            }
        }
    }

    /**
     * If the node is not in the list, `remove` does nothing and the node is still inserted, so the
     * list grows.
     */
    public void sendToBack(SpriteNode child) {
        tiles.remove(child);
        tiles.add(0, child);
    }

    /**
     * Move a tile to the top of the stack.
     */
    public void bringToFront(SpriteNode child) {
        tiles.remove(child);
        tiles.add(child);
    }

    /**
     * Takes the ratio from the first tile's scale and applies it to all positions, which assumes
     * every tile shares one scale. For example, old 0.5 and new 1.0 give coef 2, so (40,30)
     * becomes (80,60). Tiles already at the new scale keep their position, and an empty list does
     * nothing.
     */
    public void rescale(float newScale) {
        final int total = tiles.size();
        float coef = 0f;
        if (total > 0) {
            float oldScale = tiles.get(0).scale;
            coef = newScale / oldScale;
        }
        for (int i = 0; i < total; i++) {
            SpriteNode t = tiles.get(i);
            if (t.scale != newScale) {
                float newX = t.x * coef;
                float newY = t.y * coef;
                t.setScale(newScale);
                t.setPosition(newX, newY);
            }
        }
    }

    /**
     * Sort array so higher degree pieces are first
     */
    public void sortByDegree() {
        // The comparator orders by descending child count, and `Collections.sort` is stable, so
        // tiles with equal counts keep their relative order.
        Collections.sort(tiles, new Comparator() {
            public int compareTiles(SpriteNode left, SpriteNode right) {
                int leftCount = left.getChildCount();
                int rightCount = right.getChildCount();
                if (leftCount < rightCount) {
                    return 1;
                }
                if (leftCount > rightCount) {
                    return -1;
                }
                return 0;
            }

            @Override
            public int compare(Object left, Object right) {
                return compareTiles((SpriteNode) left, (SpriteNode) right);
            }
        });
    }

    /**
     * Swap positions and grid slots of two pieces, optionally their bounds as well
     */
    public void swapTiles(SpriteNode sp1, SpriteNode sp2, boolean swapBounds) {

        if (sp1 == sp2) {
            return;
        }

        //swap bounds as well
        if (swapBounds) {
            // The copy is taken first because `sp1`'s bounds are overwritten before `sp2` reads
            // the old values.
            RectF b1 = new RectF(sp1.boundsF);
            sp1.setBoundsFromRect(sp2.boundsF);
            sp2.setBoundsFromRect(b1);
        }

        float x1 = sp1.x;
        float y1 = sp1.y;
        sp1.setPosition(sp2.x, sp2.y);
        sp2.setPosition(x1, y1);

        //swap initial rows
        int row1 = sp1.slotRow;
        int col1 = sp1.slotColumn;

        sp1.slotRow = sp2.slotRow;
        sp1.slotColumn = sp2.slotColumn;
        sp2.slotRow = row1;
        sp2.slotColumn = col1;
        grid[sp1.slotRow][sp1.slotColumn] = sp1;
        grid[row1][col1] = sp2;
    }

    /**
     * Try to merge proper pieces
     */

    public SpriteNode connectTile(SpriteNode piece, final int threshold) {

        // Only visible pieces of type 0 can merge, and a candidate must also have the same
        // rotation.
        if (!piece.visible) {
            return null;
        }

        if (piece.type != 0) {
            return null;
        }

        //check merging
        SpriteNode merge = null;
        int mergeIndex = -1;

        //iterate backwards so that topmost tiles are checked first
        int total = tiles.size();
        for (int i = total - 1; i >= 0; i--) {

            SpriteNode p = tiles.get(i);
            if (!p.visible || p.type != 0 || piece == p || piece.rotation != p.rotation) {
                continue;
            }

            // Compares the positions with their pivots subtracted, per axis. For example, with
            // threshold 20, dx 15 and dy 25 is rejected.
            float dx = Math.abs(piece.x - piece.pivotX - (p.x - p.pivotX));
            float dy = Math.abs(piece.y - piece.pivotY - (p.y - p.pivotY));
            if (dx > threshold || dy > threshold) {
                continue;
            }

            if (isAdjacent(piece, p) == false) {
                continue;
            }

            // The first qualifying candidate in top-down order wins.
            merge = p;
            mergeIndex = i;
            break;
        }

        if (merge != null) {
            //perform the merge
            piece.mergeFrom(merge);

            tiles.remove(mergeIndex);
            tiles.remove(piece);
            tiles.add(piece);
            return piece;
        }

        return null;
    }

    /**
     * For each visible slot, a side facing another slot gets a wall unless that slot holds the
     * tile whose home is next to this one's home on that side. The neighbour's facing wall is set
     * to the same value. For example, a tile with home (1,1) in slot (0,0) has no right wall if
     * slot (0,1) holds the tile with home (1,2).
     */
    public void updateWalls() {
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                SpriteNode source = grid[r][c];
                if (source == null || !source.visible) {
                    continue;
                }
                // The sides start clear: those between two slots are set below, and a side on the
                // board's edge, with no slot beyond it, shows no wall.
                source.wallTop = source.wallRight = source.wallBottom = source.wallLeft = false;
                //retrieve target grids
                SpriteNode left = null;
                SpriteNode right = null;
                SpriteNode up = null;
                SpriteNode down = null;
                if (c < columns - 1) {
                    right = grid[r][c + 1];
                }
                if (c > 0) {
                    left = grid[r][c - 1];
                }
                if (r < rows - 1) {
                    down = grid[r + 1][c];
                }
                if (r > 0) {
                    up = grid[r - 1][c];
                }

                //set wall values
                if (left != null) {
                    // The neighbour must share the row and be exactly one home column to the left.
                    if (left.rowIndex == source.rowIndex && left.columnIndex == source.columnIndex - 1) {
                        //has a neighbour
                        left.wallRight = false;
                        source.wallLeft = false;
                    } else {
                        left.wallRight = true;
                        source.wallLeft = true;
                    }
                }
                if (right != null) {
                    if (right.rowIndex == source.rowIndex && right.columnIndex == source.columnIndex + 1) {
                        //has a neighbour
                        right.wallLeft = false;
                        source.wallRight = false;
                    } else {
                        right.wallLeft = true;
                        source.wallRight = true;
                    }
                }
                if (up != null) {
                    if (up.columnIndex == source.columnIndex && up.rowIndex == source.rowIndex - 1) {
                        //has a neighbour
                        up.wallBottom = false;
                        source.wallTop = false;
                    } else {
                        up.wallBottom = true;
                        source.wallTop = true;
                    }
                }
                if (down != null) {
                    if (down.columnIndex == source.columnIndex && down.rowIndex == source.rowIndex + 1) {
                        //has a neighbour
                        down.wallTop = false;
                        source.wallBottom = false;
                    } else {
                        down.wallTop = true;
                        source.wallBottom = true;
                    }
                }
            }
        }
    }

    public void loadState(JSONArray jsonArray, boolean swapBounds) {

        // The snapshot is needed because `swapTiles` rewrites `grid` during the loop, while the
        // saved "r" and "c" name nodes by their slot on entry.
        SpriteNode[][] sourceGrid = new SpriteNode[rows][columns];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                sourceGrid[r][c] = grid[r][c];
            }
        }

        try {
            // These locals shadow the fields, so the loop follows the saved array's shape. Each
            // saved cell brings the named node into slot (r,c) and sets its visibility from "v" >
            // 0.
            int rows = jsonArray.length();
            for (int r = 0; r < rows; r++) {
                JSONArray jsonRow = jsonArray.getJSONArray(r);
                int columns = jsonRow.length();

                for (int c = 0; c < columns; c++) {
                    JSONObject jsonGrid = jsonRow.getJSONObject(c);
                    int sr = jsonGrid.getInt("r");
                    int sc = jsonGrid.getInt("c");
                    int vi = jsonGrid.getInt("v");

                    SpriteNode destNode = grid[r][c];
                    SpriteNode sourceNode = sourceGrid[sr][sc];
                    sourceNode.visible = vi > 0;
                    swapTiles(destNode, sourceNode, swapBounds);

                    // "d" is optional; when it is missing, the type stays unchanged.
                    try {
                        sourceNode.type = jsonGrid.getInt("d");
                    } catch (JSONException exDeg) {
                    }

                    // "pr" and "pc" are optional, and a negative value means no parent. Otherwise
                    // the node is merged into the parent found in the snapshot and leaves the
                    // list, so it is drawn through the parent.
                    try {
                        int pr = jsonGrid.getInt("pr");
                        int pc = jsonGrid.getInt("pc");
                        if (pr >= 0 && pc >= 0) {
                            SpriteNode parentNode = sourceGrid[pr][pc];
                            parentNode.mergeFrom(sourceNode);
                            //remove from list
                            tiles.remove(sourceNode);
                        }
                    } catch (JSONException exMerge) {
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed entry stops loading there, and cells already processed keep their
            // changes.
            e.printStackTrace();
        }
    }
}

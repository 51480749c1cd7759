/*
 * Shows a jigsaw board on which the user drags, rotates and snaps pieces together, scrolls and
 * pinch-zooms a board larger than the screen, and can keep unplaced pieces in a tray. Touches
 * enter through onTouchEvent: a down picks a piece, starts tray tracking or starts panning; a move
 * drags the held piece, scrolls the board or pinch-zooms; an up gives the piece to the tray or to
 * releasePiece, which rotates on a quick tap, connects pieces and detects the solve. The methods
 * share selectedTile, the scroll offset panX/panY and zoomScale, and scrollBoard moves the tiles
 * and the minimap viewport rectangle together. recalcLayout must run before any zoom is applied,
 * because applyZoom reads the board rectangle and minimap size it sets.
 */
package com.melmetro.android.game.yopuzzle.PuzzleView;

import app.constants.SoundManager;
import app.constants.SpriteNode;

import tray.PieceTray;

import app.util.BitmapUtil;
import app.util.DisplayUtil;
import app.constants.Geometry;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;

public class PuzzleBoardView extends GameBoardView {
    /**
     * Released and cleared in release().
     */
    private Bitmap cachedBitmap;
    private boolean pinching;
    private boolean finished;
    private Paint highlightPaint;
    private float downX = 0.0f;
    private float downY = 0.0f;
    /**
     * Scroll offset of the board in screen pixels; scrollBoard keeps it between
     * minOffsetX/minOffsetY and 0, so it is never positive.
     */
    private float panX = 0.0f;
    private float panY = 0.0f;
    /**
     * Offset from the touch point to the held piece's position, added back on each move so the
     * piece does not jump under the finger.
     */
    private float grabOffsetX = 0.0f;
    private float grabOffsetY = 0.0f;
    /**
     * Current zoom factor; resetZoom sets it to 1, and pinching keeps it between 0.77 and 1.77.
     */
    private float zoomScale = 0.0f;
    private float pinchStartDistance = 0.0f;
    private float pinchStartZoom = 0.0f;
    private boolean panning = false;
    private boolean keepOnTop = false;
    private boolean trayEnabled = false;
    private boolean shadowEnabled = false;
    private boolean largeBoard = false;
    private int scaledWidth = 0;
    private int scaledHeight = 0;
    /**
     * viewWidth minus the scaled board width, so the most negative allowed pan; e.g. a 1000 px
     * view over a 1300 px board gives -300.
     */
    private int minOffsetX = 0;
    private int minOffsetY = 0;
    private long downTime = 0;
    private int miniWidth = 0;
    private int miniHeight = 0;
    /**
     * Factor from board pixels to minimap pixels, used to place the viewport rectangle inside
     * miniFrame.
     */
    private float miniScale = 0.0f;
    /**
     * Minimap outline, centred at the top of the view; it is drawn only while panning or pinching.
     */
    private RectF miniFrame = new RectF();
    private RectF viewportRect = new RectF();
    private Paint borderPaint = new Paint();
    private boolean hintMode = false;
    private Paint shadowPaint = new Paint();
    private int shadowOffset = 0;
    private long tapStartTime = 0;
    private long tapEndTime = 0;

    public PuzzleBoardView(Context context, Handler h) {
        super(context, h);
        this.pinching = false;
        this.viewType = 6;
        this.hintSupported = true;
        this.traySupported = true;
        this.previewSupported = true;
        this.shadowPaint.setAntiAlias(false);
        this.shadowPaint.setColorFilter(get_shadow_color_filter());
        this.shadowOffset = DisplayUtil.dpToPx(6);
        this.borderPaint.setColor(0x80ff0000);
        this.borderPaint.setStrokeWidth(DisplayUtil.dpToPx(10));
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setAntiAlias(false);
        this.highlightPaint = new Paint();
        this.highlightPaint.setColor(0x80ffffff);
        this.highlightPaint.setStrokeWidth(DisplayUtil.dpToPx(2));
        this.highlightPaint.setStyle(Paint.Style.STROKE);
        this.highlightPaint.setAntiAlias(false);
        this.tray = new PieceTray(this.board);
        set_tray_size_mode(this.settings.traySizeMode);
        // A piece dragged out of the tray becomes a loose board piece (type 0), is placed at the
        // touch point and held, so later moves drag it like a piece picked from the board.
        this.tray.setPieceDropListener(new PieceTray.PieceDropListener() {
            @Override
            public void onPieceLifted(SpriteNode node, float x0, float y0) {
                node.setPosition(x0, y0);
                node.type = 0;
                PuzzleBoardView.this.board.bringToFront(node);
                PuzzleBoardView.this.selectedTile = node;
                PuzzleBoardView.this.recordTouchStart(node, x0, y0);
            }
        });
    }

    /**
     * Stores where and when a touch started for tap detection and panning; with a null piece the
     * grab offsets are left unchanged.
     */
    private void recordTouchStart(SpriteNode piece, float x0, float y0) {
        this.downX = x0;
        this.downY = y0;
        this.downTime = System.currentTimeMillis();
        if (piece != null) {
            this.grabOffsetX = piece.x - x0;
            this.grabOffsetY = piece.y - y0;
        }
    }

    /**
     * Children are drawn before the piece itself; the shadow pass draws the same bitmaps shifted
     * by shadowOffset with the shadow filter, and the canvas is shifted back afterwards so the
     * real pass is not offset.
     */
    private void drawPiece(Canvas canvas, SpriteNode piece, boolean drawShadow) {
        int childCount = piece.getChildCount();
        if (drawShadow) {
            canvas.translate(this.shadowOffset, this.shadowOffset);
            for (int i = 0; i < childCount; i++) {
                SpriteNode child = piece.getChild(i);
                canvas.drawBitmap(child.bitmap, child.localBounds, child.boundsF, this.shadowPaint);
            }
            canvas.drawBitmap(piece.bitmap, piece.localBounds, piece.boundsF, this.shadowPaint);
            canvas.translate(-this.shadowOffset, -this.shadowOffset);
        }
        for (int i = 0; i < childCount; i++) {
            SpriteNode child = piece.getChild(i);
            canvas.drawBitmap(child.bitmap, child.localBounds, child.boundsF, null);
        }
        canvas.drawBitmap(piece.bitmap, piece.localBounds, piece.boundsF, null);
    }

    /**
     * True once every piece has been merged into one group, which releasePiece treats as solved.
     */
    private boolean isSinglePiece() {
        return this.board.tiles.size() == 1;
    }

    /**
     * Clamps the new offset to [minOffset, 0] and moves the tiles only by the part that remains.
     * Example: panX -100, minOffsetX -300, dx -250 gives nx -350, clamped to -300, so the tiles
     * shift by -200. The minimap viewport is placed even when nothing moved.
     */
    private void scrollBoard(float dx, float dy) {
        float nx = this.panX + dx;
        float ny = this.panY + dy;
        if (nx > 0.0f) {
            nx = 0.0f;
        }
        if (nx < this.minOffsetX) {
            nx = this.minOffsetX;
        }
        if (ny > 0.0f) {
            ny = 0.0f;
        }
        if (ny < this.minOffsetY) {
            ny = this.minOffsetY;
        }
        float applyX = nx - this.panX;
        float applyY = ny - this.panY;
        if (applyX != 0.0f || applyY != 0.0f) {
            this.panX += applyX;
            this.panY += applyY;
            this.board.shiftTiles(applyX, applyY);
        }
        float vpX = this.miniFrame.left + ((-this.panX) * this.miniScale);
        float vpY = this.miniFrame.top + ((-this.panY) * this.miniScale);
        this.viewportRect.offsetTo(vpX, vpY);
        onBoardScrolled((int) (-this.panX), (int) (-this.panY));
    }

    /**
     * Asks the board for the piece under the point at the current zoom; a hit is raised to the
     * front and its grab offset recorded.
     */
    private boolean pickPiece(float x, float y) {
        this.selectedTile = this.board.hitTest(x, y, this.zoomScale, true, 0);
        if (this.selectedTile == null) {
            return false;
        }
        this.board.bringToFront(this.selectedTile);
        recordTouchStart(this.selectedTile, x, y);
        return true;
    }

    /**
     * Any single-finger move ends a pinch. Panning uses the distance since the previous move, and
     * then makes that move the new reference point.
     */
    private boolean dragSelected(float x, float y) {
        this.pinching = false;
        if (this.selectedTile != null) {
            this.selectedTile.setPosition(this.grabOffsetX + x, this.grabOffsetY + y);
        } else if (this.panning) {
            scrollBoard(Math.round(x - this.downX), Math.round(y - this.downY));
            this.downX = x;
            this.downY = y;
        }
        return true;
    }

    /**
     * A second finger while a piece is held drops the piece instead of zooming, and boards that
     * are not large never zoom.
     */
    private boolean pinchZoom(float x0, float y0, float x1, float y1) {
        if (this.selectedTile != null) {
            this.selectedTile = null;
            return false;
        } else if (!this.largeBoard) {
            return false;
        } else {
            float distance = Geometry.distance(x0, y0, x1, y1);
            // The first two-finger move only records the starting distance and zoom and cancels
            // panning; zooming begins on the following move events, while pinching stays true.
            if (!this.pinching) {
                this.selectedTile = null;
                this.pinching = true;
                this.panning = false;
                this.pinchStartDistance = distance;
                this.pinchStartZoom = this.zoomScale;
            } else if (distance > 0.0f) {
                // Zoom changes by the relative change in finger distance. Example: start distance
                // 200 at zoom 1.0, now 300, gives 1.0 + 0.5 = 1.5; at distance 100 it gives 0.5,
                // clamped to 0.77.
                float newZoom = this.pinchStartZoom + ((distance / this.pinchStartDistance) - 1.0f);
                if (newZoom > 1.77f) {
                    newZoom = 1.77f;
                }
                if (newZoom < 0.77f) {
                    newZoom = 0.77f;
                }
                if (newZoom != this.zoomScale) {
                    applyZoom(newZoom);
                }
            }
            return true;
        }
    }

    /**
     * Handles the end of a drag. The tray gets the first chance to take the piece; otherwise a
     * quick tap rotates it, the board tries to snap it to a neighbour, and a snap that leaves one
     * group finishes the puzzle.
     */
    private boolean releasePiece(float x1, float y1) {
        this.panning = false;
        this.pinching = false;
        if (this.selectedTile == null) {
            return false;
        }
        // After the puzzle is solved a release only drops the selection.
        if (this.finished) {
            this.selectedTile = null;
            return false;
        }
        // Only pieces without children can go back into the tray, and not when released over the
        // tray's controls.
        if (this.trayEnabled && !this.selectedTile.hasChildren() && !this.tray.isOverControls(x1, y1) && this.tray.dropPiece(this.selectedTile, x1, y1)) {
            this.selectedTile.type = 1;
            this.selectedTile = null;
            return true;
        }
        int rotated = 0;
        if (this.config.rotationMode != 0) {
            long tapDuration = System.currentTimeMillis() - this.downTime;
            float absMovedX = Math.abs(x1 - this.downX);
            float absMovedY = Math.abs(y1 - this.downY);
            // A quick tap without movement rotates the piece by 90 degrees.
            if (tapDuration <= 200 && absMovedX < 32.0f && absMovedY < 32.0f) {
                // Angles cycle 0, 90, 180, 270; 270 + 90 = 360 is past 270, so it wraps to 0.
                int newAngle = this.selectedTile.rotation + 90;
                if (newAngle > 270) {
                    newAngle = 0;
                }
                this.selectedTile.rotate(newAngle);
                this.pieceRenderer.updatePiece(this.selectedTile, this.config.pieceStyle);
                SoundManager.playSoundEffect(5);
                rotated = 1;
            }
        }
        SpriteNode connectedTile = this.board.connectTile(this.selectedTile, this.config.snapTolerance);
        if (connectedTile != null) {
            // On the solve the view zooms back to 1, the final piece is turned upright and put at
            // the board origin, and the tray is hidden before onSolved runs.
            if (isSinglePiece()) {
                this.finished = true;
                resetZoom();
                if (this.selectedTile.rotation != 0) {
                    this.selectedTile.rotate(0);
                    this.pieceRenderer.updatePiece(this.selectedTile, this.config.pieceStyle);
                }
                this.selectedTile.setPivotPosition(this.originX, this.originY);
                this.tray.setShown(false);
                onSolved();
            } else {
                SoundManager.playSoundEffect(4);
            }
            // With keepOnTop, the merged group is removed and re-inserted through addSorted so its
            // list position follows the board's sort order.
            if (this.keepOnTop) {
                this.board.tiles.remove(connectedTile);
                this.board.addSorted(connectedTile);
            }
        } else if (this.keepOnTop && this.selectedTile.hasChildren()) {
            this.board.tiles.remove(this.selectedTile);
            this.board.addSorted(this.selectedTile);
        }
        // A rotating tap does not count as a move.
        if (rotated == 0) {
            countMove();
        }
        this.selectedTile = null;
        return true;
    }

    /**
     * Zeroes the stored zoom and scroll before applyZoom(1), so the stored scroll offset starts
     * from 0.
     */
    private void resetZoom() {
        this.zoomScale = 1.0f;
        this.panX = 0.0f;
        this.panY = 0.0f;
        applyZoom(1.0f);
    }

    /**
     * Rescales the board and keeps the same relative scroll. Example: a 1000 px view, 1300 px
     * board and panX -150 (half of -300), zoomed to 1.5, gives a 1950 px board and ox = (-150 /
     * 300) * 950 = -475. The != checks avoid dividing by zero when the board is exactly
     * view-sized.
     */
    private void applyZoom(float newZoom) {
        int nw = Math.round(this.boardRect.right * newZoom);
        int nh = Math.round(this.boardRect.bottom * newZoom);
        float ox = this.panX;
        float oy = this.panY;
        // Keep the relative scroll position when the board size changes.
        if (this.largeBoard) {
            if (this.scaledWidth != this.viewWidth) {
                ox = (this.panX / (this.scaledWidth - this.viewWidth)) * (nw - this.viewWidth);
            }
            if (this.scaledHeight != this.viewHeight) {
                oy = (this.panY / (this.scaledHeight - this.viewHeight)) * (nh - this.viewHeight);
            }
        }
        this.scaledWidth = nw;
        this.scaledHeight = nh;
        this.minOffsetX = this.viewWidth - nw;
        this.minOffsetY = this.viewHeight - nh;
        // Share of the board width that the view shows; the minimap viewport rectangle is the
        // minimap size times this share, e.g. 1000 / 1300 gives about 0.77 of a 200 px minimap,
        // about 154 px.
        float miniRatio = (float) this.viewWidth / nw;
        int miniVpW = Math.round(this.miniWidth * miniRatio);
        int miniVpH = Math.round(this.miniHeight * miniRatio);
        this.viewportRect.set(0.0f, 0.0f, miniVpW, miniVpH);
        this.miniScale = 0.2f * miniRatio;
        // The tiles are scrolled back to offset 0 before rescaling and then scrolled to the new
        // offset, so the rescale happens with the board unshifted.
        scrollBoard(-this.panX, -this.panY);
        this.board.rescale(newZoom);
        scrollBoard(ox, oy);
        onZoomChanged(newZoom);
        this.zoomScale = newZoom;
    }

    @Override
    public boolean toggleHintMode() {
        this.hintMode = !this.hintMode;
        int size = this.board.tiles.size();
        for (int i = 0; i < size; i++) {
            SpriteNode n = this.board.tiles.get(i);
            n.visible = true;
            if (this.hintMode && !this.board.isOnBorder(n)) {
                n.visible = false;
            }
        }
        this.tray.setHintMode(this.hintMode);
        postInvalidate();
        return this.hintMode;
    }

    @Override
    protected int animateTray(long timeElapsed) {
        return this.trayEnabled ? this.tray.animate(timeElapsed) : 0;
    }

    @Override
    public void resetBoard() {
        // Zoom and scroll return to 1 and 0 before the base class resets the pieces.
        this.board.sortByDegree();
        if (this.zoomScale != 1.0f) {
            applyZoom(1.0f);
        }
        scrollBoard(-this.panX, -this.panY);
        super.resetBoard();
    }

    @Override
    public void release() {
        super.release();
        if (this.tray != null) {
            this.tray.recycle();
            this.tray = null;
        }
        if (this.cachedBitmap != null) {
            this.cachedBitmap.recycle();
            this.cachedBitmap = null;
        }
    }

    @Override
    public Bitmap getPuzzleBitmap() {
        Bitmap result = BitmapUtil.createBitmap(this.background.getWidth(), this.background.getHeight());
        Canvas canvas = new Canvas(result);
        for (int r = 0; r < this.board.rows; r++) {
            for (int c = 0; c < this.board.columns; c++) {
                SpriteNode piece = this.board.grid[r][c];
                Rect bounds = piece.bounds;
                canvas.drawBitmap(piece.bitmap, bounds.left, bounds.top, null);
            }
        }
        return result;
    }

    @Override
    void drawBoard(Canvas canvas) {
        if (this.board.tiles == null) {
            return;
        }
        int visibleCount = 0;
        int size = this.board.tiles.size();
        for (int i = 0; i < size; i++) {
            SpriteNode n = this.board.tiles.get(i);
            if (n.visible) {
                visibleCount++;
                // Pieces in the tray (type 1), pieces fully outside the view and the held piece
                // are skipped here; the held piece is drawn after the tray so it stays on top.
                if (!(n.type == 1 || n.left > this.viewWidth || n.top > this.viewHeight || n.right < 0.0f || n.bottom < 0.0f || n == this.selectedTile)) {
                    drawPiece(canvas, n, false);
                }
            }
        }
        if (this.trayEnabled) {
            this.tray.draw(canvas);
        }
        if (this.selectedTile != null) {
            drawPiece(canvas, this.selectedTile, this.shadowEnabled);
        }
        // Hint mode ends by itself once fewer than two border pieces remain visible, and the host
        // is notified.
        if (this.hintMode && visibleCount < 2) {
            toggleHintMode();
            this.board.sortByDegree();
            notifyHost(3);
        }
        if (this.panning || this.pinching) {
            canvas.drawRect(this.miniFrame, this.highlightPaint);
            canvas.drawRect(this.viewportRect, this.highlightPaint);
        }
    }

    @Override
    public void measureBoard(Point p) {
        // A large board asks for 95% of its own rectangle instead of the base measurement.
        if (this.largeBoard) {
            p.x = (int) (this.boardRect.right * 0.95d);
            p.y = (int) (this.boardRect.bottom * 0.95d);
            return;
        }
        super.measureBoard(p);
    }

    @Override
    public void onLayoutBoard(int layoutWidth, int layoutHeight) {
        // The base layout gets the board rectangle's size, not the layout size passed in, so a
        // large board is laid out at 1.3 times the view.
        super.onLayoutBoard(this.boardRect.right, this.boardRect.bottom);
        resetZoom();
        this.finished = false;
        this.keepOnTop = this.settings.keepOnTop;
        this.shadowEnabled = this.settings.showShadow;
        this.trayEnabled = this.settings.useTray;
        // A new game puts every piece into the tray when the tray is on; a restored game puts back
        // only pieces already marked type 1, and without the tray all pieces are marked as board
        // pieces.
        if (!this.restored) {
            if (this.trayEnabled) {
                this.tray.clear();
                int size = this.board.tiles.size();
                for (int i = 0; i < size; i++) {
                    SpriteNode n = this.board.tiles.get(i);
                    n.visible = true;
                    n.type = 1;
                    this.tray.addPiece(n, false);
                }
                this.tray.setShown(true);
                return;
            }
            return;
        }
        this.board.sortByDegree();
        if (this.trayEnabled) {
            this.tray.clear();
            int size = this.board.tiles.size();
            for (int i = 0; i < size; i++) {
                SpriteNode n = this.board.tiles.get(i);
                n.visible = true;
                if (n.type == 1) {
                    this.tray.addPiece(n, false);
                }
            }
            this.tray.setShown(true);
            return;
        }
        int size = this.board.tiles.size();
        for (int i = 0; i < size; i++) {
            SpriteNode n = this.board.tiles.get(i);
            n.type = 0;
            n.visible = true;
        }
    }

    @Override
    public void recalcLayout() {
        super.recalcLayout();
        this.largeBoard = false;
        // Boards with more than 9 rows or columns get a board 1.3 times the view in each direction
        // and a minimap one fifth of the view's size.
        if (this.config.rows > 9 || this.config.columns > 9) {
            this.largeBoard = true;
        }
        if (this.largeBoard) {
            int bw = Math.round(this.viewWidth * 1.3f);
            int bh = Math.round(this.viewHeight * 1.3f);
            this.boardRect.set(0, 0, bw, bh);
            this.miniWidth = Math.round(this.viewWidth * 0.2f);
            this.miniHeight = Math.round(this.viewHeight * 0.2f);
            float miniLeft = (this.viewWidth - this.miniWidth) / 2.0f;
            this.miniFrame.set(miniLeft, 0.0f, this.miniWidth + miniLeft, this.miniHeight);
        }
    }

    @Override
    public void applySettings() {
        this.shadowEnabled = this.settings.showShadow;
        this.keepOnTop = this.settings.keepOnTop;
        if (this.keepOnTop) {
            this.board.sortByDegree();
        }
        boolean wasTrayEnabled = this.trayEnabled;
        boolean useTray = this.settings.useTray;
        // Turning the tray on moves only pieces without children into it; turning it off marks
        // every tray piece as a board piece and resets the board.
        if (wasTrayEnabled != useTray) {
            this.trayEnabled = useTray;
            this.tray.clear();
            if (this.trayEnabled) {
                int size = this.board.tiles.size();
                for (int i = 0; i < size; i++) {
                    SpriteNode n = this.board.tiles.get(i);
                    if (!n.hasChildren()) {
                        n.type = 1;
                        this.tray.addPiece(n, false);
                    }
                }
                this.tray.setShown(true);
                this.tray.setHintMode(this.hintMode);
            } else {
                int size = this.board.tiles.size();
                for (int i = 0; i < size; i++) {
                    SpriteNode n = this.board.tiles.get(i);
                    if (n.type == 1) {
                        n.type = 0;
                    }
                }
                resetBoard();
            }
        }
        // Boards that are not large are always shown at zoom 1.
        if (!this.largeBoard) {
            resetZoom();
        }
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, int action, float x, float y) {
        boolean stopChecking = super.onTouchEvent(event, action, x, y);
        if (stopChecking) {
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A board piece is tried before the tray. If neither takes the touch, a large
                // board that is zoomed above 0.77 starts panning.
                boolean pick = pickPiece(x, y);
                if (this.trayEnabled && !pick) {
                    pick = this.tray.onTouchDown(x, y);
                }
                stopChecking = pick;
                if (!pick && this.largeBoard && this.zoomScale > 0.77f) {
                    this.panning = true;
                    recordTouchStart(this.selectedTile, x, y);
                    break;
                }
                break;
            case MotionEvent.ACTION_UP:
                stopChecking = false;
                // While the tray is tracking a touch, it handles the up first, and releasePiece
                // runs only if the tray did not take the event.
                if (this.trayEnabled && this.tray.isTracking()) {
                    stopChecking = this.tray.onTouchUp(x, y);
                }
                if (!stopChecking) {
                    stopChecking = releasePiece(x, y);
                    break;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                stopChecking = false;
                if (this.trayEnabled && this.tray.isTracking()) {
                    stopChecking = this.tray.onTouchMove(x, y);
                }
                if (!stopChecking) {
                    if (event.getPointerCount() == 2) {
                        // For a pinch the first finger's position comes from x and y, and the
                        // second from pointer index 1 of the event.
                        stopChecking = pinchZoom(x, y, event.getX(1), event.getY(1));
                        break;
                    } else {
                        stopChecking = dragSelected(x, y);
                        break;
                    }
                }
                break;
        }
        // The view is redrawn only when the event was handled.
        if (stopChecking) {
            postInvalidate();
        }
        return stopChecking;
    }
}

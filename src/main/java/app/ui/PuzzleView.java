/*
 * Draws the outlines of a grid of jigsaw-style pieces as one stroked path in a square view. The
 * side of the square is fixed at construction from the screen width, and onMeasure always reports
 * it. setLayout asks Geometry for a new piece list and resets the cached outline. The next onDraw
 * then rebuilds the outline from those pieces once, and later draws reuse it. setLayout must run
 * before the first draw, since pieces starts out null.
 */
package app.ui;

import app.constants.Defaults;
import app.constants.Geometry;
import app.constants.GridCell;
import app.constants.SpriteNode;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;

public class PuzzleView extends View {
  private int width = -1;
  private int height = -1;
  
  private int drawMode = 0;
  private int rows = Defaults.gridSize;
  /**
   * This initializer runs after rows is set, so both start at Defaults.gridSize.
   */
  private int columns = rows;
  private int offset = 0;
  
  private ArrayList pieces;
  private final Path outline = new Path();
  private final Paint paint = new Paint();
  
  protected Geometry geometry = new Geometry();
  
  public PuzzleView(Context context) {
    super(context);
    
    // Both sides are still -1 here, so this always runs. A 1080-pixel-wide screen in portrait
    // gives 1080 × 0.5 = 540, a 540 by 540 view; in landscape the factor is 0.3.
    if ((width == -1) || (height == -1)) {
      // calculate the view's size (square)
      DisplayMetrics metrics = getResources().getDisplayMetrics();    
      float ratio = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE? 0.3f : 0.5f;
      width = (int) (metrics.widthPixels * ratio);
      height = width;
    }
  }
  
  private void drawPieces(Canvas canvas, Paint paint, ArrayList nodes, int offset) {
    // configure paint    
    paint.setStyle(Paint.Style.STROKE);    
    paint.setStrokeWidth(2);
    paint.setAntiAlias(true);
    paint.setColor(0xccffffff);

    // populate new path if outline is empty 
    if (this.outline.isEmpty()) {
      int count = nodes.size();
      
      SpriteNode node;
      GridCell cell;
      
      for (int i=0; i < count; i++) {
        node = (SpriteNode) nodes.get(i);
        
        // Each piece is its own closed subpath: it starts at the top corner and runs top to right,
        // right to bottom, bottom to left and left back to top. The first two edges pass their tab
        // values negated and the last two pass them unnegated. Edges that use a horizontalTab pass
        // node.row, and those that use a verticalTab pass node.column.
        this.outline.moveTo(node.topCell.gridX, node.topCell.gridY);
        this.geometry.appendEdge(this.outline, offset,
                        node.topCell.gridX, node.topCell.gridY, // top      
                        node.rightCell.gridX, node.rightCell.gridY, // right
                        -node.topCell.horizontalTab, node.topCell.jitterX,
                        node.row);
        this.geometry.appendEdge(this.outline, offset,
                        node.rightCell.gridX, node.rightCell.gridY, // right 
                        node.bottomCell.gridX, node.bottomCell.gridY, // bottom
                        -node.rightCell.verticalTab, node.rightCell.jitterY,
                        node.column);
        this.geometry.appendEdge(this.outline, offset,
                node.bottomCell.gridX, node.bottomCell.gridY, // bottom  
                node.leftCell.gridX, node.leftCell.gridY, // left
                node.leftCell.horizontalTab, node.leftCell.jitterX,
                node.row);
        this.geometry.appendEdge(this.outline, offset,
                        node.leftCell.gridX, node.leftCell.gridY, // left  
                        node.topCell.gridX, node.topCell.gridY, // top
                        node.topCell.verticalTab, node.topCell.jitterY,
                        node.column);  
        this.outline.close();
      }       
    }
    canvas.drawPath(this.outline, paint);
  }
  
  public void setLayout(int rowCount, int columnCount, int mode, int offset) {
    this.rows = rowCount;
    this.columns = columnCount;
    this.drawMode = mode;
    this.offset = offset;
    
    // rebuild the piece list
    this.pieces = this.geometry.createPieces(this.width, this.height, this.rows, this.columns, null, this.drawMode, this.offset);
    // reset outline
    this.outline.reset();
    // refresh
    postInvalidate();
    
  }
 
  @Override
  public void onDraw(Canvas canvas) {            
    drawPieces(canvas, this.paint, this.pieces, this.offset);    
  } 
  
  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The measure specs are ignored, so a parent cannot resize the view.
    setMeasuredDimension(width, height);
  }
}

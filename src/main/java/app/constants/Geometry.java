package app.constants;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.Random;

/**
 * Piece outlines and plane geometry. Pieces share their corners: a corner's horizontalTab is the
 * tab of the horizontal edge that starts at it, its verticalTab the tab of the vertical edge, +1
 * or -1 inside the board and 0 on the border, so neighbouring pieces always fit.
 */
public class Geometry {
	/**
	 * Cuts a width x height area into rows x columns pieces. Each node's topCell, rightCell,
	 * bottomCell and leftCell are its top-left, top-right, bottom-right and bottom-left corners, and
	 * its row and column hold the piece's width and height. With a shape of 0 every edge is
	 * straight. A null random takes a new one.
	 */
	public ArrayList createPieces(int width, int height, int rows, int columns, Random random, int mode, int shape) {
		Random rand = random != null ? random : new Random();
		// One corner more than pieces each way, so neighbouring pieces share the corner between
		// them.
		GridCell[][] corners = new GridCell[rows + 1][columns + 1];
		for (int r = 0; r <= rows; r++) {
			for (int c = 0; c <= columns; c++) {
				GridCell cell = new GridCell();
				// Integer steps put the last corner exactly on width and height, so pieces can
				// differ by a pixel. Width 100 in 3 columns gives corners at 0, 33, 66 and 100.
				cell.gridX = c * width / columns;
				cell.gridY = r * height / rows;
				boolean inner = shape != 0;
				// A horizontal edge on the top or bottom border gets 0, and the last corner of
				// each row starts no horizontal edge.
				cell.horizontalTab = (inner && r > 0 && r < rows && c < columns) ? (rand.nextBoolean() ? 1 : -1) : 0;
				cell.verticalTab = (inner && c > 0 && c < columns && r < rows) ? (rand.nextBoolean() ? 1 : -1) : 0;
				// Drawn for every corner, so a given seed, size and shape always gives the same
				// cut.
				cell.jitterX = rand.nextFloat();
				cell.jitterY = rand.nextFloat();
				corners[r][c] = cell;
			}
		}
		ArrayList pieces = new ArrayList();
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				SpriteNode node = new SpriteNode(r, c);
				node.topCell = corners[r][c];
				node.rightCell = corners[r][c + 1];
				node.bottomCell = corners[r + 1][c + 1];
				node.leftCell = corners[r + 1][c];
				node.row = node.rightCell.gridX - node.topCell.gridX;
				node.column = node.leftCell.gridY - node.topCell.gridY;
				pieces.add(node);
			}
		}
		return pieces;
	}

	/**
	 * Adds the edge from x1,y1 to x2,y2, moved by offset, to the path. A kind of 0 draws a straight
	 * line; otherwise a tab of a fifth of size stands out on the left of the direction of travel
	 * for +1 and on the right for -1, its middle moved along the edge by the jitter (0..1).
	 */
	public void appendEdge(Path path, int offset, int x1, int y1, int x2, int y2, int kind, float jitter, int size) {
		// offset moves both ends alike, so the edge keeps its length and direction.
		float ax = x1 + offset, ay = y1 + offset, bx = x2 + offset, by = y2 + offset;
		float len = distance(ax, ay, bx, by);
		// A zero-length edge has no direction, so it is drawn straight rather than divided by
		// zero.
		if (kind == 0 || len == 0) {
			path.lineTo(bx, by);
			return;
		}
		float ux = (bx - ax) / len, uy = (by - ay) / len;
		// The normal is the direction turned a quarter turn; kind picks which side.
		float nx = uy * kind, ny = -ux * kind;
		// The jitter is measured from the edge's upper or left end, so both pieces that trace the
		// edge, one each way, put the tab at the same point.
		float at = 0.45f + jitter * 0.1f;
		// With jitter 0.5 the tab sits at 0.5 either way. With 0.2 it sits at 0.47 when traced
		// left to right and 0.53 when traced right to left: the same point.
		if (bx < ax || by < ay)
			at = 1 - at;
		// The neck reaches a tenth of the length on each side of mid. Length 100 at 0.5 puts it
		// from 40 to 60.
		float mid = len * at;
		float neck = len * 0.1f;
		// The tab's height follows size, not this edge's length.
		float tab = size * 0.2f;
		float sx = ax + ux * (mid - neck), sy = ay + uy * (mid - neck);
		float ex = ax + ux * (mid + neck), ey = ay + uy * (mid + neck);
		path.lineTo(sx, sy);
		path.cubicTo(sx + nx * tab - ux * neck, sy + ny * tab - uy * neck,
				ex + nx * tab + ux * neck, ey + ny * tab + uy * neck, ex, ey);
		path.lineTo(bx, by);
	}

	/**
	 * Rounded to the nearest whole number.
	 */
	public static long distance(float x0, float y0, float x1, float y1) {
		return Math.round(Math.hypot(x1 - x0, y1 - y0));
	}

	/**
	 * Direction from the first point to the second, in degrees.
	 */
	public static float angle(float x0, float y0, float x1, float y1) {
		return (float) Math.toDegrees(Math.atan2(y1 - y0, x1 - x0));
	}
}

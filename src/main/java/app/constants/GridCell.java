/*
 * Holds one grid cell's coordinates, two tab values and a random jitter per axis, each in the
 * range [0, 1).
 */
package app.constants;

public class GridCell {
	public float jitterX = (float)Math.random();
	public float jitterY = (float)Math.random();
	public int verticalTab;
	public int gridX = 0;
	public int gridY = 0;
	public int horizontalTab;
	
	GridCell() {
	}
}

/*
 * A grid-positioned sprite that can absorb other nodes into a group, which then moves, scales and
 * rotates as one unit. Each node's geometry starts from its integer bounds rect.
 * setScaleAndRotation derives the pivot offset, the float bounds and the half sizes from it.
 * updateBounds sizes a group from its own bounds and its children's bounds, and setPosition places
 * the node by its center and lays out its children from their pivots. bounds must be set before
 * any geometry method runs, and children stays null until mergeFrom first creates it.
 */
package app.constants;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SpriteNode {
	public SpriteNode parent;
	public ArrayList children = null;	
	public int rotation = 0;
	public boolean wallRight;
	public GridCell topCell;
	public GridCell rightCell;
	public GridCell bottomCell;
	public GridCell leftCell;
	public Bitmap bitmap;
	public Bitmap highlightBitmap;
	public float scale = 1.0f;
	public float x;
	public float y;
	public float left;
	public float top;
	public float halfWidth;
	public float halfHeight;
	public Rect localBounds = new Rect();
	public RectF boundsF = new RectF();
	public int width;
	public int height;
	public float pivotX;
	public float pivotY;
	public boolean visible = true;
	public boolean wallLeft;
	public int row;
	public int column;
	public boolean wallBottom;
	public Rect bounds;
	public float right;
	public float bottom;
	public int type;
	public boolean wallTop;
	public int rowIndex;
	public int columnIndex;
	public int slotRow;
	public int slotColumn;
	
	/**
	 * The original indices and the slot indices both start at the given row and column.
	 */
	public SpriteNode(int row, int column) {
		this.rowIndex = row;
		this.columnIndex = column;
		this.slotRow = row;
		this.slotColumn = column;
	}

	/**
	 * Takes the union of this node's bounds and each child's bounds, scales it, rounds down and
	 * adds 1. For example, a union 99 units wide at scale 0.5 gives floor(49.5)+1 = 50. At 90 or
	 * 270 degrees, width and height are swapped.
	 */
	private void updateBounds() {
		float minX = bounds.left;
		float minY = bounds.top;
		float maxX = bounds.right;
		float maxY = bounds.bottom;
		
		if (children != null) {
			int count = children.size();
			
			for (int i = 0; i < count; i++) {
				SpriteNode child = (SpriteNode)children.get(i);
				
				if (child.bounds.left < minX) {
					minX = child.bounds.left;
				}
				if (child.bounds.top < minY) {
					minY = child.bounds.top;
				}
				if (child.bounds.right > maxX) {
					maxX = child.bounds.right;
				}
				if (child.bounds.bottom > maxY) {
					maxY = child.bounds.bottom;
				}
			}
		}

		float width = (maxX - minX) * scale;
		float height = (maxY - minY) * scale;
		width = (float)Math.floor(width) + 1.0f;
		height = (float)Math.floor(height) + 1.0f;
		
		if (this.rotation == 0 || this.rotation == 180) {
			this.width = (int)width;
			this.height = (int)height;
		} else {
			this.width = (int)height;
			this.height = (int)width;
		}
	}
	
	/**
	 * Rotating to the node's current angle, or rotating a node with no bitmap, changes nothing.
	 */
	private void applyRotation(int rotation) {
		if (bitmap == null) {
			return;
		}
		if (this.rotation == rotation) {
			return;
		}
		
		setScaleAndRotation(scale, rotation);
	}
	
	/**
	 * The child is ignored until children has been created, which mergeFrom does before it adds
	 * any.
	 */
	public void addChild(SpriteNode child) {
		if (children == null) return;
		
		child.parent = this;
		children.add(child);
	}
	
	/**
	 * Turns the center of bounds about the origin: 90 degrees maps (x, y) to (-y, x), 180 maps it
	 * to (-x, -y) and 270 maps it to (y, -x). Width and height swap for 90 and 270. For example,
	 * bounds 0,0,100,50 at 90 degrees and scale 2 give pivot (-50, 100) and a size of 100x200.
	 */
	public void setScaleAndRotation(float scale, int rotation) {
		float w = bounds.width();
		float h = bounds.height();
		float x = bounds.left + w * 0.5f;
		float y = bounds.top + h * 0.5f;
		
		if (rotation == 0) {
			pivotX = x;
			pivotY = y;
		} else if (rotation == 90) {
			float oldWidth = w;
			
			w = h;
			h = oldWidth;
			pivotX = -y;
			pivotY = x;
		} else if (rotation == 180) {
			pivotX = -x;
			pivotY = -y;
		} else if (rotation == 270) {
			float oldWidth = w;
			
			w = h;
			h = oldWidth;
			pivotX = y;
			pivotY = -x;
		}
		 
		pivotX *= scale;
		pivotY *= scale;
		// localBounds keeps the rotated size before scaling. Its left and top are left untouched.
		localBounds.right = (int)w;
		localBounds.bottom = (int)h;
		
		int newWidth = Math.round(w * scale);
		int newHeight = Math.round(h * scale);
		// boundsF keeps its top-left corner and takes the rounded scaled size.
		boundsF.right = boundsF.left + newWidth;
		boundsF.bottom = boundsF.top + newHeight;
		halfWidth = newWidth * 0.5f;
		halfHeight = newHeight * 0.5f;
		
		this.scale = scale;
		this.rotation = rotation;
	}
	
	public int getChildCount() {
		if (children == null) return 0;
		
		return children.size();
	}	
	
	/**
	 * Returns null if a put fails. The keys pr and pc appear only for nodes that have a parent.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		
		try {
			json.put("r", rowIndex);
			json.put("c", columnIndex);
			json.put("v", visible ? 1 : 0);
			json.put("ro", rotation);
			json.put("d", type);
			
			if (parent != null) {
				json.put("pr", parent.rowIndex);
				json.put("pc", parent.columnIndex);
			}
			
		} catch (JSONException ex) {
			ex.printStackTrace();
			return null;
		}
		
		return json;
	}
	
	public SpriteNode getChild(int index) {
		if (children == null) {
			return null;
		}
		
		return (SpriteNode)children.get(index);
	}
	
	public boolean hasChildren() {
		if (children == null) return false;
		
		return children.size() > 0;
	}
	
	/**
	 * Moves other's children, and then other itself, under this node, so they become direct
	 * children instead of staying nested. other is left with null children.
	 */
	public void mergeFrom(SpriteNode other) {
		if (children == null) {
			children = new  ArrayList();
		}
		
		if (other.children != null) {
			int count = other.children.size();
			
			for (int i = 0; i < count; i++) {
				SpriteNode child = (SpriteNode)other.children.get(i);
				
				addChild(child);
			}
			
			other.children.clear();
			other.children = null;
		}
		
		addChild(other);		
		// Recomputes the group size, then re-places every member around the unchanged center
		// point.
		updateBounds();
		setPosition(this.x, this.y);
	}

	/**
	 * Moves this node and its direct children by the same offset. For children, only x, y and
	 * boundsF move.
	 */
	public void translate(float x, float y) {
		this.x += x;
		this.y += y;
		this.left += x;
		this.top += y;
		boundsF.offset(x, y);
		
		if (children != null) {
			int count = children.size();
			
			for (int i = 0; i < count; i++) {
				SpriteNode child = (SpriteNode)children.get(i);
				
				child.x += x;
				child.y += y;
				child.boundsF.offset(x, y);				
			}
		}

		right = left + width;
		bottom = top + height;
	}		
	
	/**
	 * Rotates a group about its bounding-box center. The node's point is turned by the difference
	 * between the two angles, each member rotates in place, and the group is re-sized and placed
	 * at the turned point. For example, going from 0 to 90 degrees with center (100,100) and point
	 * (150,100) gives (100,150).
	 */
	public void rotate(int targetRotation) {
		int count = 0;
		
		if (children != null) {
			count = children.size();
		}
		
		if (count > 0) {
			float centerX = left + width * 0.5f;
			float centerY = top + height * 0.5f;
			// 0.01745329 is approximately pi/180, which converts degrees to radians.
			double radians = (targetRotation - this.rotation) * 0.01745329;
			double rCos = Math.cos(radians);
			double rSin = Math.sin(radians);
			
			float newX = (float)(centerX + ((this.x - centerX) * rCos) - ((this.y - centerY) * rSin));
			float newY = (float)(centerY + ((this.y - centerY) * rCos) + ((this.x - centerX) * rSin));

			applyRotation(targetRotation);
			
			while (--count >= 0) {
				SpriteNode child = (SpriteNode)children.get(count);
				
				child.applyRotation(targetRotation);
			}
			
			updateBounds();
			setPosition(newX, newY);
		} else {
			applyRotation(targetRotation);
			updateBounds();
			setPosition(x, y);
		}
	}
	
	/**
	 * Children take this node's rotation rather than their own. The early return compares the
	 * float scales for exact equality.
	 */
	public void setScale(float scaleValue) {
		if (scale == scaleValue) return;
				
		setScaleAndRotation(scaleValue, this.rotation);
		
		if (children != null) {
			int count = children.size();
			
			for (int i = 0; i < count; i++) {
				SpriteNode child = (SpriteNode)children.get(i);
				
				child.setScaleAndRotation(scaleValue, this.rotation);				
			}
		}
		
		updateBounds();
	}
	
	/**
	 * Children are placed at this node's point minus its pivot plus their own pivot. left and top
	 * then widen to take in any child that reaches further up or left.
	 */
	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
		left = x - halfWidth;
		top = y - halfHeight;
		boundsF.offsetTo(left, top);
		
		if (children != null) {
			float newX = this.x - pivotX;
			float newY = this.y - pivotY;
			int count = children.size();
			
			for (int i = 0; i < count; i++) {
				SpriteNode child = (SpriteNode)children.get(i);
				float tempX = newX + child.pivotX;
				float tempY = newY + child.pivotY;
				
				child.x = tempX;
				child.y = tempY;				
				child.left = tempX - child.halfWidth;
				child.top = tempY - child.halfHeight;				
				child.boundsF.offsetTo(child.left, child.top);				
				if (child.left < left) {
					left = child.left;
				}
				if (child.top < top) {
					top = child.top;
				}
			}
		} 
		
		// right and bottom come from the width and height set by updateBounds, not from the
		// children's extents.
		right = left + width;
		bottom = top + height;
	}

	/**
	 * Treats the given point as the origin the pivots are measured from, so adding this node's
	 * pivot gives its center.
	 */
	public void setPivotPosition(float x, float y) {
		x += pivotX;
		y += pivotY;
		
		setPosition(x, y);
	}	
	
	/**
	 * Only boundsF and the half sizes change. bounds, width, height and the pivots stay as they
	 * were.
	 */
	public void setBounds(float left, float top, float right, float bottom) {
		boundsF.set(left, top, right, bottom);
		halfWidth = boundsF.width() / 2.0f;
		halfHeight = boundsF.height() / 2.0f;
	}	
	
	public void setBoundsFromRect(RectF bounds) {		
		setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
	}
}

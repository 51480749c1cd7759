package app.effects;

import app.constants.SpriteNode;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Random;

/**
 * "Arrange" SpriteNode items into various random formations on the screen.
 * This class doesn't actually move anything, it just hands the position of each object to a placer.
 **/
abstract class ItemArranger
{
	interface ItemPlacer
	{
		/**
		 * Set an item's position on the screen
		 **/
		void place(SpriteNode item, int x, int y);
	}

	/**
	 * Setup a grid formation containing all of the visible
	 * type 0 items passed as a parameter.
	 **/
	private static void layoutGrid(
		ArrayList items, int colCount, Rect boundary, ItemPlacer pl)
	{
		int count = items.size();
		if (count < 1) return; // nothing to layout
		// colCount must be at least 1 when count is not zero, or the division below fails.
		if (count < colCount) colCount = count; // more columns than items, reduce column count to number of items
		int maxWidth = boundary.width(); // maximum allowed width of boundary
		int maxHeight = boundary.height(); // maximum allowed height of boundary
		// This is ceiling division. For example, 7 items in 3 columns gives 3 rows, and each cell
		// is a third of the height.
		int rowCount = count / colCount; // number of rows = number of items divided by number of columns...
		if (count % colCount != 0) rowCount++; // ...if there is a remainder, add 1...
		int cellWidth = maxWidth / colCount; // width of each cell = total width divided by number of columns
		int cellHeight = maxHeight / rowCount; // height of each cell = total height divided by number of rows
		// Positions are cell centres, so items sit half a cell in from the boundary edge.
		int curX = boundary.left + (cellWidth / 2); // start point of items is x boundary + 1/2 cell width
		int curY = boundary.top + (cellHeight / 2); // start point of items is y boundary + 1/2 cell height
		int col = 0; // current column
		int startX = curX; // start point of items
		int x;
		SpriteNode item;
		for (x = 0; x < count; x++)
		{
			item = (SpriteNode)items.get(x);
			// Skipped items do not use a cell, but the row count above includes them, so trailing
			// cells can stay empty.
			if (item.type != 0 || !item.visible) continue; // only visible items of type 0
			pl.place(item, curX, curY);
			curX += cellWidth; // goto next column
			col++;
			if (col == colCount)
			{
				// reached end of row, goto next row
				curX = startX; // goto start point
				curY += cellHeight; // down to next row
				col = 0; // reset column counter
			}
		}
	}

	/**
	 * Setup a column formation containing all of the items passed as a parameter.
	 **/
	private static void layoutColumns(
		ArrayList items, int rowCount, Rect boundary, ItemPlacer pl)
	{
		int count = items.size();
		if (count < 1) return; // nothing to layout
		// rowCount must be at least 1 when count is not zero. For example, 7 items in 3 rows gives
		// 3 columns.
		if (count < rowCount) rowCount = count; // more rows than items, reduce row count to number of items
		int maxWidth = boundary.width(); // maximum allowed width of boundary
		int maxHeight = boundary.height(); // maximum allowed height of boundary
		int colCount = count / rowCount; // number of columns = number of items divided by number of rows...
		if (count % rowCount != 0) colCount++; // ...if there is a remainder, add 1...
		int cellWidth = maxWidth / colCount; // width of each cell = total width divided by number of columns
		int cellHeight = maxHeight / rowCount; // height of each cell = total height divided by number of rows
		int startY = boundary.top + (cellHeight / 2); // start point of items is y boundary + 1/2 cell height
		int curY = startY; // begin on start point
		int curX = boundary.left + (cellWidth / 2); // first column
		int row = 0; // current row
		SpriteNode item;
		for (int x = 0; x < count; x++)
		{
			item = (SpriteNode)items.get(x);
			// As in layoutGrid, skipped items were counted when sizing the cells, so the cells are
			// smaller than needed.
			if (item.type != 0 || !item.visible) continue; // only visible items of type 0
			pl.place(item, curX, curY);
			curY += cellHeight; // down to next row (from start point)
			row++;
			if (row == rowCount)
			{
				// reached end of column, goto next column
				curX += cellWidth;
				curY = startY; // back to start point
				row = 0; // reset row counter
			}
		}
	}

	/**
	 * Arrange the visible SpriteNode items into various
	 * random formations on the screen.
	 * This method actually doesn't move anything, it just hands the position of each object to the placer.
	 **/
	static void arrange(ArrayList items, 
		int rows, int cols, Rect boundary, ItemPlacer pl)
	{
		// Without a placer nothing can be reported, so the list is not even shuffled in that case.
		if (pl == null) return;
		int width = boundary.width(); // total construction area available
		int height = boundary.height();
		Random rand = new Random();
		// first shuffle the items so they will be random and different each time
		int x, nx;
		int count = items.size();
		SpriteNode it;
		for (x = 0; x < count; x++)
		{
			it = (SpriteNode)items.get(x);
			// The swap partner is drawn from the whole list on every step, so orderings are not
			// equally likely, but each call still gives a new order. The shuffle reorders the
			// caller's list in place.
			nx = rand.nextInt(count); // place "x" randomly
			if (x == nx) continue; // lucky pick
			items.set(x, items.get(nx)); // swap items if positions are different
			items.set(nx, it);
		}
		// put all the visible drawable items that it can find
		// onto the constructor stage
		ArrayList leftLeaves = new ArrayList(); // visible ones without children (left)
		ArrayList rightLeaves = new ArrayList(); // visible ones without children (right)
		ArrayList parents = new ArrayList(); // visible ones with children
		SpriteNode item;
		count = items.size();
		int leafCount = 0;
		// Only visible type 0 items are used. Leaves alternate between the left and right lists by
		// their own counter, so the two sides differ in size by at most one.
		for (x = 0; x < count; x++)
		{
			item = (SpriteNode)items.get(x);
			if (!item.visible || item.type != 0) continue; // only visible items of type 0
			if (item.hasChildren())
				parents.add(item); // has children
			else // leaf item
			{
				// leaf items are divided into two lists (left and right),
				// If an even item, add it to left, else right
				if (leafCount % 2 == 0)
					leftLeaves.add(item);
				else
					rightLeaves.add(item);
				leafCount++;
			}
		}
		// When there are no leaves, the parent items are split between the two outer areas and the
		// middle area stays empty.
		if (leafCount == 0)
		{
			// special case where every item has children
			count = parents.size();
			for (x = 0; x < count; x++)
			{
				item = (SpriteNode)parents.get(x);
				if (x % 2 == 0)
					leftLeaves.add(item);
				else
					rightLeaves.add(item);
			}
			parents.clear(); // anything in "parents" was moved to "leftLeaves" and "rightLeaves"
		}
		if (width > height) // landscape orientation?
		{
			// Each outer strip takes 30% of the width and the middle takes the rest. For example,
			// width 1000 gives strips of 300, 400 and 300.
			int sideWidth = (int)(width * 0.3f);
			int middleWidth = width - sideWidth * 2;
			// "rects" correspond to the left, right and middle areas
			Rect[] rects ={
				new Rect(
					boundary.left,
					boundary.top,
					boundary.left + sideWidth, boundary.bottom),
				new Rect(
					boundary.left + sideWidth + middleWidth,
					boundary.top,
					boundary.right, boundary.bottom),
				new Rect(
					boundary.left + sideWidth,
					boundary.top,
					boundary.left + sideWidth + middleWidth, boundary.bottom),
			};
			// In landscape the cols argument is passed to layoutColumns as its row count.
			layoutColumns(leftLeaves, cols, rects[0], pl);
			layoutColumns(rightLeaves, cols, rects[1], pl);
			layoutColumns(parents, cols, rects[2], pl);
		}
		else
		{
			// "rects" correspond to the top, bottom and middle areas
			int sideHeight = (int)(height * 0.3f);
			int middleHeight = height - sideHeight * 2;
			Rect[] rects ={
				new Rect(
					boundary.left,
					boundary.top,
					boundary.right, boundary.top + sideHeight),
				new Rect(
					boundary.left,
					boundary.top + sideHeight + middleHeight,
					boundary.right, boundary.bottom),
				new Rect(
					boundary.left,
					boundary.top + sideHeight,
					boundary.right, boundary.top + sideHeight + middleHeight),
			};
			// In portrait the rows argument is passed to layoutGrid as its column count.
			layoutGrid(leftLeaves, rows, rects[0], pl);
			layoutGrid(rightLeaves, rows, rects[1], pl);
			layoutGrid(parents, rows, rects[2], pl);
		}
	}

	/**
	 * "Place" all the SpriteNode items at their current x,y positions.
	 * This method actually doesn't move anything, it just hands the position of each object to the placer.
	 **/
	static void placeAll(ArrayList items, 
		int rows, int cols, Rect boundary, ItemPlacer pl)
	{
		int count = items.size();
		SpriteNode item;
		for (int x = 0; x < count; x++)
		{
			item = (SpriteNode)items.get(x);
			// Each item is reported at its current position with the coordinates truncated to int;
			// nothing is rearranged or shuffled.
			if (pl != null)
				pl.place(item, (int)item.x, (int)item.y);
		}
	}
}

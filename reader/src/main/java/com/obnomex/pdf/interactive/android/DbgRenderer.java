/*
 * Draws a debug overlay onto a canvas. Each object gets a thick outline around its scaled bounds,
 * and each non-null crossword cell gets a thin outline whose colour shows the cell's type.
 */
package com.obnomex.pdf.interactive.android;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.crosswords.Crossword;

import java.util.List;

/**
 * Debug overlay (InteractiveObjectsManager.setDebugEnabled): outlines every detected object and,
 * for crosswords, every cell, coloured by cell type.
 */
public class DbgRenderer {

	protected Paint mPaintBounds;
	protected Paint mPaintCell;

	public DbgRenderer() {
		mPaintBounds = new Paint();
		mPaintBounds.setStyle(Paint.Style.STROKE);
		mPaintBounds.setStrokeWidth(3f);
		mPaintBounds.setColor(0xccff00ff);

		mPaintCell = new Paint();
		mPaintCell.setStyle(Paint.Style.STROKE);
		// No colour is set here: drawObjects sets one for each cell before drawing it, and the
		// same paint is reused for every cell.
		mPaintCell.setStrokeWidth(1f);
	}

	public void drawObjects(final Canvas canvas, final List<InteractiveObject> objects) {
		for (InteractiveObject iObj : objects) {
			canvas.drawRect(iObj.scaledLeft(), iObj.scaledTop(), iObj.scaledRight(), iObj.scaledBottom(), mPaintBounds);
			if (iObj.getType() != InteractiveObject.TYPE.CROSSWORD)
				continue;
			// The cast holds because the type check above lets only CROSSWORD objects reach this
			// line.
			for (Crossword.Cell[] row : ((Crossword) iObj).getCells()) {
				for (Crossword.Cell cell : row) {
					if (cell == null)
						continue;
					// Editable cells are drawn green, non-editable cells blue, and cells of any
					// other type red.
					switch (cell.getType()) {
						case EDITABLE: mPaintCell.setColor(0xcc00c000); break;
						case NON_EDITABLE: mPaintCell.setColor(0xcc0000ff); break;
						default: mPaintCell.setColor(0xccff0000); break;
					}
					canvas.drawRect(cell.scaledLeft(), cell.scaledTop(), cell.scaledRight(), cell.scaledBottom(), mPaintCell);
				}
			}
		}
	}
}

/*
 * Draws interactive objects onto a page canvas, and crosswords are the only type that produces
 * visible output. The cell under edit and the rest of its word are tinted, and an arrow in the
 * next cell shows the typing direction. Editable cells show their content. A crossword that is not
 * yet activated gets a dark rounded hint box with a localized label. The edit cell and direction
 * are references pushed in by the manager through markEditedCell. Tinting is skipped while the
 * manager has crossword highlighting on. Paints are built once and reused, with colour and text
 * size reset as needed.
 */
package com.obnomex.pdf.interactive.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.obnomex.p4plib.R;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.crosswords.Crossword;

import java.util.List;

public class InteractiveObjectsRenderer {

	public static final String ARROW_SIGN_RIGHT = "\u21E8";
	public static final String ARROW_SIGN_DOWN = "\u21E9";

	protected Paint mPaintCrosswordEditableCells;
	protected Paint mPaintCrosswordDirectionArrows;
	protected Paint mPaintEditedCellMark;
	protected Paint mPaintEditedWordMark;
	/**
	 * Reused on every draw instead of allocating a rect each time.
	 */
	protected RectF mActivationHintRect = new RectF();
	protected Paint mPaintActivationHint;
	protected Paint mPaintActivationHintText;
	protected String mActivateHintText;
	
	// there should be only editing cell active at one time -> one only editing crossword
	protected Crossword.Cell mCurrEditedCell;
	protected Crossword.WORD_DIRECTION mCurrEditDirectionChangeArrow;
	
	/**
	 * Colours are ARGB ints. The edited-cell tint is cyan at alpha 0x4d, about 30 percent. The
	 * word tint is black at alpha 0x1a, about 10 percent. The hint box is black at half alpha. The
	 * hint label comes from a string resource, which is why a Context is needed.
	 */
	public InteractiveObjectsRenderer(final Context context) {
		mPaintEditedCellMark = new Paint();
		mPaintEditedCellMark.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaintEditedCellMark.setColor(0x4d00ffff);
		
		mPaintEditedWordMark = new Paint();
		mPaintEditedWordMark.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaintEditedWordMark.setColor(0x1a000000);
		
		
		mPaintCrosswordEditableCells = new Paint();
		mPaintCrosswordEditableCells.setColor(Color.BLACK);
		mPaintCrosswordEditableCells.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaintCrosswordEditableCells.setTextAlign(Paint.Align.CENTER);
		mPaintCrosswordEditableCells.setAntiAlias(true);
		
		mPaintCrosswordDirectionArrows = new Paint();
		mPaintCrosswordDirectionArrows.setColor(Color.BLACK);
		mPaintCrosswordDirectionArrows.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaintCrosswordDirectionArrows.setTextAlign(Paint.Align.CENTER);
		mPaintCrosswordDirectionArrows.setAntiAlias(true);
		final Typeface monobold = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
		mPaintCrosswordDirectionArrows.setTypeface(monobold);
		
		mPaintActivationHint = new Paint();
		mPaintActivationHint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaintActivationHint.setColor(0x80000000);
		mPaintActivationHint.setAntiAlias(true);
		
		mPaintActivationHintText = new Paint();
		mPaintActivationHintText.setColor(Color.WHITE);
		mPaintActivationHintText.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaintActivationHintText.setTextAlign(Paint.Align.CENTER);
		mPaintActivationHintText.setAntiAlias(true);
		
		mActivateHintText = context.getText(R.string.interactiveObjectActivationHint).toString();
	}
	
	/**
	 * Dispatches on object type. Box drawing produces no output, and types other than box and
	 * crossword are skipped.
	 */
	public void drawObjects(final Canvas canvas, final List<InteractiveObject> objects) {
		int boxNo = 0;
		for (InteractiveObject iObj : objects) {
			switch(iObj.getType()) {
				case BOX: {
					drawBox(canvas, iObj);
					boxNo++;
				}
				break;
				
				case CROSSWORD: {
					drawCrossword(canvas, iObj);
				}
				break;

				default: break;
			}// box type switch
		}// drawing loop for individual interactive objects
	}

	protected void drawBox(final Canvas canvas, final InteractiveObject iObj) {
	}

	/**
	 * Rejects non-crossword objects. It walks the cell grid row by row, skipping null cells, and
	 * sums their scaled widths for the average that later sizes the activation hint. Canvas state
	 * is saved here and restored at the end.
	 */
	protected void drawCrossword(final Canvas canvas, final InteractiveObject iObj) {
		if(iObj.getType() != InteractiveObject.TYPE.CROSSWORD) throw new IllegalArgumentException();	
		canvas.save();

		int totalAvgWidth = 0;
		int cellCounter = 0;

		final Crossword crossword = (Crossword)iObj;
		final Crossword.Cell[][] cells = crossword.getCells();
		for (int y = 0; y < cells.length; y++) {
			for (int x = 0; x < cells[y].length; x++) {
				// Queried from the manager instance for every cell. While crossword highlighting
				// is on, neither the edited cell nor its word is tinted.
				boolean isEditTextHighlight = InteractiveObjectsManager.get()
						.isIOTypeHighlighted(InteractiveObject.TYPE.CROSSWORD);		
				final Crossword.Cell cell = cells[y][x];
				
				if(cell == null) continue;
				
				totalAvgWidth += cell.scaledWidth();
				cellCounter++;
				

				// draw the edited cell background with a suitable color (otherwise)
				if((cell == mCurrEditedCell) && !isEditTextHighlight) {
					// draw edited cell
					canvas.drawRect(cell.scaledLeft(), cell.scaledTop(), cell.scaledRight(), 
							cell.scaledBottom(), mPaintEditedCellMark);
					// The arrow goes in the right or lower neighbour, chosen by the edit
					// direction. It is sized to 80 percent of that cell's height and its baseline
					// is pushed below the cell centre. E.g. height 50 gives size 40, with the
					// baseline 6.4 below centre for the right arrow and 12 for the down arrow. No
					// arrow is drawn when that neighbour is null.
					if((mCurrEditDirectionChangeArrow == Crossword.WORD_DIRECTION.HORIZONTAL) 
							&& (cell.cellRight() != null)) {
						mPaintCrosswordDirectionArrows.setTextSize(
								cell.cellRight().scaledHeight() * 0.8f);
						final float x_ = cell.cellRight().scaledCenterX();
						final float y_ = cell.cellRight().scaledCenterY();
						canvas.drawText(ARROW_SIGN_RIGHT, x_, 
								y_+(0.16f*mPaintCrosswordDirectionArrows.getTextSize()), 
									mPaintCrosswordDirectionArrows);
					} else if((mCurrEditDirectionChangeArrow == Crossword.WORD_DIRECTION.VERTICAL) 
							&& (cell.cellDown() != null)) {
						mPaintCrosswordDirectionArrows.setTextSize(
								cell.cellDown().scaledHeight() * 0.8f);
						final float x_ = cell.cellDown().scaledCenterX();
						final float y_ = cell.cellDown().scaledCenterY();
						canvas.drawText(ARROW_SIGN_DOWN, x_, 
								y_+(0.3f*mPaintCrosswordDirectionArrows.getTextSize()), 
									mPaintCrosswordDirectionArrows);
					}
				} else if(mCurrEditedCell != null){// check if its word of edited cell
					// Other cells of the edited cell's selected word get the lighter tint; a
					// non-negative index marks a cell of that word.
					if(!isEditTextHighlight 
							&& (mCurrEditedCell.indexInSelectedWord(cell) >= 0)) {
						// draw edited cell word
						canvas.drawRect(cell.scaledLeft(), cell.scaledTop(), cell.scaledRight(), 
								cell.scaledBottom(), mPaintEditedWordMark);
					}
				}
								
				// The paint is shared, so its colour is set per cell. Only editable cells with
				// content draw text, sized to 80 percent of cell height with the baseline 0.4 of
				// the text size below centre. E.g. height 50 gives size 40 and a baseline 16 below
				// centre.
				switch(cell.getType()) {

					case INVALID:			
							mPaintCrosswordEditableCells.setColor(0x99ff0000);
					break;
					case NON_EDITABLE:
							mPaintCrosswordEditableCells.setColor(0x99ffff00);
					break;
					
					case EDITABLE: 
						mPaintCrosswordEditableCells.setColor(Color.BLACK);
						mPaintCrosswordEditableCells.setTextSize(cell.scaledHeight() * 0.80f);
						if(cell.getContent() != null) 
							canvas.drawText(cell.getContent(), cell.scaledCenterX(), 
									cell.scaledCenterY() + (0.40f*mPaintCrosswordEditableCells.getTextSize()), 
										mPaintCrosswordEditableCells);
					break;
														
					default: break;
				}// switch on cell type
			}
		}// drawing loop for internal cells
		
		// draw hint 
		if(!iObj.isActivated()) {
			// The average width drives all hint geometry. E.g. widths summing 400 over 10 cells
			// give 40, so the box is 240 by 80 centred on the crossword with corner radius 40. The
			// text size is then 20+10 = 30, three quarters of the average.
			totalAvgWidth = totalAvgWidth / cellCounter;
			final int hintAreaWidth = 6 * totalAvgWidth;
			final int hintAreaHeight = 2 * totalAvgWidth;
			final int hintAreaLeft = iObj.scaledCenterX() - (hintAreaWidth >> 1);
			final int hintAreaTop = iObj.scaledCenterY() - (hintAreaHeight >> 1);
			mActivationHintRect.set(hintAreaLeft, hintAreaTop, 
					hintAreaLeft + hintAreaWidth, hintAreaTop + hintAreaHeight);
			mPaintActivationHintText.setTextSize((totalAvgWidth >> 1) + (totalAvgWidth >> 2));
			
			canvas.drawRoundRect(mActivationHintRect, totalAvgWidth, totalAvgWidth, mPaintActivationHint);
			// The baseline sits 0.4 of the text size below the centre, e.g. 12 for size 30, so the
			// label looks vertically centred in the box.
			canvas.drawText(mActivateHintText, iObj.scaledCenterX(), 
						iObj.scaledCenterY() + (0.4f*mPaintActivationHintText.getTextSize()), 
							mPaintActivationHintText);
		}
		
		// Pairs with the save at the start of the method.
		canvas.restore();
	}// drawCrossword
	
	/**
	 * Stores the references only; they take effect on the next draw pass.
	 */
	public void markEditedCell(final Crossword.Cell cell, final Crossword.WORD_DIRECTION direction) {
		mCurrEditedCell = cell;
		mCurrEditDirectionChangeArrow = direction;
	}
	
}// class InteractiveObjectsRenderer

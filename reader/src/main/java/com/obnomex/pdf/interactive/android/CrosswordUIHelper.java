/*
 * Drives one text field laid over the crossword cell being edited and turns keystrokes into cell
 * contents. activateKeyboardForCell picks the current cell, its word direction and the next empty
 * cell, and tells InteractiveObjectsManager which cell and switch arrow to mark; it then places
 * the field over the cell and shows the keyboard after short delays. onTextChanged stores a typed
 * letter and advances, or on deletion clears and steps back along the word. setupCurrentScroll and
 * setupPage should run first, because positioning uses the stored scroll offset and uiEvent reads
 * the stored page indices.
 */
package com.obnomex.pdf.interactive.android;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfReaderBaseActivity;
import com.obnomex.pdf.interactive.crosswords.Crossword;
import com.obnomex.pdf.interactive.crosswords.Crossword.CELL_TYPE;
import com.obnomex.pdf.interactive.crosswords.Crossword.WORD_DIRECTION;

/**
 * Handles the crossword cell editing UI.
 */
public class CrosswordUIHelper implements TextWatcher, EvReceiver {

    // UI components
    private CrosswordEditText mEdit;
    /**
     * One instance is reused for every cell; activateKeyboardForCell rewrites its margins and size
     * before applying it.
     */
    private FrameLayout.LayoutParams mEditLp;
    private ViewGroup mParentViewGroup;

    private Crossword.Cell mCurrCell;
    /**
     * First empty editable cell after mCurrCell along mCurrDirection, or null when the word has no
     * empty cell ahead; typing into the current cell moves editing here.
     */
    private Crossword.Cell mNextCell;
    private Crossword.Cell[] mCurrWord;
    private Crossword.WORD_DIRECTION mCurrDirection;
    private float mCurrParentScrollX; // parent scroll offset used to position the edit field
    private float mCurrParentScrollY;

    private WORD_DIRECTION mCurrChangeDirectionArrow = null; // direction offered for switching the word direction of the current cell

    private InteractiveObjectsManager.InteractivePage mIPage;
    private int[] mRawPageIdx;

    public CrosswordUIHelper(ViewGroup parentLayout) {
        mParentViewGroup=parentLayout;

        // This is only the starting size; each activation resizes the field to the cell.
        final int lpSize = 100;
        mEditLp = new FrameLayout.LayoutParams(lpSize, lpSize, Gravity.TOP | Gravity.LEFT);
        mEdit = new CrosswordEditText(parentLayout.getContext());
        mEdit.setGravity(Gravity.BOTTOM);
        // Asks for capital letters and no suggestions; onTextChanged still upper-cases each letter
        // itself.
        mEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                       | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mEdit.setLayoutParams(mEditLp);
        mEdit.setFocusable(true);
        mEdit.setFocusableInTouchMode(true);
        parentLayout.addView(mEdit);
        mEdit.addTextChangedListener(this);

        // Lets uiEvent redraw when objects finish loading for a page on screen.
        EV.register("interactiveObjsLoadedForPage", this);
    }

    /**
     * When autochooseArrowsDirection is false, as when this helper advances or steps back by
     * itself, mCurrDirection and mCurrWord keep their previous values, so editing continues along
     * the same word.
     */
    public void activateKeyboardForCell(Crossword.Cell cell, boolean autochooseArrowsDirection, WORD_DIRECTION arrowsDirection) {
        // Tapping the cell the change direction arrow points to switches the word direction of the current cell
        if(autochooseArrowsDirection && mCurrCell!=null && cell==mCurrCell.cellDown() && mCurrChangeDirectionArrow==WORD_DIRECTION.VERTICAL) {
            // Re-activates the current cell in the offered direction instead of moving to the
            // tapped cell. Example: while editing horizontally with a VERTICAL arrow shown, a tap
            // on the cell below switches to the vertical word and editing stays on the same cell.
            activateKeyboardForCell(mCurrCell, autochooseArrowsDirection, WORD_DIRECTION.VERTICAL);
            return;
        } else if(autochooseArrowsDirection && mCurrCell!=null && cell==mCurrCell.cellRight() && mCurrChangeDirectionArrow==WORD_DIRECTION.HORIZONTAL) {
            activateKeyboardForCell(mCurrCell, autochooseArrowsDirection, WORD_DIRECTION.HORIZONTAL);
            return;
        }

        mCurrCell=cell;
        if(autochooseArrowsDirection) {
            if(arrowsDirection==null) {
               // A null direction asks the cell to choose one.
               arrowsDirection = cell.autochooseWordDirection();
            }
            mCurrDirection = arrowsDirection;
            if(arrowsDirection==WORD_DIRECTION.HORIZONTAL) {
                mCurrWord = mCurrCell.getHorizontalWord();
                mCurrCell.setCurrWordDirecton(mCurrDirection);
            } else if(arrowsDirection==WORD_DIRECTION.VERTICAL) {
                mCurrWord = mCurrCell.getVerticalWord();
                mCurrCell.setCurrWordDirecton(mCurrDirection);
            } else {
                mCurrWord=null;
                mCurrCell.setCurrWordDirecton(null);
            }

            // Offer the opposite word direction
            if(((!mCurrCell.cellUpEditable() && !mCurrCell.cellLeftEditable()) || (mCurrCell.cellLeftEditable() && mCurrCell.cellLeft().isEmpty() && mCurrCell.cellUpEditable() && mCurrCell.cellUp().isEmpty())
                || (mCurrCell.cellLeftEditable() && mCurrCell.cellLeft().isFilled() && mCurrCell.cellUpEditable() && mCurrCell.cellUp().isFilled()))
                && mCurrCell.cellRightEditable() && mCurrCell.cellRight().isEmpty() && mCurrCell.cellDownEditable() && mCurrCell.cellDown().isEmpty()
                && mCurrCell.getHorizontalWord().length>2 && mCurrCell.getVerticalWord().length>2) {

                // Reached when the right and down neighbours are both editable and empty, both
                // words through the cell are longer than 2 cells, and the up and left neighbours
                // are both non-editable, both editable and empty, or both editable and filled. The
                // arrow then points in the direction not in use.
                if(mCurrDirection==WORD_DIRECTION.HORIZONTAL)
                   mCurrChangeDirectionArrow = WORD_DIRECTION.VERTICAL;
                else if(mCurrDirection==WORD_DIRECTION.VERTICAL)
                   mCurrChangeDirectionArrow = WORD_DIRECTION.HORIZONTAL;
                else
                   mCurrChangeDirectionArrow = null;
            } else {
                mCurrChangeDirectionArrow = null;
            }
        } else {
            // Cells reached by advancing or stepping back never show the switch arrow.
            mCurrChangeDirectionArrow = null;
        }

        // Find the next empty cell in the current word direction
        if(mCurrCell!=null && mCurrDirection==WORD_DIRECTION.HORIZONTAL) {
           // Skips filled editable cells to the right and stops at the first empty one, or gives
           // null at the end of the editable run. Example: a current cell followed by A, B and
           // then an empty cell gives that empty third cell.
           mNextCell = mCurrCell.cellRightEditable() ? mCurrCell.cellRight() : null;
           while(mNextCell!=null && mNextCell.getType()==CELL_TYPE.EDITABLE && mNextCell.isFilled()) {
               mNextCell = mNextCell.cellRightEditable() ? mNextCell.cellRight() : null;
           }
        } else if(mCurrCell!=null && mCurrDirection==WORD_DIRECTION.VERTICAL) {
           mNextCell = mCurrCell.cellDownEditable() ? mCurrCell.cellDown() : null;
           while(mNextCell!=null && mNextCell.getType()==CELL_TYPE.EDITABLE && mNextCell.isFilled()) {
               mNextCell = mNextCell.cellDownEditable() ? mNextCell.cellDown() : null;
           }
        } else {
           mNextCell = null;
        }

        InteractiveObjectsManager.get().markEditedCell(mCurrCell, mCurrChangeDirectionArrow);

        // The listener is detached while the cell's stored letter is appended, so onTextChanged
        // does not treat it as typed input; the field's earlier text is not cleared.
        mEdit.removeTextChangedListener(this);
        if(cell.getContent()!=null)
           mEdit.append(cell.getContent());
        mEdit.addTextChangedListener(this);

        // Places the field at the cell's scaled position, shifted by the parent scroll offset from
        // setupCurrentScroll.
        mEditLp.setMargins(Math.round(cell.scaledLeft()+mCurrParentScrollX), Math.round(cell.scaledTop()+mCurrParentScrollY), 0, 0);
        mEditLp.width=cell.scaledWidth();
        // Twice the cell height, limited by the space left in the parent
        int avFreeHeight=mParentViewGroup.getHeight()-mEditLp.topMargin;
        // Example: a cell 40 high with top margin 900 in a parent 920 high gives min(80, 20) = 20.
        mEditLp.height=Math.min(cell.scaledHeight()*2, avFreeHeight);
        mEdit.setLayoutParams(mEditLp);
        // Focus and the keyboard are requested 200 ms later through the field's message queue.
        mEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                mEdit.requestFocus();
                mEdit.performClick();
                ((PdfReaderBaseActivity) PdfReaderActivity.get()).showKeyboard(mEdit);
                // Scroll the edited cell into view when the window resizes for the keyboard
                if(PdfReaderActivity.get().windowSoftInputAdjustResize() && mCurrCell!=null) {
                    mParentViewGroup.postInvalidate();
                    // Waits another 500 ms before scrolling to the cell; mCurrCell is checked
                    // again because editing may have ended during the wait.
                    mEdit.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(mCurrCell!=null && mParentViewGroup!=null)
                               mParentViewGroup.scrollTo(mCurrCell.scaledLeft(), mCurrCell.scaledTop());
                        }
                    }, 500);
                 }
            }
        }, 200);
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence newText, int start, int before, int count) {

        // Any text change is ignored while no cell is being edited.
        if(mCurrCell==null)
           return;

        if(count>0) {
            // Only the last character of the whole field text is used, upper-cased, because the
            // field keeps text across cells. Example: field text QX after typing X stores X.
            String text = String.valueOf(newText.charAt(newText.length()-1)).toUpperCase();
            mCurrCell.setContent(text);

            if(mNextCell==null) {
                deactivateKeyboardForCell();
            } else {
                // Advances without re-choosing the direction, so the word direction stays the
                // same; when no empty cell lies ahead, editing ends.
                activateKeyboardForCell(mNextCell, false, null);
            }
            mParentViewGroup.postInvalidate();
        } else {
            // A deletion on an empty cell steps back: the previous editable cell along the current
            // direction is cleared and becomes current. Example: in a horizontal word whose left
            // neighbour is editable, editing moves left and erases that cell.
            if(mCurrCell.isEmpty()) {
                Crossword.Cell prevAct=null;

                if(mCurrCell.getCurrWordDirection()==Crossword.WORD_DIRECTION.HORIZONTAL)
                    prevAct = mCurrCell.cellLeftEditable() ? mCurrCell.cellLeft() : null;
                else if(mCurrCell.getCurrWordDirection()==Crossword.WORD_DIRECTION.VERTICAL)
                    prevAct = mCurrCell.cellUpEditable() ? mCurrCell.cellUp() : null;

                if(prevAct==null) {
                    // With no previous cell, the cell may pick another direction; a non-null
                    // result means it did, and the step back is tried again along that direction.
                    boolean result = mCurrCell.autochooseWordDirectionAfterDeleteCurrCell()!=null;
                    if(result) {
                        if(mCurrCell.getCurrWordDirection()==Crossword.WORD_DIRECTION.HORIZONTAL) {
                            prevAct = mCurrCell.cellLeftEditable() ? mCurrCell.cellLeft() : null;
                        } else if(mCurrCell.getCurrWordDirection()==Crossword.WORD_DIRECTION.VERTICAL) {
                            prevAct = mCurrCell.cellUpEditable() ? mCurrCell.cellUp() : null;
                        }
                        if(prevAct==null) {
                            deactivateKeyboardForCell();
                        } else {
                            prevAct.setContent(null);
                            activateKeyboardForCell(prevAct, false, null);
                        }
                    } else { // no previous
                        deactivateKeyboardForCell();
                    }
                } else {
                    prevAct.setContent(null);
                    activateKeyboardForCell(prevAct, false, null);
                }


            } else {
                // A deletion on a filled cell only clears it and lets the cell choose its
                // direction again; editing stays on that cell.
                mCurrCell.autochooseWordDirectionAfterDeleteCurrCell();
                mCurrCell.setContent(null);
            }
        }

        mParentViewGroup.postInvalidate();
    }

    /**
     * Hides the keyboard and drops the current and next cells, so onTextChanged ignores further
     * input; the manager is told that no cell is marked.
     */
    public void deactivateKeyboardForCell() {
        ((PdfReaderBaseActivity) PdfReaderActivity.get()).hideKeyboard(mEdit);
        mCurrCell=null;
        mCurrDirection=null;
        mNextCell=null;
        InteractiveObjectsManager.get().markEditedCell(null, null);
    }

    public void setupCurrentScroll(float scrollX, float scrollY) {
        mCurrParentScrollX=scrollX;
        mCurrParentScrollY=scrollY;
    }

    public void setupPage(int[] newPages) {
        mRawPageIdx = newPages;
    }


    @Override
    public boolean uiEvent(String key, Object value) {
        if(key.equals("interactiveObjsLoadedForPage")) {
            mIPage = (InteractiveObjectsManager.InteractivePage) value;
            // Redraws only when the loaded page is the first page shown or, when more than one
            // page index is set, the second; it returns true for this key whether or not it
            // redraws.
            if(mIPage.rawPageIdx==mRawPageIdx[0] || (mRawPageIdx.length!=1 && mIPage.rawPageIdx==mRawPageIdx[1]))
               mParentViewGroup.postInvalidate();
            return true;
        } else
          return false;
    }
}

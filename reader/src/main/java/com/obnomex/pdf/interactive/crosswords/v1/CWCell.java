package com.obnomex.pdf.interactive.crosswords.v1;

/**
 * One cell found by a CWScan: its bounds in image pixels (inclusive), whether its frame was found
 * whole (valid) and whether print lies inside it.
 */
public class CWCell {

    protected final int mLeft, mTop, mRight, mBottom;
    protected final boolean mValid;
    protected final boolean mPrinted;

    protected CWCell(int left, int top, int right, int bottom, boolean valid, boolean printed) {
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
        mValid = valid;
        mPrinted = printed;
    }

    public int getCellCenterX() {
        return (mLeft + mRight) >> 1;
    }

    public int getCellCenterY() {
        return (mTop + mBottom) >> 1;
    }

    public boolean isValid() {
        return mValid;
    }

    /** true when the inside holds print (e.g. a clue), false for an empty cell */
    public boolean isPrinted() {
        return mPrinted;
    }

    public int getLeft() {
        return mLeft;
    }

    public int getTop() {
        return mTop;
    }

    public int getRight() {
        return mRight;
    }

    public int getBottom() {
        return mBottom;
    }
}

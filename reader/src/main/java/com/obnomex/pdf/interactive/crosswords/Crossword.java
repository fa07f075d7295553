package com.obnomex.pdf.interactive.crosswords;

import com.obnomex.pdf.interactive.InteractiveObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A crossword grid on a pdf page. Cells sit in cells[y][x]; a slot with no cell is null. Letters
 * go into the EDITABLE cells; NON_EDITABLE cells hold print (e.g. clues), INVALID ones were not
 * recognised as cells. The letters typed in are the crossword's state (stateToJson).
 */
public class Crossword extends InteractiveObject {

    public enum CELL_TYPE {INVALID, NON_EDITABLE, EDITABLE}

    public enum WORD_DIRECTION {HORIZONTAL, VERTICAL}

    // JSON keys of the class specific data and of the state
    public final static String K_COLS = "cols";
    public final static String K_ROWS = "rows";
    public final static String K_CELLS = "cells";
    public final static String K_CELL_X = "x";
    public final static String K_CELL_Y = "y";
    public final static String K_CELL_TYPE = "t";
    public final static String K_STATE_CONTENT = "content";

    protected Cell[][] mCells;

    /**
     * @param cellBounds [y][x] -> {left, top, right, bottom} in page coordinates, null where no
     *                   cell is
     * @param cellTypes  [y][x], same sizes as cellBounds
     */
    public Crossword(int pageWidth, int pageHeight, int[][][] cellBounds, CELL_TYPE[][] cellTypes) {
        super(TYPE.CROSSWORD);
        int rows = cellBounds.length;
        int cols = rows > 0 ? cellBounds[0].length : 0;
        mCells = new Cell[rows][cols];
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = 0, bottom = 0;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                int[] b = cellBounds[y][x];
                if (b == null)
                    continue;
                mCells[y][x] = new Cell(x, y, cellTypes[y][x], b[0], b[1], b[2], b[3]);
                left = Math.min(left, b[0]);
                top = Math.min(top, b[1]);
                right = Math.max(right, b[2]);
                bottom = Math.max(bottom, b[3]);
            }
        }
        if (left > right) {
            throw new IllegalArgumentException("crossword without cells");
        }
        setupPageAndRect(pageWidth, pageHeight, left, top, right, bottom);
    }

    /**
     * Loads a crossword written by toJson(); "specData" must hold the grid.
     */
    public Crossword(JSONObject json) throws JSONException {
        super(json);
        JSONObject data = getClassSpecificJsonData(json);
        if (data == null)
            throw new JSONException("crossword without " + K_DATA);
        int cols = data.getInt(K_COLS);
        int rows = data.getInt(K_ROWS);
        mCells = new Cell[rows][cols];
        JSONArray cells = data.getJSONArray(K_CELLS);
        for (int i = 0; i < cells.length(); i++) {
            JSONObject c = cells.getJSONObject(i);
            int x = c.getInt(K_CELL_X);
            int y = c.getInt(K_CELL_Y);
            JSONArray b = c.getJSONArray(K_BOUNDS);
            mCells[y][x] = new Cell(x, y, CELL_TYPE.valueOf(c.getString(K_CELL_TYPE)),
                    b.getInt(0), b.getInt(1), b.getInt(2), b.getInt(3));
        }
    }

    public Cell[][] getCells() {
        return mCells;
    }

    protected Cell cellAt(int x, int y) {
        if (y < 0 || y >= mCells.length || x < 0 || x >= mCells[y].length)
            return null;
        return mCells[y][x];
    }

    @Override
    public String genHashString() {
        // Position, grid size and cell types: the same crossword detected again gets the same hash.
        StringBuilder types = new StringBuilder();
        for (Cell[] row : mCells) {
            for (Cell c : row) {
                types.append(c == null ? '-' : (char) ('0' + c.mType.ordinal()));
            }
        }
        return new StringBuilder("cw").append(mLeft).append('_').append(mTop).append('_')
                .append(mRight).append('_').append(mBottom).append('_')
                .append(mCells.length > 0 ? mCells[0].length : 0).append('x').append(mCells.length)
                .append('_').append(Integer.toHexString(types.toString().hashCode())).toString();
    }

    @Override
    protected JSONObject genClassSpecificJsonData() throws JSONException {
        JSONObject data = new JSONObject();
        data.put(K_COLS, mCells.length > 0 ? mCells[0].length : 0);
        data.put(K_ROWS, mCells.length);
        JSONArray cells = new JSONArray();
        for (Cell[] row : mCells) {
            for (Cell c : row) {
                if (c == null)
                    continue;
                JSONObject cj = new JSONObject();
                cj.put(K_CELL_X, c.mX);
                cj.put(K_CELL_Y, c.mY);
                cj.put(K_CELL_TYPE, c.mType.name());
                JSONArray b = new JSONArray();
                b.put(c.mLeft);
                b.put(c.mTop);
                b.put(c.mRight);
                b.put(c.mBottom);
                cj.put(K_BOUNDS, b);
                cells.put(cj);
            }
        }
        data.put(K_CELLS, cells);
        return data;
    }

    /**
     * The cells' scaled bounds follow the crossword's.
     */
    @Override
    public void setupScale(int scaledPageWidth, int scaledPageHeight) {
        super.setupScale(scaledPageWidth, scaledPageHeight);
        for (Cell[] row : mCells) {
            for (Cell c : row) {
                if (c != null)
                    c.setupScale(mScaleX, mScaleY);
            }
        }
    }

    /**
     * The letters typed in: "content" is an array of rows, each a string with one character per
     * cell and a blank for an empty cell. Null when no letter is filled in.
     */
    @Override
    public JSONObject stateToJson() throws JSONException {
        boolean any = false;
        JSONArray rows = new JSONArray();
        for (Cell[] row : mCells) {
            StringBuilder sb = new StringBuilder();
            for (Cell c : row) {
                if (c != null && c.isFilled()) {
                    sb.append(c.mContent.charAt(0));
                    any = true;
                } else {
                    sb.append(' ');
                }
            }
            rows.put(sb.toString());
        }
        if (!any)
            return null;
        JSONObject state = new JSONObject();
        state.put(K_STATE_CONTENT, rows);
        return state;
    }

    @Override
    public boolean stateFromJson(JSONObject jsonObj) {
        if (jsonObj == null)
            return false;
        JSONArray rows = jsonObj.optJSONArray(K_STATE_CONTENT);
        if (rows == null || rows.length() != mCells.length)
            return false;
        for (int y = 0; y < mCells.length; y++) {
            String row = rows.optString(y, "");
            for (int x = 0; x < mCells[y].length; x++) {
                Cell c = mCells[y][x];
                if (c == null || c.mType != CELL_TYPE.EDITABLE)
                    continue;
                char ch = x < row.length() ? row.charAt(x) : ' ';
                c.mContent = ch == ' ' ? null : String.valueOf(ch);
            }
        }
        return true;
    }

    /**
     * One cell of the grid, with its page and scaled bounds, its type and the letter typed in.
     */
    public class Cell {
        protected final int mX, mY;
        protected final CELL_TYPE mType;
        protected final int mLeft, mTop, mRight, mBottom;
        protected int mScaledLeft, mScaledTop, mScaledRight, mScaledBottom;
        protected String mContent;
        protected WORD_DIRECTION mCurrWordDirection;

        protected Cell(int x, int y, CELL_TYPE type, int left, int top, int right, int bottom) {
            mX = x;
            mY = y;
            mType = type;
            mLeft = left;
            mTop = top;
            mRight = right;
            mBottom = bottom;
        }

        protected void setupScale(double scaleX, double scaleY) {
            mScaledLeft = (int) Math.round(scaleX * mLeft);
            mScaledTop = (int) Math.round(scaleY * mTop);
            mScaledRight = (int) Math.round(scaleX * mRight);
            mScaledBottom = (int) Math.round(scaleY * mBottom);
        }

        public Crossword getParentCrossword() {
            return Crossword.this;
        }

        public CELL_TYPE getType() {
            return mType;
        }

        public String getContent() {
            return mContent;
        }

        /**
         * Null or an empty string empties the cell.
         */
        public void setContent(String content) {
            mContent = (content == null || content.length() == 0) ? null : content;
        }

        public boolean isEmpty() {
            return mContent == null;
        }

        public boolean isFilled() {
            return mContent != null;
        }

        // The neighbouring cells of the grid, of any type; null at the grid's edge or where no
        // cell is.
        public Cell cellLeft() {
            return cellAt(mX - 1, mY);
        }

        public Cell cellRight() {
            return cellAt(mX + 1, mY);
        }

        public Cell cellUp() {
            return cellAt(mX, mY - 1);
        }

        public Cell cellDown() {
            return cellAt(mX, mY + 1);
        }

        public boolean cellLeftEditable() {
            return isEditable(cellLeft());
        }

        public boolean cellRightEditable() {
            return isEditable(cellRight());
        }

        public boolean cellUpEditable() {
            return isEditable(cellUp());
        }

        public boolean cellDownEditable() {
            return isEditable(cellDown());
        }

        private boolean isEditable(Cell c) {
            return c != null && c.mType == CELL_TYPE.EDITABLE;
        }

        /**
         * The run of EDITABLE cells in this cell's row that holds this cell, left to right. Just
         * this cell if it has no editable neighbour in the row.
         */
        public Cell[] getHorizontalWord() {
            return getWord(1, 0);
        }

        /**
         * The run of EDITABLE cells in this cell's column that holds this cell, top to bottom.
         */
        public Cell[] getVerticalWord() {
            return getWord(0, 1);
        }

        private Cell[] getWord(int dx, int dy) {
            if (mType != CELL_TYPE.EDITABLE)
                return new Cell[]{this};
            int x = mX, y = mY;
            while (isEditable(cellAt(x - dx, y - dy))) {
                x -= dx;
                y -= dy;
            }
            List<Cell> word = new ArrayList<Cell>();
            word.add(cellAt(x, y));
            while (isEditable(cellAt(x + dx, y + dy))) {
                x += dx;
                y += dy;
                word.add(cellAt(x, y));
            }
            return word.toArray(new Cell[0]);
        }

        public WORD_DIRECTION getCurrWordDirection() {
            return mCurrWordDirection;
        }

        public void setCurrWordDirecton(WORD_DIRECTION direction) {
            mCurrWordDirection = direction;
        }

        /**
         * The word direction for a tap on this cell: the one used in this cell before if its word
         * is longer than one cell, else the direction of the only such word, else the direction
         * of the word this cell starts (horizontal first). Null when the cell is in no word longer
         * than one cell.
         */
        public WORD_DIRECTION autochooseWordDirection() {
            boolean h = getHorizontalWord().length > 1;
            boolean v = getVerticalWord().length > 1;
            if (mCurrWordDirection == WORD_DIRECTION.HORIZONTAL && h)
                return WORD_DIRECTION.HORIZONTAL;
            if (mCurrWordDirection == WORD_DIRECTION.VERTICAL && v)
                return WORD_DIRECTION.VERTICAL;
            if (h && !v)
                return WORD_DIRECTION.HORIZONTAL;
            if (v && !h)
                return WORD_DIRECTION.VERTICAL;
            if (!h)
                return null;
            if (!cellLeftEditable())
                return WORD_DIRECTION.HORIZONTAL;
            if (!cellUpEditable())
                return WORD_DIRECTION.VERTICAL;
            return WORD_DIRECTION.HORIZONTAL;
        }

        /**
         * On deleting in this cell: when the current direction has no editable cell before this
         * one but the other direction has, the cell switches to the other direction.
         *
         * @return the new direction, or null when the direction stays
         */
        public WORD_DIRECTION autochooseWordDirectionAfterDeleteCurrCell() {
            if (mCurrWordDirection == WORD_DIRECTION.HORIZONTAL && !cellLeftEditable() && cellUpEditable()) {
                mCurrWordDirection = WORD_DIRECTION.VERTICAL;
                return mCurrWordDirection;
            }
            if (mCurrWordDirection == WORD_DIRECTION.VERTICAL && !cellUpEditable() && cellLeftEditable()) {
                mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
                return mCurrWordDirection;
            }
            return null;
        }

        /**
         * @return the position of the cell in this cell's word of the current direction, -1 if it
         * is not in it or no direction is set
         */
        public int indexInSelectedWord(Cell cell) {
            Cell[] word;
            if (mCurrWordDirection == WORD_DIRECTION.HORIZONTAL)
                word = getHorizontalWord();
            else if (mCurrWordDirection == WORD_DIRECTION.VERTICAL)
                word = getVerticalWord();
            else
                return -1;
            for (int i = 0; i < word.length; i++) {
                if (word[i] == cell)
                    return i;
            }
            return -1;
        }

        public int scaledLeft() {
            return mScaledLeft;
        }

        public int scaledTop() {
            return mScaledTop;
        }

        public int scaledRight() {
            return mScaledRight;
        }

        public int scaledBottom() {
            return mScaledBottom;
        }

        public int scaledWidth() {
            return mScaledRight - mScaledLeft;
        }

        public int scaledHeight() {
            return mScaledBottom - mScaledTop;
        }

        public int scaledCenterX() {
            return (mScaledLeft + mScaledRight) >> 1;
        }

        public int scaledCenterY() {
            return (mScaledTop + mScaledBottom) >> 1;
        }
    }
}

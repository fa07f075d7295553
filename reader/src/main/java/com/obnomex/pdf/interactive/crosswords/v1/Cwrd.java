package com.obnomex.pdf.interactive.crosswords.v1;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Crossword object. Keeps all his own cells.
 */
public class Cwrd {

    /**
     * mVCells is the length of the first index of mCells and mHCells of the second. Every grid
     * that is compared or merged must have these same two sizes.
     */
    protected int mVCells, mHCells;
    protected int mLeft, mTop, mRight, mBottom;
    protected int mImgWidth, mImgHeight;

    protected static float MIN_CELL_OCURRENCE_LEVEL_TO_MERGE = 0.2f; //fraction of merged crosswords in which a valid cell has to occur to be picked

    /**
     * This limit is inclusive, so centers that differ by exactly 2 px in X and in Y still count as
     * equal.
     */
    protected static int MAX_ALLOWED_COORD_VARIATION_PX = 2; //cells with bigger difference are not taken in to account for the merge
    /**
     * The level is compared with >=, so exactly 80 percent of the counted positions is enough to
     * merge.
     */
    protected static  float MIN_EQ_LEVEL_TO_MERGE = 0.8f; // fraction, if >= then we are going to merge crosswords

    protected CWCell[][] mCells;

    protected List<Cwrd> mMerged = new ArrayList<Cwrd>();
    protected Cwrd mMergedCrossword = null;

    protected CWCell[][] mMergedCells;

    protected Cwrd() {

    }

    /**
     * All four edges are inclusive, so a point lying on a bound counts as inside.
     */
    private boolean containsPointPx(int x, int y) {
        if (x < mLeft) {
            return false;
        }
        if (x > mRight) {
            return false;
        }

        if (y < mTop) {
            return false;
        }

        if (y > mBottom) {
            return false;
        }
        return true;
    }

    /**
     * Creates a crossword from the scan results.
     * @param cScan scan with the detected cells
     * @return the crossword or null if the scan has less than 3 valid cells
     */
    public static Cwrd createCrossword(CWScan cScan)  {

        //create crossword using scan results
        int validCellsCnt = cScan.getValidCellsCount();
        // Fewer than 3 valid cells yields null instead of a crossword, so callers must check the
        // result.
        if (validCellsCnt < 3) {
            return null;
        }

        //initialize
        Cwrd crossword = new Cwrd();

        crossword.mImgWidth = cScan.mImgWidth;
        crossword.mImgHeight = cScan.mImgHeight;

        //cells
        crossword.mCells = cScan.getCells();
        crossword.mVCells = crossword.mCells.length;
        // This relies on the scan grid having at least one row.
        crossword.mHCells = crossword.mCells[0].length;

        //basic bounds
        crossword.mLeft = cScan.mImgWidth;
        crossword.mTop = cScan.mImgHeight;

        // Bounds are taken from cell centers, not cell edges, and empty slots are skipped.
        for (int c = 0; c < crossword.mVCells; c++) {
            for (int r = 0; r < crossword.mHCells; r++) {
                CWCell cell = crossword.mCells[c][r];
                if (cell == null) {
                    continue;
                }
                if (cell.getCellCenterX() < crossword.mLeft) {
                    crossword.mLeft = cell.getCellCenterX();
                }
                if (cell.getCellCenterX() > crossword.mRight) {
                    crossword.mRight = cell.getCellCenterX();
                }
                if (cell.getCellCenterY() < crossword.mTop) {
                    crossword.mTop = cell.getCellCenterY();
                }
                if (cell.getCellCenterY() > crossword.mBottom) {
                    crossword.mBottom = cell.getCellCenterY();
                }
            }
        }

        return crossword;
    }

    /**
     * Returns TRUE if previously created merged filtered crossword contains the reference point set by the scan
     * The TRUE will be the allowance to skip this scan because it is the same place (almost) as before
     */
    public boolean allowsToSkipScan(CWScan ref) {
        // No scan is skipped until a merged crossword exists.
        if (mMergedCrossword == null) {
            return false;
        }
        return mMergedCrossword.containsPointPx(ref.mRefX, ref.mRefY);
    }

    public CWCell[][] getCells() {
        return mCells;
    }

    public Cwrd getMergedCrossword() {
        return mMergedCrossword;
    }

    /**
     * Builds a consensus crossword from this one and every crossword merged into it. It returns
     * null when there are fewer than 5 in total or when no position reaches the occurrence
     * threshold.
     */
    public Cwrd mergeCrossword() {
        List<Cwrd> tmpMerged = new ArrayList<Cwrd>();
        tmpMerged.add(this);
        tmpMerged.addAll(mMerged);

        if (tmpMerged.size() < 5) {
            return null;
        }

        // At least 2 occurrences are always required. Example: 22 crosswords give round(4.4) = 4,
        // while 5 crosswords give round(1.0) = 1, which is raised to 2.
        int minOccur = Math.max(Math.round(tmpMerged.size() * MIN_CELL_OCURRENCE_LEVEL_TO_MERGE), 2);
        Cwrd result = new Cwrd();
        // Every position starts as null, and positions below the threshold stay null.
        result.mCells = (CWCell[][]) Array.newInstance(CWCell.class, new int[]{this.mVCells, this.mHCells});
        result.mLeft = 0; result.mTop = 0; result.mRight = 0; result.mBottom = 0;

        //list of counts per cell location in crossword
        int cCellCnt = 0;
        for (int c = 0; c < mVCells; c++) {
            for (int r = 0; r < mHCells; r++) {
                int count = 0;
                for (int n = 0; n < tmpMerged.size(); n++) {
                    Cwrd mCw = tmpMerged.get(n);
                    // Indexing with this grid's sizes holds because mergesWith only accepts grids
                    // of the same dimensions.
                    CWCell cell = mCw.mCells[c][r];
                    if (cell == null || !cell.isValid()) {
                        continue; //cell is disregarded
                    }
                    count++;
                    if (count >= minOccur) {
                        // This keeps the cell object of the crossword at which the count reached
                        // the threshold. The coordinates of earlier occurrences are not averaged
                        // into it.
                        result.mCells[c][r] = cell;
                        cCellCnt++;
                        break;
                    }
                }
            }
        }
        if (cCellCnt == 0) { //something is really wrong here
            return null;
        }

        //calculate left.top.right.bottom as average value
        for (int iR = 0; iR < tmpMerged.size(); iR++) {
            Cwrd mergedCW = tmpMerged.get(iR);
            result.mLeft += mergedCW.mLeft;
            result.mTop += mergedCW.mTop;
            result.mRight += mergedCW.mRight;
            result.mBottom += mergedCW.mBottom;
        }

        //average
        result.mLeft = result.mLeft / tmpMerged.size();
        result.mTop = result.mTop / tmpMerged.size();
        result.mRight = result.mRight / tmpMerged.size();
        result.mBottom = result.mBottom / tmpMerged.size();

        result.mImgWidth = this.mImgWidth;
        result.mImgHeight = this.mImgHeight;
        result.mVCells = this.mVCells; result.mHCells = this.mHCells;

        return result;
    }

    /**
     * merges with an existing crossword if its close enough to it on the same page
     * @param cwToMerge crossword to compare with
     * @return true if the crossword was added to the merged ones
     */
    public boolean mergesWith(Cwrd cwToMerge) {
        CWCell[][] cwCells = cwToMerge.getCells();
        if (cwCells.length != mVCells || cwCells[0].length != mHCells) {
            return false;
        }

        // reg counts positions filled in both grids where at least one cell is valid. eqs counts
        // those where both cells are valid and their centers lie within the allowed variation.
        int eqs = 0, reg = 0; //for merge threshold
        for (int y = 0; y < mVCells; y++) {
            for (int x = 0; x < mHCells; x++) {
                CWCell p1 = this.mCells[y][x];
                CWCell p2 = cwCells[y][x];
                if (p1 == null && p2 == null) {
                    continue;
                }
                if (p1 == null || p2 == null) {
                    continue;
                }

                if (p1.isValid() || p2.isValid()) {
                    reg++;
                }

                //differentce should be less than a few pixels
                int dX = Math.abs(p1.getCellCenterX() - p2.getCellCenterX());
                int dY = Math.abs(p1.getCellCenterY() - p2.getCellCenterY());
                if (p1.isValid() && p2.isValid()
                        && dX <= MAX_ALLOWED_COORD_VARIATION_PX
                        && dY <= MAX_ALLOWED_COORD_VARIATION_PX) {
                    eqs++;
                }
            }
        }

        //add to list and merged crossword
        float eqLevel = (float)eqs / (float)reg;
        if (eqLevel >= MIN_EQ_LEVEL_TO_MERGE) {
            mMerged.add(cwToMerge);
            // The merge first runs when this crossword plus more than 20 others are held, which is
            // 22 in total. Once a result exists, later additions do not change it; a null result
            // is retried on the next accepted crossword.
            if (mMerged.size() > 20) { //produce the actual merge
                if (mMergedCrossword == null)
                    mMergedCrossword = mergeCrossword();
            }
            return true;
        }
        return false;
    }
}

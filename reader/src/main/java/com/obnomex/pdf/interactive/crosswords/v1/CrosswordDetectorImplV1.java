/*
 * Turns a gray page image into Crossword objects in two passes. The first pass sweeps a lattice of
 * reference points, runs a CWScan at each point that no earlier grid lets it skip, wraps each scan
 * with at least 3 valid cells into a Cwrd, and either merges it into an earlier Cwrd or keeps it
 * as a new grid. The second pass takes each kept grid's merged crossword, building it when none
 * exists yet, and passes it to toCrossword, which maps each CWCell to a type and to bounds that
 * end after the last pixel.
 */
package com.obnomex.pdf.interactive.crosswords.v1;

import com.obnomex.pdf.interactive.DetectionParams;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.InteractiveObjectDetector;
import com.obnomex.pdf.interactive.crosswords.Crossword;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds crossword grids on a gray page image. Scans start from points spaced scanStepPx apart;
 * each scan that finds a grid gives a Cwrd, and the Cwrds of the same grid are merged. Once a grid
 * has a merged crossword, the points inside it are not scanned again. Each grid confirmed by at
 * least 5 scans becomes a Crossword.
 */
public class CrosswordDetectorImplV1 implements InteractiveObjectDetector {

    protected final DetectionParams mParams;

    public CrosswordDetectorImplV1(DetectionParams params) {
        mParams = params;
    }

    @Override
    public List<InteractiveObject> detectObjects(int[][] data, List<InteractiveObject> detected) {
        // The earlier detected objects come first in the result; for a null or empty image they
        // are returned with nothing added.
        List<InteractiveObject> result = new ArrayList<InteractiveObject>();
        if (detected != null)
            result.addAll(detected);
        if (data == null || data.length == 0 || data[0].length == 0)
            return result;

        int height = data.length, width = data[0].length;
        // A step of zero or less becomes 1 so the loop still advances; points start half a step
        // in, e.g. step 40 puts the first at (20, 20).
        int step = Math.max(1, mParams.scanStepPx);
        List<Cwrd> grids = new ArrayList<Cwrd>();
        for (int y = step / 2; y < height; y += step) {
            for (int x = step / 2; x < width; x += step) {
                CWScan scan = new CWScan(data, x, y, mParams);
                // The skip check runs before scan(), so a covered point costs no scanning, but
                // only grids added so far are checked.
                if (skip(grids, scan))
                    continue;
                // Fewer than 3 valid cells counts as no grid here.
                if (scan.scan() < 3)
                    continue;
                Cwrd cw = Cwrd.createCrossword(scan);
                if (cw == null)
                    continue;
                boolean merged = false;
                for (Cwrd g : grids) {
                    // Earlier grids are asked in list order; the first that accepts takes the new
                    // Cwrd and the rest are not asked.
                    if (g.mergesWith(cw)) {
                        merged = true;
                        break;
                    }
                }
                if (!merged)
                    grids.add(cw);
            }
        }

        for (Cwrd g : grids) {
            Cwrd m = g.getMergedCrossword();
            // When no merged crossword exists yet, mergeCrossword is tried; a null from both
            // leaves this grid out.
            if (m == null)
                m = g.mergeCrossword();
            if (m == null)
                continue; // found by too few scans
            Crossword crossword = toCrossword(m, width, height);
            if (crossword != null)
                result.add(crossword);
        }
        return result;
    }

    private static boolean skip(List<Cwrd> grids, CWScan scan) {
        for (Cwrd g : grids) {
            if (g.allowsToSkipScan(scan))
                return true;
        }
        return false;
    }

    protected Crossword toCrossword(Cwrd cw, int width, int height) {
        CWCell[][] cells = cw.getCells();
        int rows = cells.length, cols = rows > 0 ? cells[0].length : 0;
        int[][][] bounds = new int[rows][cols][];
        Crossword.CELL_TYPE[][] types = new Crossword.CELL_TYPE[rows][cols];
        int editable = 0;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                CWCell c = cells[y][x];
                if (c == null)
                    continue;
                // bounds end after the last pixel, as InteractiveObject's do
                bounds[y][x] = new int[]{c.getLeft(), c.getTop(), c.getRight() + 1, c.getBottom() + 1};
                // Validity is checked before print, so a printed cell whose frame was not found
                // whole stays INVALID.
                if (!c.isValid()) {
                    types[y][x] = Crossword.CELL_TYPE.INVALID;
                } else if (c.isPrinted()) {
                    types[y][x] = Crossword.CELL_TYPE.NON_EDITABLE;
                } else {
                    types[y][x] = Crossword.CELL_TYPE.EDITABLE;
                    editable++;
                }
            }
        }
        // A grid with no empty, fully framed cell has nothing to type into and is dropped.
        if (editable == 0)
            return null;
        // Crossword throws IllegalArgumentException when no slot has bounds; that case also yields
        // null.
        try {
            return new Crossword(width, height, bounds, types);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

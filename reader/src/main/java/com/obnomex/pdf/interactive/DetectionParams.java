package com.obnomex.pdf.interactive;

/**
 * Thresholds of the object detection on gray page images (0 = black .. 255 = white). Sizes are in
 * pixels of the detected image.
 */
public class DetectionParams {

    /** a pixel darker than this is part of a line or of printed text */
    public int darkThreshold = 128;
    /** smallest and largest side of a crossword cell */
    public int minCellSizePx = 8;
    public int maxCellSizePx = 120;
    /** a cell's width and height may differ from the first found cell's by this much */
    public int maxCellSizeDiffPx = 3;
    /** distance between the points the scans start from */
    public int scanStepPx = 6;
    /** a cell whose inside is darker than this fraction holds print (e.g. a clue), else it is empty */
    public float maxDarkFractionOfEmptyCell = 0.02f;
    /** the scan of a grid stops at this many cells in each direction */
    public int maxGridCells = 60;

    public static DetectionParams defaults() {
        return new DetectionParams();
    }
}

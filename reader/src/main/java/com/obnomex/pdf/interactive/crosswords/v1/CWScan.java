package com.obnomex.pdf.interactive.crosswords.v1;

import com.obnomex.pdf.interactive.DetectionParams;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * One scan for a crossword grid from a reference point of a gray page image. If the point lies in
 * an empty cell framed by dark lines, the scan follows the frame lines from cell to cell and
 * collects the whole grid around it.
 */
public class CWScan {

    protected final int[][] mImg;
    protected final DetectionParams mParams;
    protected final int mImgWidth, mImgHeight;
    protected final int mRefX, mRefY;

    protected CWCell[][] mCells = new CWCell[0][0];
    protected int mValidCellsCnt = 0;

    // a frame line counts as found when this fraction of its pixels is dark
    protected static final float MIN_DARK_FRACTION_OF_LINE = 0.7f;
    // below this fraction the frame side is missing; in between the cell is kept as invalid
    protected static final float MIN_DARK_FRACTION_OF_INVALID_LINE = 0.4f;

    public CWScan(int[][] img, int refX, int refY, DetectionParams params) {
        mImg = img;
        mParams = params;
        mImgHeight = img.length;
        mImgWidth = img.length > 0 ? img[0].length : 0;
        mRefX = refX;
        mRefY = refY;
    }

    protected boolean dark(int x, int y) {
        return mImg[y][x] < mParams.darkThreshold;
    }

    protected float darkFractionOfColumn(int x, int top, int bottom) {
        if (x < 0 || x >= mImgWidth || top > bottom)
            return 0f;
        int cnt = 0;
        for (int y = top; y <= bottom; y++)
            if (dark(x, y)) cnt++;
        return cnt / (float) (bottom - top + 1);
    }

    protected float darkFractionOfRow(int y, int left, int right) {
        if (y < 0 || y >= mImgHeight || left > right)
            return 0f;
        int cnt = 0;
        for (int x = left; x <= right; x++)
            if (dark(x, y)) cnt++;
        return cnt / (float) (right - left + 1);
    }

    /**
     * Scans the grid around the reference point.
     *
     * @return the number of valid cells found
     */
    public int scan() {
        if (mRefX < 0 || mRefY < 0 || mRefX >= mImgWidth || mRefY >= mImgHeight || dark(mRefX, mRefY))
            return 0;
        // the light area around the reference point, up to the first dark pixel each way
        int max = mParams.maxCellSizePx;
        int l = mRefX, r = mRefX, t = mRefY, b = mRefY;
        while (l > 0 && !dark(l - 1, mRefY) && mRefX - l < max) l--;
        while (r < mImgWidth - 1 && !dark(r + 1, mRefY) && r - mRefX < max) r++;
        while (t > 0 && !dark(mRefX, t - 1) && mRefY - t < max) t--;
        while (b < mImgHeight - 1 && !dark(mRefX, b + 1) && b - mRefY < max) b++;
        int w = r - l + 1, h = b - t + 1;
        if (w < mParams.minCellSizePx || h < mParams.minCellSizePx || w > max || h > max
                || Math.abs(w - h) > Math.max(mParams.maxCellSizeDiffPx, w / 5))
            return 0;
        // frame line thickness right of and below the cell
        int tx = 0, ty = 0;
        while (r + 1 + tx < mImgWidth && dark(r + 1 + tx, mRefY) && tx <= w / 3) tx++;
        while (b + 1 + ty < mImgHeight && dark(mRefX, b + 1 + ty) && ty <= h / 3) ty++;
        if (tx == 0 || ty == 0 || tx > w / 3 || ty > h / 3)
            return 0;
        int[] first = frameCell(l, t, r, b);
        if (first == null || first[4] == 0)
            return 0;

        // breadth first over the grid, each cell placed from its neighbour's bounds
        Map<Long, CWCell> found = new HashMap<Long, CWCell>();
        ArrayDeque<int[]> queue = new ArrayDeque<int[]>();
        found.put(key(0, 0), toCell(first));
        queue.add(new int[]{0, 0, first[0], first[1], first[2], first[3]});
        int minGx = 0, maxGx = 0, minGy = 0, maxGy = 0;
        int limit = mParams.maxGridCells;
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        while (!queue.isEmpty()) {
            int[] q = queue.poll();
            for (int[] d : dirs) {
                int gx = q[0] + d[0], gy = q[1] + d[1];
                if (found.containsKey(key(gx, gy)) || Math.abs(gx) >= limit || Math.abs(gy) >= limit)
                    continue;
                int cl = q[2] + d[0] * (w + tx), cr = q[4] + d[0] * (w + tx);
                int ct = q[3] + d[1] * (h + ty), cb = q[5] + d[1] * (h + ty);
                if (cl - tx < 0 || ct - ty < 0 || cr + tx >= mImgWidth || cb + ty >= mImgHeight)
                    continue;
                int[] c = frameCell(cl, ct, cr, cb);
                if (c == null)
                    continue;
                found.put(key(gx, gy), toCell(c));
                minGx = Math.min(minGx, gx);
                maxGx = Math.max(maxGx, gx);
                minGy = Math.min(minGy, gy);
                maxGy = Math.max(maxGy, gy);
                // the grid goes on only from cells with a whole frame
                if (c[4] == 1)
                    queue.add(new int[]{gx, gy, c[0], c[1], c[2], c[3]});
            }
        }

        mCells = new CWCell[maxGy - minGy + 1][maxGx - minGx + 1];
        mValidCellsCnt = 0;
        for (Map.Entry<Long, CWCell> e : found.entrySet()) {
            int gx = (int) (e.getKey() >> 32), gy = e.getKey().intValue();
            mCells[gy - minGy][gx - minGx] = e.getValue();
            if (e.getValue().isValid()) mValidCellsCnt++;
        }
        return mValidCellsCnt;
    }

    private static long key(int gx, int gy) {
        return (((long) gx) << 32) | (gy & 0xffffffffL);
    }

    /**
     * Snaps the expected cell bounds to the frame lines found within 2 px of them.
     *
     * @return {left, top, right, bottom, valid(1|0), printed(1|0)}, or null when no frame is there
     */
    protected int[] frameCell(int l, int t, int r, int b) {
        int[] lr = snap(l, r, t, b, true);
        int[] tb = snap(t, b, lr[0], lr[1], false);
        l = lr[0];
        r = lr[1];
        t = tb[0];
        b = tb[1];
        float left = darkFractionOfColumn(l - 1, t + 1, b - 1);
        float right = darkFractionOfColumn(r + 1, t + 1, b - 1);
        float top = darkFractionOfRow(t - 1, l + 1, r - 1);
        float bottom = darkFractionOfRow(b + 1, l + 1, r - 1);
        float min = Math.min(Math.min(left, right), Math.min(top, bottom));
        if (min < MIN_DARK_FRACTION_OF_INVALID_LINE)
            return null;
        boolean valid = min >= MIN_DARK_FRACTION_OF_LINE;
        // print inside: the dark share of the inside, a margin of 2 px left out
        int dark = 0, all = 0;
        for (int y = t + 2; y <= b - 2; y++) {
            for (int x = l + 2; x <= r - 2; x++) {
                all++;
                if (dark(x, y)) dark++;
            }
        }
        boolean printed = all > 0 && dark / (float) all > mParams.maxDarkFractionOfEmptyCell;
        return new int[]{l, t, r, b, valid ? 1 : 0, printed ? 1 : 0};
    }

    /**
     * Moves each of the two edges (x edges when horizontal, else y edges) by up to 2 px to where the
     * line just outside it is darkest.
     */
    private int[] snap(int lo, int hi, int from, int to, boolean horizontal) {
        int bestLo = lo, bestHi = hi;
        float fLo = -1f, fHi = -1f;
        for (int d = -2; d <= 2; d++) {
            float a = horizontal ? darkFractionOfColumn(lo + d - 1, from + 1, to - 1)
                    : darkFractionOfRow(lo + d - 1, from + 1, to - 1);
            // ties go to the innermost position
            if (a >= fLo) { fLo = a; bestLo = lo + d; }
            float c = horizontal ? darkFractionOfColumn(hi + d + 1, from + 1, to - 1)
                    : darkFractionOfRow(hi + d + 1, from + 1, to - 1);
            if (c > fHi) { fHi = c; bestHi = hi + d; }
        }
        return new int[]{bestLo, bestHi};
    }

    private static CWCell toCell(int[] c) {
        return new CWCell(c[0], c[1], c[2], c[3], c[4] == 1, c[5] == 1);
    }

    public CWCell[][] getCells() {
        return mCells;
    }

    public int getValidCellsCount() {
        return mValidCellsCnt;
    }
}

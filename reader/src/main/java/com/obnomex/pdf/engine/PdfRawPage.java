package com.obnomex.pdf.engine;

/**
 * One page as the PDF file holds it (a "raw" page): its index in the file, its size in PDF points
 * and the logical (printed) pages it shows. A raw page wider than high is a double page, a spread
 * of two logical pages; any other is a single page. fitToWidth/fitToHeight scale the page to a
 * pixel size, which getFitWidth/getFitHeight then give (the size in points until one is called).
 */
public class PdfRawPage {

    protected final int mIdx;
    protected final float mWidth;
    protected final float mHeight;
    protected final int[] mLogicalPageIdx;
    protected int mFitWidth;
    protected int mFitHeight;

    /**
     * A page whose logical pages start at its own index.
     */
    public PdfRawPage(int idx, float width, float height) {
        this(idx, width, height, idx);
    }

    /**
     * @param firstLogicalPageIdx logical index of the (first) page it shows; a document counts
     *                            them on from page to page
     */
    PdfRawPage(int idx, float width, float height, int firstLogicalPageIdx) {
        mIdx = idx;
        mWidth = width;
        mHeight = height;
        mLogicalPageIdx = isDoublePage() ? new int[]{firstLogicalPageIdx, firstLogicalPageIdx + 1}
                : new int[]{firstLogicalPageIdx};
        mFitWidth = Math.round(width);
        mFitHeight = Math.round(height);
    }

    public int getIdx() {
        return mIdx;
    }

    public boolean isDoublePage() {
        return mWidth > mHeight;
    }

    public boolean isSinglePage() {
        return !isDoublePage();
    }

    /**
     * @return the logical page indices (from 0) shown: one, or two for a double page
     */
    public int[] getLogicalPageIdx() {
        return mLogicalPageIdx.clone();
    }

    /**
     * @return the logical page numbers (from 1) shown: one, or two for a double page
     */
    public int[] getLogicalPageNumber() {
        int[] numbers = new int[mLogicalPageIdx.length];
        for (int i = 0; i < numbers.length; i++)
            numbers[i] = mLogicalPageIdx[i] + 1;
        return numbers;
    }

    /**
     * Scales the page to the given pixel width, keeping its aspect ratio.
     */
    public void fitToWidth(int width) {
        mFitWidth = width;
        mFitHeight = Math.round(width * mHeight / mWidth);
    }

    /**
     * Scales the page to the given pixel height, keeping its aspect ratio.
     */
    public void fitToHeight(int height) {
        mFitHeight = height;
        mFitWidth = Math.round(height * mWidth / mHeight);
    }

    public int getFitWidth() {
        return mFitWidth;
    }

    public int getFitHeight() {
        return mFitHeight;
    }

    /** Width in PDF points. */
    public float getWidth() {
        return mWidth;
    }

    /** Height in PDF points. */
    public float getHeight() {
        return mHeight;
    }
}

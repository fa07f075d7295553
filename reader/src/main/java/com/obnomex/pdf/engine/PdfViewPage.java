package com.obnomex.pdf.engine;

/**
 * One page of the reader's pager: one raw page, two single raw pages side by side (a landscape
 * spread), or a custom page (an advert or other non-PDF page) with data of its own.
 * <p>
 * Logical page indices are counted by the reader while it builds its pages (PdfReaderActivity
 * passes on getNextLogicalPageIdx()), so a page shows one index, or two for a double page or a
 * spread. A custom page is marked by CUSTOM_PAGE_IDX: its raw and logical index arrays are
 * {CUSTOM_PAGE_IDX, logical index it stands at, its own indices...}, three or more entries, which
 * is how the reader's page selection tells them from the one- and two-entry arrays of PDF pages.
 */
public class PdfViewPage {

    public static final int CUSTOM_PAGE_IDX = -1000;

    protected final PdfRawPage[] mRawPages;
    protected final int[] mRawPageIdx;
    protected final int[] mLogicalPageIdx;
    protected final int[] mLogicalPageNo;
    protected final int mNextLogicalPageIdx;
    protected final Object mCustomPageData;

    /**
     * A view page of one raw page, its logical pages starting at firstLogicalPageIdx.
     */
    public PdfViewPage(PdfRawPage page, int firstLogicalPageIdx) {
        mRawPages = new PdfRawPage[]{page};
        mRawPageIdx = new int[]{page.getIdx()};
        mLogicalPageIdx = page.isDoublePage() ? new int[]{firstLogicalPageIdx, firstLogicalPageIdx + 1}
                : new int[]{firstLogicalPageIdx};
        mLogicalPageNo = toPageNumbers(mLogicalPageIdx);
        mNextLogicalPageIdx = firstLogicalPageIdx + mLogicalPageIdx.length;
        mCustomPageData = null;
    }

    /**
     * A spread of two single raw pages, left and right, their logical pages starting at
     * firstLogicalPageIdx.
     */
    public PdfViewPage(PdfRawPage left, PdfRawPage right, int firstLogicalPageIdx) {
        mRawPages = new PdfRawPage[]{left, right};
        mRawPageIdx = new int[]{left.getIdx(), right.getIdx()};
        mLogicalPageIdx = new int[]{firstLogicalPageIdx, firstLogicalPageIdx + 1};
        mLogicalPageNo = toPageNumbers(mLogicalPageIdx);
        mNextLogicalPageIdx = firstLogicalPageIdx + 2;
        mCustomPageData = null;
    }

    /**
     * A custom page standing at logicalPageIdx. It takes no logical page of its own, so the
     * pages after it keep their indices.
     *
     * @param customPageIdx its own indices (for example a running number of the custom pages)
     * @param customPageData what the page shows, for the activity's custom fragment
     */
    public PdfViewPage(int logicalPageIdx, int[] customPageIdx, Object customPageData) {
        mRawPages = new PdfRawPage[0];
        int[] idx = new int[2 + customPageIdx.length];
        idx[0] = CUSTOM_PAGE_IDX;
        idx[1] = logicalPageIdx;
        System.arraycopy(customPageIdx, 0, idx, 2, customPageIdx.length);
        mRawPageIdx = idx;
        mLogicalPageIdx = idx.clone();
        mLogicalPageNo = idx.clone();
        mNextLogicalPageIdx = logicalPageIdx;
        mCustomPageData = customPageData;
    }

    private static int[] toPageNumbers(int[] logicalPageIdx) {
        int[] no = new int[logicalPageIdx.length];
        for (int i = 0; i < no.length; i++)
            no[i] = logicalPageIdx[i] + 1;
        return no;
    }

    public boolean isCustomPage() {
        return mCustomPageData != null || mRawPages.length == 0;
    }

    public Object getCustomPageData() {
        return mCustomPageData;
    }

    /**
     * @return the raw pages shown, left to right; empty for a custom page
     */
    public PdfRawPage[] getRawPages() {
        return mRawPages;
    }

    public int[] getRawPageIdx() {
        return mRawPageIdx;
    }

    public int[] getLogicalPageIdx() {
        return mLogicalPageIdx;
    }

    /**
     * @return the logical page numbers (from 1) shown
     */
    public int[] getLogicalPageNo() {
        return mLogicalPageNo;
    }

    /**
     * @return the logical index the page after this one starts at
     */
    public int getNextLogicalPageIdx() {
        return mNextLogicalPageIdx;
    }
}

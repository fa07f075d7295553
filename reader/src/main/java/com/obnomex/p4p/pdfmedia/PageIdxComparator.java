/*
 * Sorts index items into ascending page order by subtracting the second item's page index from the
 * first's.
 */
package com.obnomex.p4p.pdfmedia;

import java.util.Comparator;

final class PageIdxComparator implements Comparator<PdfIndex.PdfIndexItem> {

    @Override
    public final int compare(PdfIndex.PdfIndexItem lhs, PdfIndex.PdfIndexItem rhs) {

        return lhs.mPageIdx - rhs.mPageIdx;
    }
}

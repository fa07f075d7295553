// Stand-in for the native core over a page-by-page issue (com.obnomex.pdf.engine.PPDCore), on PDFCore.
package com.obnomex.pdf.engine;

import com.obnomex.pdf.PdfPPDService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN (like PDFCore, whose placeholder rendering and empty search it shares) for the native
 * core over a page-by-page ("PPD") issue: a directory with one PDF per page and a pages map
 * (PdfPPDService.loadPagesMap). Its raw pages are the map's pages, in map order, with the map's
 * page sizes (A4 where the map gives none). Pages whose data is not on disk yet are listed all the
 * same; which ones are ready is checked on load and then updated from PdfPPDService's broadcasts.
 */
public class PPDCore extends PDFCore {

    protected final File mPdfDir;
    protected PPDPagesMap mPagesMap;
    /** Indexed by raw page index. */
    protected volatile boolean[] mPagesAvailable = new boolean[0];

    public PPDCore(File pdfDir) {
        super(pdfDir.getAbsolutePath(), 0);
        mPdfDir = pdfDir;
    }

    @Override
    public boolean load() {
        try {
            PPDPagesMap map = PdfPPDService.loadPagesMap(mPdfDir);
            if (map == null || map.getPageCount() == 0)
                return false;
            List<float[]> sizes = new ArrayList<float[]>();
            boolean[] available = new boolean[map.getPageCount()];
            for (int i = 0; i < map.getPageCount(); i++) {
                PPDPagesMap.PPDPage page = map.getPageAt(i);
                float w = page.getBox().width();
                float h = page.getBox().height();
                sizes.add(w > 0 && h > 0 ? new float[]{w, h} : new float[]{DEFAULT_PAGE_WIDTH, DEFAULT_PAGE_HEIGHT});
                available[i] = page.verifyAndPreparePage();
            }
            mPagesMap = map;
            mPagesAvailable = available;
            mPages = createPages(sizes);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * @return the page number (from 1) the map gives the raw page, or -1 when there is no such page
     */
    public int getPPDPageNo(int rawPageIdx) {
        PPDPagesMap map = mPagesMap;
        PPDPagesMap.PPDPage page = map == null ? null : map.getPageAt(rawPageIdx);
        return page == null ? -1 : page.getPageNo();
    }

    /**
     * @return whether the data of the page with this number is on disk
     */
    public boolean isPageReady(int ppdPageNo) {
        PPDPagesMap map = mPagesMap;
        PPDPagesMap.PPDPage page = map == null ? null : map.getPage(ppdPageNo);
        if (page == null)
            return false;
        boolean[] available = mPagesAvailable;
        return page.mRawPageIdx < available.length && available[page.mRawPageIdx];
    }

    /**
     * @param availablePages per raw page index, whether its data is on disk (PdfPPDService)
     */
    public void updateSingleFilesAvailabilityMap(boolean[] availablePages) {
        if (availablePages != null)
            mPagesAvailable = availablePages.clone();
    }

    @Override
    protected String getPageLabel(int rawPageIdx) {
        return String.valueOf(getPPDPageNo(rawPageIdx));
    }

    @Override
    public File getPdfDir() {
        return mPdfDir;
    }
}

package com.obnomex.pdf.engine;

import android.graphics.RectF;

import com.obnomex.pdf.PdfPPDService;
import com.obnomex.util.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

/**
 * The pages of a page-by-page ("PPD") issue: which page numbers exist, which raw page each one
 * shows, and whether its data is on disk yet. The standard map is the issue directory's
 * PagesMap.json:
 * <pre>
 * { "pages": [ { "page": 1, "file": "1.pdf", "width": 595, "height": 842 }, ... ] }
 * </pre>
 * in raw page order; page numbers count from 1, "file" (default "&lt;page&gt;.pdf") is the page's
 * PDF inside the directory, which the page's zip ("&lt;page&gt;.zip") brings. Apps with other
 * formats subclass the map (see PdfPPDPagesMapFactory).
 */
public class PPDPagesMap {

    protected File mPdfDir;
    protected int mPageCount;
    /** Indexed by raw page index. */
    protected boolean[] mPagesAvailable;
    protected PPDPage[] mPages;

    protected PPDPagesMap() {
    }

    /**
     * Reads the PagesMap.json of a page-by-page issue directory.
     */
    public PPDPagesMap(File pdfDir) throws IOException, JSONException {
        String json = TextUtils.loadTextFile(new File(pdfDir, PdfPPDService.PAGES_MAP_FILE));
        if (json == null)
            throw new IOException("No pages map in " + pdfDir);
        mPdfDir = pdfDir;
        parse(json);
    }

    /**
     * A map of the given JSON (the format above), with no directory behind it: its pages give
     * their numbers and boxes.
     */
    public PPDPagesMap(int issueId, String pagesMapJson) throws JSONException {
        parse(pagesMapJson);
    }

    /**
     * The map (the format above) of an opened document's raw pages: page numbers from 1 in raw
     * page order, with each page's size in points.
     */
    public static JSONObject genPagesMap(PdfRawPage[] rawPages) throws JSONException {
        JSONArray pages = new JSONArray();
        for (int i = 0; i < rawPages.length; i++) {
            JSONObject p = new JSONObject();
            p.put("page", i + 1);
            p.put("width", rawPages[i].getWidth());
            p.put("height", rawPages[i].getHeight());
            pages.put(p);
        }
        return new JSONObject().put("pages", pages);
    }

    private void parse(String pagesMapJson) throws JSONException {
        JSONArray pages = new JSONObject(pagesMapJson).getJSONArray("pages");
        mPageCount = pages.length();
        mPagesAvailable = new boolean[mPageCount];
        mPages = new PPDPage[mPageCount];
        for (int i = 0; i < mPageCount; i++) {
            JSONObject p = pages.getJSONObject(i);
            int pageNo = p.optInt("page", i + 1);
            mPages[i] = new PdfPage(i, pageNo, p.optString("file", pageNo + ".pdf"),
                    (float) p.optDouble("width", 0), (float) p.optDouble("height", 0));
        }
    }

    public int getPageCount() {
        return mPageCount;
    }

    /**
     * @param idx position in the map (the raw page index)
     */
    public PPDPage getPageAt(int idx) {
        if (idx < 0 || idx >= mPageCount) return null;
        return mPages[idx];
    }

    /**
     * @param pageNo page number, counted from 1
     * @return the page, or null when the map has no such page
     */
    public PPDPage getPage(int pageNo) {
        for (int i = 0; i < mPageCount; i++) {
            if (mPages[i] != null && mPages[i].getPageNo() == pageNo)
                return mPages[i];
        }
        return null;
    }

    /**
     * @return per raw page index, whether its data is ready
     */
    public boolean[] getPagesAvailable() {
        return mPagesAvailable;
    }

    /**
     * One page of the map. verifyAndPreparePage() checks the page's data on disk and records it
     * in isPdfDataReady() and in the map's getPagesAvailable().
     */
    public abstract class PPDPage {

        protected final int mRawPageIdx;
        protected final int mPageNo;
        protected boolean mPdfDataReady = false;
        protected RectF mBox = new RectF();

        protected PPDPage(int rawPageIdx, int pageNo) {
            mRawPageIdx = rawPageIdx;
            mPageNo = pageNo;
        }

        public abstract boolean verifyAndPreparePage();

        public boolean isPdfDataReady() {
            return mPdfDataReady;
        }

        public int getPageNo() {
            return mPageNo;
        }

        /**
         * Download order within the issue: the pages in map order.
         */
        public int getOrder() {
            return mRawPageIdx;
        }

        /**
         * The page's size in PDF points (0 when the map does not give it).
         */
        public RectF getBox() {
            return mBox;
        }
    }

    private final class PdfPage extends PPDPage {

        private final String mFileName;

        PdfPage(int rawPageIdx, int pageNo, String fileName, float width, float height) {
            super(rawPageIdx, pageNo);
            mFileName = fileName;
            mBox.set(0, 0, width, height);
        }

        @Override
        public boolean verifyAndPreparePage() {
            if (mPdfDir == null) return false;
            File f = new File(mPdfDir, mFileName);
            mPdfDataReady = f.isFile() && f.length() > 0;
            mPagesAvailable[mRawPageIdx] = mPdfDataReady;
            return mPdfDataReady;
        }
    }
}

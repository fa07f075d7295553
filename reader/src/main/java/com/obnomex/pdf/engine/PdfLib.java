package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.components.search.PdfTextSearchProvider;

import java.io.File;

/**
 * An opened PDF document as the reader uses it: its raw pages, rendering a page or a part of it
 * into a Bitmap, and text search in it. PDFCore opens one PDF file, PPDCore the directory of a
 * page-by-page issue.
 */
public interface PdfLib extends PdfTextSearchProvider {

    /**
     * Opens the document and reads its pages.
     *
     * @return false when it cannot be opened
     */
    boolean load();

    /**
     * Closes the document.
     *
     * @param finalClose true when the owner itself goes away (its service is destroyed)
     */
    void closeFile(boolean finalClose);

    /**
     * Renders a part of a raw page: the page is laid out at pageWidth x pageHeight pixels, and
     * the rect left, top, width, height of it is drawn into the bitmap (from its 0,0).
     */
    void render(int rawPageIdx, Bitmap bitmap, int pageWidth, int pageHeight, int left, int top, int width, int height);

    /**
     * Tells the document which raw page is about to be rendered.
     */
    void selectPageHint(int rawPageIdx);

    int getPageCount();

    /**
     * @return the raw page, or null outside 0..getPageCount()-1
     */
    PdfRawPage getPage(int rawPageIdx);

    PdfRawPage[] getAllPages();

    /**
     * @return the issue directory the document lies in
     */
    File getPdfDir();

    /**
     * @return the path the document was opened with
     */
    String getPdfFilePath();
}

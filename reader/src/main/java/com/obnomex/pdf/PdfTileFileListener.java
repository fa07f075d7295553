package com.obnomex.pdf;

import java.io.File;

/**
 * Receives the image file PdfTileManager.requestRenderToFile has written for a page. Called on the
 * tile manager's render thread.
 */
public interface PdfTileFileListener {

    /**
     * @param targetFile the file written (it does not exist when rendering failed)
     * @param pdfIndex   the raw page index rendered
     * @param tiles      the number of tiles the image was rendered from
     */
    void onPdfTileFileReady(File targetFile, int pdfIndex, int tiles);
}

package com.obnomex.pdf;

import com.obnomex.pdf.engine.PPDPagesMap;

import java.io.File;

/**
 * Makes the pages map of a page-by-page issue directory (PdfPPDService.loadPagesMap). This one
 * reads the standard PagesMap.json; apps with other formats subclass it and fall back on it
 * (PdfPPDService.setCustomPagesMapFactory).
 */
public class PdfPPDPagesMapFactory {

    /**
     * @return the map of the directory, or null when it has no (readable) PagesMap.json
     */
    public PPDPagesMap loadPagesMap(File pdfDir) {
        if (!new File(pdfDir, PdfPPDService.PAGES_MAP_FILE).exists())
            return null;
        try {
            return new PPDPagesMap(pdfDir);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }
}

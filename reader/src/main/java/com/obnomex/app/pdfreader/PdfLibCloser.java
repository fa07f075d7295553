/*
 * Closes a PdfLib when run, typically on a background executor, and logs success or failure with
 * the file path. Any Throwable is caught, so a failed close never propagates.
 */
package com.obnomex.app.pdfreader;

import com.obnomex.p4p.core.App;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfLib;

final class PdfLibCloser implements Runnable {
    final PdfLib lib;

    PdfLibCloser(PdfLib pdfLib) {
        this.lib = pdfLib;
    }

    @Override
    public final void run() {
        // The path is read before closing so both log lines can include it.
        String path = this.lib.getPdfFilePath();

        try {
            this.lib.closeFile(false);
            App.logf(PdfReaderActivity.TAG, "PdfLib closed: " + path);
        } catch (Throwable e) {
            App.logf(PdfReaderActivity.TAG, "PdfLib closing failed: " + path, e);
        }

    }
}

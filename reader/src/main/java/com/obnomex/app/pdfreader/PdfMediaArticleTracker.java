/*
 * Extends the article gesture tracker with fallbacks. When the base result is null or empty, the
 * ressort comes from the "rubrik" content, then the "buch" content, and the title comes from
 * "hauptzeile".
 */
package com.obnomex.app.pdfreader;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.tracking.PdfMediaItemArticleGestureTracker;
import com.obnomex.pdf.PdfReaderActivity;

final class PdfMediaArticleTracker extends PdfMediaItemArticleGestureTracker {

    PdfMediaArticleTracker(final PdfReaderActivity readerActivity) {
        super(readerActivity);
    }

    @Override
    public String getArticleRessort(PdfMedia.PdfArticleJson json) {
        String ressort = super.getArticleRessort(json);
        if (ressort == null || ressort.length() == 0) {
            ressort = json.getContent("rubrik");
        }

        // Also reached when "rubrik" is missing or empty; the result may still be null.
        if (ressort == null || ressort.length() == 0) {
            ressort = json.getContent("buch");
        }

        return ressort;
    }

    @Override
    public String getArticleTitle(PdfMedia.PdfArticleJson json) {
        String title = super.getArticleTitle(json);
        if (title == null || title.length() == 0) {
            title = json.getContent("hauptzeile");
        }

        return title;
    }
}

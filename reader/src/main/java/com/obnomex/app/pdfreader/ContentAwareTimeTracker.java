/*
 * Extends the article time tracker so that ressort and title fall back to the tracked article's
 * CMS content fields when the base tracker yields null or empty: ressort tries "rubrik" and then
 * "buch", and title tries "hauptzeile".
 */
package com.obnomex.app.pdfreader;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfArticleJson;
import com.obnomex.p4p.tracking.PdfMediaItemArticleTimeTracker;

import java.util.List;

final class ContentAwareTimeTracker extends PdfMediaItemArticleTimeTracker {
    ContentAwareTimeTracker(List<PdfMedia.PdfMediaItem> items, int issueId) {
        super(items, issueId);
    }

    @Override
    public String getArticleRessort(int pos) {
        // Null and empty both count as missing. For example, a base value of "" with no "rubrik"
        // but a "buch" entry returns the "buch" value, and with no tracked article the base value
        // is returned as it is.
        String ressort = super.getArticleRessort(pos);

        PdfArticleJson pdfArticleJson = getTrackedArticle(pos);
        if (pdfArticleJson != null) {
            // check cms tags
            if (ressort == null || ressort.length() == 0) {
                ressort = pdfArticleJson.getContent("rubrik");
            }
            if (ressort == null || ressort.length() == 0) {
                ressort = pdfArticleJson.getContent("buch");
            }
        }

        return ressort;
    }

    @Override
    public String getArticleTitle(int pos) {
        String title = super.getArticleTitle(pos);

        PdfArticleJson pdfArticleJson = getTrackedArticle(pos);
        if (pdfArticleJson != null) {
            // check cms tags
            if (title == null || title.length() == 0) {
                title = pdfArticleJson.getContent("hauptzeile");
            }
        }

        return title;
    }
}

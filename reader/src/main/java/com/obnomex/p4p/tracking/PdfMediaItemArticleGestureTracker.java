/*
 * Turns gestures on PDF media items into "<event>_article" tracking events, but only for article
 * JSON items. Article id, document id, ressort and title are each resolved through a chain of
 * fallbacks. Event time is the current time in seconds with a duration of 0.
 */
package com.obnomex.p4p.tracking;

import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfReaderBaseActivity;
import com.obnomex.util.TextUtils;

public class PdfMediaItemArticleGestureTracker extends PdfMediaGestureTracker {

    public PdfMediaItemArticleGestureTracker(PdfReaderActivity activity) {
        super(activity);
    }


    @Override
    public int getArticleDocId(PdfMedia.PdfMediaItem mediaItem) {
        // A positive issue id from the activity wins over the article's own document id; -1 is
        // returned when neither is positive or the activity is gone.
        if (mActivity.get() != null && ((PdfReaderBaseActivity)mActivity.get()).getIssueId() > 0){
            return ((PdfReaderBaseActivity)mActivity.get()).getIssueId();
        }
        if (mediaItem instanceof PdfMedia.PdfArticleJson){
            int docId = ((PdfMedia.PdfArticleJson)mediaItem).getDocumentId();
            if (docId > 0){
                return docId;
            }
        }
        return -1;
    }

    @Override
    public String getArticleId(PdfMedia.PdfArticleJson artJson) {
        // A non-empty string id is preferred; an empty one falls through to the "articleId"
        // content value.
        String stringId = artJson.getArticleStringId();
        if (stringId != null && stringId.length() > 0){
            return stringId;
        }
        return artJson.getContent("articleId");
    }

    @Override
    public String getArticleRessort(PdfMedia.PdfArticleJson artJson) {
        // Keys are tried in order resortTracking, resort, subheadline, ressort; the first
        // non-empty one wins, and "category" is returned as is, even when null or empty.
        String ressort = artJson.getContent("resortTracking");
        if (ressort != null && ressort.length() > 0){
            return ressort;
        }
        String resort = artJson.getContent("resort");
        if (resort != null && resort.length() > 0){
            return resort;
        }
        String subheadline = artJson.getContent("subheadline");
        if (subheadline  != null && subheadline.length() > 0){
            return subheadline;
        }
        String rs = artJson.getContent("ressort");
        if (rs != null && rs.length() > 0){
            return rs;
        }
        return artJson.getContent("category");
    }

    @Override
    public String getArticleTitle(PdfMedia.PdfArticleJson artJson) {
        return artJson.getContent("title");
    }


    /**Tracks the gesture as an article event.
     * @param pdfMediaItem the media item
     * @param trackEvent the track event string identifier
     *
     * @return true if tracked, false if wasn't tracked (when item is not article or has no id)
     */
    @Override
    public boolean trackGesture(PdfMedia.PdfMediaItem pdfMediaItem, String trackEvent) {
        if (pdfMediaItem instanceof PdfMedia.PdfArticleJson) {

            PdfMedia.PdfArticleJson pdfArtJson = (PdfMedia.PdfArticleJson) pdfMediaItem;
            String id = getArticleId(pdfArtJson);
            // Only a null id stops tracking; an empty id is still sent.
            if (id == null)
                return false;
            int documentId = getArticleDocId(pdfArtJson);
            String ressort = getArticleRessort(pdfArtJson);
            // Replaced so the `toUpperCase` call below has a non-null value.
            if (ressort == null)
                ressort = "";
            String title = getArticleTitle(pdfArtJson);

            // HTML tags are stripped; a null title is sent unchanged.
            if (title != null)
                title = TextUtils.removeHtmlTags(title);

            // The event name gets the "_article" suffix, e.g. "share" becomes "share_article".
            P4PLifeTracker.get().trackEvent(trackEvent + "_article",
                id, documentId, ressort.toUpperCase(), title, System.currentTimeMillis() / 1000, 0, issueType(pdfArtJson), isLocal(pdfArtJson));
        }else{
            return false;
        }
        return true;
    }

    @Override
    public int isLocal(PdfMedia.PdfArticleJson json) {
        // Default of 0 for every article; subclasses can override.
        return 0;
    }

    @Override
    public int issueType(PdfMedia.PdfMediaItem item) {
        // Default issue type of 0 for every item; subclasses can override.
        return 0;
    }
}

package com.obnomex.p4p.tracking;

import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfReaderBaseActivity;

import java.lang.ref.WeakReference;

/**
 * Tracks the taps on the rich media of pdf pages and the gestures made on them. This base tracks
 * no gestures (trackGesture returns false); subclasses track them per article.
 */
public class PdfMediaGestureTracker {

    public static final String TRACKED_RICH_MEDIA_EVENT = "rich_media";

    // Weak, so the tracker does not keep a finished reader activity alive.
    protected WeakReference<PdfReaderActivity> mActivity;

    public PdfMediaGestureTracker(PdfReaderActivity activity) {
        mActivity = new WeakReference<PdfReaderActivity>(activity);
    }

    /**
     * The id of the issue shown by the reader, -1 when the reader is gone.
     */
    public int getArticleDocId(PdfMedia.PdfMediaItem mediaItem) {
        if (mActivity.get() != null) {
            return ((PdfReaderBaseActivity) mActivity.get()).getIssueId();
        }
        return -1;
    }

    public String getArticleId(PdfMedia.PdfArticleJson artJson) {
        return artJson.getArticleStringId();
    }

    public String getArticleRessort(PdfMedia.PdfArticleJson artJson) {
        return artJson.getContent("ressort");
    }

    public String getArticleTitle(PdfMedia.PdfArticleJson artJson) {
        return artJson.getContent("title");
    }

    public int isLocal(PdfMedia.PdfArticleJson json) {
        return 0;
    }

    public int issueType(PdfMedia.PdfMediaItem item) {
        return 0;
    }

    /**
     * @return true if the gesture was tracked; this base tracks none
     */
    public boolean trackGesture(PdfMedia.PdfMediaItem pdfMediaItem, String trackEvent) {
        return false;
    }

    /**
     * Tracks the opening of a rich media item.
     *
     * @param inApp true when the item is shown inside the app (article, HTML5 box, page jump),
     *              false when another app or the browser shows it (video, viewable)
     */
    public void trackRichMedia(PdfMedia.PdfMediaItem item, boolean inApp) {
        P4PLifeTracker tracker = P4PLifeTracker.get();
        if (tracker == null || item == null)
            return;
        // Time in seconds, as the article events send it.
        tracker.trackEvent(TRACKED_RICH_MEDIA_EVENT, item.getType(), item.getMediaUrl(),
                getArticleDocId(item), item.getPageNo(), inApp ? 1 : 0,
                System.currentTimeMillis() / 1000, issueType(item));
    }
}

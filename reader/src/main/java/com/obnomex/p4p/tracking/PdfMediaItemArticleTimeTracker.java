/*
 * Tracks reading time for articles in a list of PDF media items, with the tracker index used as
 * the list index. Items that are not article JSON, or are out of range, yield "" for text fields.
 * For the document id, the issue id given to the constructor takes priority.
 */
package com.obnomex.p4p.tracking;

import androidx.annotation.Nullable;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.util.TextUtils;

import java.util.List;

public class PdfMediaItemArticleTimeTracker extends ArticleTimeTracker {

    protected List<PdfMedia.PdfMediaItem> mArticles;
    protected int mIssueId;


    public PdfMediaItemArticleTimeTracker(List<PdfMedia.PdfMediaItem> arts, int issueId){
        mArticles = arts;
        mIssueId = issueId;
    }

    @Override
    public String getArticleRessort(int idx) {
        PdfMedia.PdfArticleJson artJson = getTrackedArticle(idx);
        if (artJson != null){
            // Same key order as the gesture tracker, but only null is skipped, so an empty
            // "resortTracking" value is returned; "" is returned when all keys are null.
            if (artJson.getContent("resortTracking") != null){
                return artJson.getContent("resortTracking");
            }
            if (artJson.getContent("resort") != null){
                return artJson.getContent("resort");
            }
            if (artJson.getContent("subheadline") != null){
                return artJson.getContent("subheadline");
            }
            if (artJson.getContent("ressort") != null){
                return artJson.getContent("ressort");
            }
            if (artJson.getContent("category") != null){
                return artJson.getContent("category");
            }
        }
        return "";
    }

    @Override
    public String getArticleTitle(int idx) {
        PdfMedia.PdfArticleJson artJson = getTrackedArticle(idx);
        if (artJson != null){
            if (artJson.getContent("title") != null){
                // HTML tags are stripped before the title is sent.
                return TextUtils.removeHtmlTags(artJson.getContent("title"));
            }
        }
        return "";
    }

    @Override
    public String getArticleId(int idx) {
        PdfMedia.PdfArticleJson artJson = getTrackedArticle(idx);
        if (artJson != null){
            // Only the string id is used here, with no fallback to the "articleId" content value.
            return artJson.getArticleStringId();
        }
        return "";
    }

    @Override
    public int getArticleDocId(int idx) {
        PdfMedia.PdfArticleJson artJson = getTrackedArticle(idx);
        // Only -1 triggers the fallback, to the document id and then to "document_id" in the item
        // JSON; any other value, including 0, is returned unchanged.
        int issue = mIssueId;
        if (issue == -1 && artJson != null){
            issue = artJson.getDocumentId();
            if (issue == -1){
                issue  = artJson.getItemJsonObject().optInt("document_id", -1);
            }

        }
        return issue;
    }

    @Nullable
    protected PdfMedia.PdfArticleJson getTrackedArticle(int idx){
        // The index and type are checked here so callers can pass any tracked index and just test
        // for null.
        if (mArticles != null && idx >= 0 && idx<mArticles.size() && mArticles.get(idx) instanceof PdfMedia.PdfArticleJson){
            return (PdfMedia.PdfArticleJson)mArticles.get(idx);
        }
        return null;
    }
}

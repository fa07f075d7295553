/*
 * Contract for a saved bookmark: where it points (issue, page, article), its type, its backing
 * data file and how it is deleted, with DateOrdered for date-based ordering.
 */
package com.obnomex.p4p.policies.bookmarks;

import com.obnomex.p4p.model.Issue;
import com.obnomex.util.dateorder.DateOrdered;

import java.io.File;
import java.util.Date;

public interface Bookmark extends DateOrdered {
    String EV_CLOUD_BOOKMARK_CONTENT_UPDATED = "cloudBookmarkContentUpdated";

    /**
     * CloudBookmark.getUniqueId packs the ordinal into the id's low four bits, so reordering these
     * constants changes ids.
     */
    enum TYPE {
        UNDEFINED,
        BOOKMARK,
        CUTOUT,
        TEXTCUT,
        TEXT_ARTICLE,
        AV_BOOKMARK,
        EPUB_BOOKMARK
    }

    /**
     * Wire names that CloudBookmark.setTypeStr maps to TYPE, ignoring case.
     */
    String TYPE_BOOKMARK = "bookmark", TYPE_CUT_OUT = "cut_out",
            TYPE_TEXT_ARTICLE = "text_article", TYPE_TEXT_CUT = "text_cut",
            TYPE_AV_BOOKMARK = "av_bookmark", TYPE_EPUB_BOOKMARK = "epub_bookmark";

    Issue getIssue();

    Date getIssueReleaseDate();

    long getTimestamp();

    int getGroupId();

    File getDataFile();

    boolean isRequirePdfToShow();

    boolean isImageBased();

    boolean isTextBased();

    int getRawPageNo();

    int getRawPageIdx();

    int getIssueId();

    String getArticleId();

    long getUniqueId();

    TYPE getType();

    void delete();
}

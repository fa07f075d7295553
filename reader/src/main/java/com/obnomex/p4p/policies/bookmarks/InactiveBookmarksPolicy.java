/*
 * No-op bookmarks back end: setters do nothing, lookups report no bookmark, getLastReadPage
 * returns 0, and getCustomKVBookmarks returns a new empty list on each call.
 */
package com.obnomex.p4p.policies.bookmarks;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class InactiveBookmarksPolicy extends BookmarksPolicy {

    @Override
    public void setAvBookmark(int pdfId, int pageNo, String articleId) {

    }

    @Override
    public void unsetAvBookmark(int pdfId, int pageNo, String articleId) {

    }

    @Override
    public boolean hasAvBookmark(int pdfId, int pageNo, String articleId) {
        return false;
    }

    @Override
    public void setLastReadPage(int pdfId, int pageNo) {

    }

    @Override
    public int getLastReadPage(int pdfId) {
        return 0;
    }

    @Override
    public void setCustomKVBookmark(String pdfId, @Nullable String data) {

    }

    @Override
    public void unsetCustomKVBookmark(String pdfId) {

    }

    @Override
    public boolean hasCustomKVBookmark(String pdfId) {
        return false;
    }

    @Override
    public List<Object> getCustomKVBookmarks(String pdfId) {
        return new ArrayList<>();
    }


    /**
     * Overridden so that BookmarksModel.modify under this policy yields an
     * InactiveBookmarksModelBuilder instead of the base builder.
     */
    @Override
    public BookmarksModelBuilder newBookmarksModelBuilder() {
        return new InactiveBookmarksModelBuilder();
    }
}

/*
 * Base for bookmark back ends. Subclasses supply AV, last-read-page and custom key-value
 * bookmarks, while this class holds the current BookmarksModel and publishes each replacement as
 * an evBookmarksUpdated event.
 */
package com.obnomex.p4p.policies.bookmarks;

import androidx.annotation.Nullable;

import com.obnomex.events.EV;

import java.util.List;

public abstract class BookmarksPolicy {
    private BookmarksModel mBookmarksModel;

    /* override with specific implementation */
    public abstract void setAvBookmark(final int appIssueId, int pageNo, final String articleId);
    public abstract void unsetAvBookmark(final int appIssueId, int pageNo, final String articleId);
    public abstract boolean hasAvBookmark(final int appIssueId, int pageNo, final String articleId);

    public abstract void setLastReadPage(final int pdfId, final int pageNo);
    public abstract int getLastReadPage(final int pdfId);

    public abstract void setCustomKVBookmark(final String pdfId, @Nullable final String data);
    public abstract void unsetCustomKVBookmark(final String pdfId);
    public abstract boolean hasCustomKVBookmark(final String appIssueId);

    public abstract <T> List<T> getCustomKVBookmarks(final String appId);

    public synchronized BookmarksModel getBookmarksModel(){
        return mBookmarksModel;
    }

    /**
     * BookmarksModel.modify gets its builder here, so a subclass can override this to supply its
     * own builder type.
     */
    public BookmarksModelBuilder newBookmarksModelBuilder(){
        return new BookmarksModelBuilder();
    }

    /**
     * Posting while the lock is held makes readers of getBookmarksModel wait until the event is
     * posted.
     */
    public synchronized void setBookmarksModel(final BookmarksModel m){
        mBookmarksModel = m;
        EV.post("evBookmarksUpdated", mBookmarksModel);
    }

    public void onEnterBookmarksScreen(){

    }

}

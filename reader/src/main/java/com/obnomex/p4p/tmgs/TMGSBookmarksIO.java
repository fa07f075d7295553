package com.obnomex.p4p.tmgs;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the TMGS lists read and write bookmarks. The app callback picks the store (the app's
 * bookmarks policy or the cloud bookmarks).
 */
public abstract class TMGSBookmarksIO {

    protected final TMGSAppCallback mAppCallback;

    public TMGSBookmarksIO(TMGSAppCallback appCallback) {
        mAppCallback = appCallback;
    }

    public abstract List<TMGSBookmark> getBookmarks();

    /**
     * Stores an article bookmark for a search hit and returns it.
     */
    public abstract TMGSBookmark addBookmark(TMGSArticle article);

    /**
     * Returns true when the bookmark was removed.
     */
    public abstract boolean removeBookmark(TMGSBookmark bookmark);

    /**
     * The article bookmark of a search hit, or null when the article is not bookmarked.
     */
    public TMGSBookmark getBookmark(TMGSArticle article) {
        if (article == null || article.getArticleId() == null)
            return null;
        for (TMGSBookmark b : getBookmarks()) {
            if (b.getType() == TMGSBookmark.TYPE.ARTICLE && b.getIssueId() == article.getIssueId()
                    && article.getArticleId().equals(b.getArticleId()))
                return b;
        }
        return null;
    }

    protected static List<TMGSBookmark> emptyList() {
        return new ArrayList<>();
    }
}

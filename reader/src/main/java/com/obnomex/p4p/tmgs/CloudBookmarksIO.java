/*
 * Connects the TMGS bookmark lists to CloudBookmarksManager. Each operation first fetches the
 * manager, and when it is null it does nothing, returning an empty list, null or false. Listing
 * wraps each CloudBookmark. Adding sets an AV bookmark by group, issue and article id. Removing
 * works either by the wrapped CloudBookmark or, for article bookmarks, by their ids.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmark;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmarksManager;

import java.util.List;

/**
 * Bookmarks kept in the cloud by CloudBookmarksManager: page and article (AV) bookmarks; article
 * bookmarks are keyed by group, issue and article id.
 */
public class CloudBookmarksIO extends TMGSBookmarksIO {

    public CloudBookmarksIO(TMGSAppCallback appCallback) {
        super(appCallback);
    }

    @Override
    public List<TMGSBookmark> getBookmarks() {
        List<TMGSBookmark> res = emptyList();
        CloudBookmarksManager manager = CloudBookmarksManager.get();
        if (manager == null)
            return res;
        for (CloudBookmark b : manager.getAllBookmarks(true)) {
            res.add(new TMGSBookmark(b));
        }
        return res;
    }

    @Override
    public TMGSBookmark addBookmark(TMGSArticle article) {
        CloudBookmarksManager manager = CloudBookmarksManager.get();
        if (manager == null)
            return null;
        manager.setAvBookmark(article.getGroupId(), article.getIssueId(), article.getArticleId());
        // The result wraps the article rather than a CloudBookmark, so removing it later takes the
        // article-id branch below. Its time is in seconds.
        return new TMGSBookmark(article, App.get().currTimeMillis() / 1000L);
    }

    @Override
    public boolean removeBookmark(TMGSBookmark bookmark) {
        CloudBookmarksManager manager = CloudBookmarksManager.get();
        if (manager == null)
            return false;
        if (bookmark.getSrcObject() instanceof CloudBookmark) {
            manager.removeBookmark((CloudBookmark) bookmark.getSrcObject());
            return true;
        }
        // Article bookmarks made from a search hit have no CloudBookmark source, so they are unset
        // by group, issue and article id.
        if (bookmark.getType() == TMGSBookmark.TYPE.ARTICLE && bookmark.getArticleId() != null) {
            manager.unsetAvBookmark(bookmark.getGroupId(), bookmark.getIssueId(), bookmark.getArticleId());
            return true;
        }
        return false;
    }
}

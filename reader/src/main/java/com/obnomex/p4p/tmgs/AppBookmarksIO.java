/*
 * Connects the TMGS bookmark lists to the app's bookmarks policy. Listing wraps each Bookmark of
 * the policy's current model in a TMGSBookmark. Adding sets an AV bookmark from the article's
 * group, issue and article id. Removing first tries the model builder with the wrapped Bookmark.
 * If that fails, an article bookmark is unset by its ids instead.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.bookmarks.Bookmark;
import com.obnomex.p4p.policies.bookmarks.BookmarksModel;
import com.obnomex.p4p.policies.bookmarks.BookmarksModelBuilder;

import java.util.List;

/**
 * Bookmarks kept by the app's bookmarks policy: article bookmarks are the policy's AV bookmarks,
 * keyed by group, issue and article id.
 */
public class AppBookmarksIO extends TMGSBookmarksIO {

    public AppBookmarksIO(TMGSAppCallback appCallback) {
        super(appCallback);
    }

    @Override
    public List<TMGSBookmark> getBookmarks() {
        // Returned empty when the policy has no model or the model has no bookmark list yet.
        List<TMGSBookmark> res = emptyList();
        BookmarksModel model = App.get().getBookmarksPolicy().getBookmarksModel();
        if (model == null || model.getAllBookmarks() == null)
            return res;
        for (Bookmark b : model.getAllBookmarks()) {
            res.add(new TMGSBookmark(b));
        }
        return res;
    }

    @Override
    public TMGSBookmark addBookmark(TMGSArticle article) {
        App.get().getBookmarksPolicy().setAvBookmark(article.getGroupId(), article.getIssueId(), article.getArticleId());
        // The result wraps the article rather than a Bookmark, so removing it later takes the
        // article-id branch. Its time is in seconds: for example, 1500 ms becomes 1.
        return new TMGSBookmark(article, App.get().currTimeMillis() / 1000L);
    }

    @Override
    public boolean removeBookmark(TMGSBookmark bookmark) {
        if (bookmark.getSrcObject() instanceof Bookmark) {
            BookmarksModel model = App.get().getBookmarksPolicy().getBookmarksModel();
            if (model != null) {
                BookmarksModelBuilder builder = model.modify();
                // The model is rebuilt and made current only when the builder actually removed the
                // bookmark.
                if (builder.remove((Bookmark) bookmark.getSrcObject())) {
                    builder.buildAndUpdate(false);
                    return true;
                }
            }
        }
        // Reached for bookmarks made by addBookmark, or when the builder removed nothing. A
        // bookmark with no article id ends with false.
        if (bookmark.getType() == TMGSBookmark.TYPE.ARTICLE && bookmark.getArticleId() != null) {
            App.get().getBookmarksPolicy().unsetAvBookmark(bookmark.getGroupId(), bookmark.getIssueId(), bookmark.getArticleId());
            return true;
        }
        return false;
    }
}

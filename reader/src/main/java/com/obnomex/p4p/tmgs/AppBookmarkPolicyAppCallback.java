/*
 * Callback base for the search module that stores bookmarks through an AppBookmarksIO built on
 * itself and routes bookmark clicks. An article bookmark that carries an article goes to
 * articleClicked. Any other bookmark is opened by the issue action policy from its source Bookmark
 * object.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseFragment;
import com.obnomex.p4p.policies.bookmarks.Bookmark;

@SuppressWarnings("unchecked")
public abstract class AppBookmarkPolicyAppCallback extends BaseP4PAppCallback
{
    public AppBookmarkPolicyAppCallback()
    {
        super();
        mBookmarksIO = new AppBookmarksIO(this);
    }

    //Callbacks
    @Override
    public boolean onBookmarkClicked(P4PBaseFragment hostFragment, TMGSBookmark bookmark)
    {
        boolean handled = false;

        if (bookmark.getType() == TMGSBookmark.TYPE.ARTICLE && bookmark.getArticle() != null) {
            handled = articleClicked(hostFragment, bookmark.getArticle());
        } else {
            handled =  App.get().getIssueActionPolicy().openBookmark(hostFragment.
                    getP4PBaseActivity(), (Bookmark) bookmark.getSrcObject(), hostFragment);
        }

        return handled;
    }
}

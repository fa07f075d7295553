/*
 * Callback base for the search module whose bookmark storage is a CloudBookmarksIO built on
 * itself. Clicks on article bookmarks that hold an article go to articleClicked, and the issue
 * action policy opens all others.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseFragment;
import com.obnomex.p4p.policies.bookmarks.Bookmark;

@SuppressWarnings("unchecked")
public abstract class BaseCloudConnectedAppCallback extends BaseP4PAppCallback
{
    public BaseCloudConnectedAppCallback()
    {
        super();
        mBookmarksIO = new CloudBookmarksIO(this);
    }
    //implementations
    @Override
    public boolean onBookmarkClicked(P4PBaseFragment hostFragment, TMGSBookmark bookmark)
    {
        boolean handled = false;

        if (bookmark.getType() == TMGSBookmark.TYPE.ARTICLE && bookmark.getArticle() != null) {
            handled = articleClicked(hostFragment, bookmark.getArticle());
        } else {

            // The source object is cast to Bookmark, so a bookmark whose source is a non-null
            // object of another type fails here with a ClassCastException.
            handled = App.get().getIssueActionPolicy().openBookmark(hostFragment.
                    getP4PBaseActivity(), (Bookmark) bookmark.getSrcObject(), hostFragment);
        }

        return handled;
    }
}

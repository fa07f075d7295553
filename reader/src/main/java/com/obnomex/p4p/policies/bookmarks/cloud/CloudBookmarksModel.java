package com.obnomex.p4p.policies.bookmarks.cloud;

import java.util.ArrayList;

import com.obnomex.p4p.policies.bookmarks.BookmarksModel;

/**
 * Model holding all cloud bookmarks of the manager's current state, article (av) bookmarks
 * included, newest first.
 */
public class CloudBookmarksModel extends BookmarksModel {
    protected CloudBookmarksModel() {
        this.mBookmarks = new ArrayList<>();
        if (CloudBookmarksManager.get() != null)
            this.mBookmarks.addAll(CloudBookmarksManager.get().getAllBookmarks(true));
    }
}

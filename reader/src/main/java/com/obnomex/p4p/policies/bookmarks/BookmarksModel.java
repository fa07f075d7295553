/*
 * Holds a bookmark list; changes go through modify(), which returns a builder from the current
 * bookmarks policy seeded with a copy of this list.
 */
package com.obnomex.p4p.policies.bookmarks;

import com.obnomex.p4p.core.App;

import java.util.List;

public class BookmarksModel {
    protected List<Bookmark> mBookmarks;

    public List<Bookmark> getAllBookmarks(){
        return mBookmarks;
    }

    public BookmarksModelBuilder modify(){
        BookmarksModelBuilder bmb = App.get().getBookmarksPolicy().newBookmarksModelBuilder();
        bmb.copy(this);
        return bmb;
    }
}

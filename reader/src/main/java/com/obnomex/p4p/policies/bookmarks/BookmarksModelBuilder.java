/*
 * Collects edits to a bookmark list and publishes a model through the bookmarks policy. copy seeds
 * the working list, remove moves entries to a removed list and marks the builder changed, and
 * buildAndUpdate builds and publishes on the serial executor.
 */
package com.obnomex.p4p.policies.bookmarks;

import com.obnomex.p4p.core.App;

import java.util.ArrayList;
import java.util.List;

public class BookmarksModelBuilder {
    public static final String TAG = "P4PLib2";

    protected boolean mChanged = false;
    protected List<Bookmark> mBookmarks = new ArrayList<>();
    protected List<Bookmark> mRemoved = new ArrayList<>();

    public BookmarksModel build() {
        final BookmarksModel m = new BookmarksModel();
        return m;
    }

    public boolean hasChanged(){
        return mChanged;
    }

    /**
     * With force set, publishing happens even without changes. Building and publishing run later
     * on the serial executor, and any failure there is dropped.
     */
    public void buildAndUpdate(boolean force){
        if (hasChanged() || force){
            Runnable updateTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        BookmarksModel m = build();
                        App.get().getBookmarksPolicy().setBookmarksModel(m);
                    } catch (Throwable ignored) {
                    }
                }
            };
            App.get().getP4PSerialExecutor().execute(updateTask);
        }
    }

     public void copy(BookmarksModel fromModel){
        mBookmarks.clear();
        mBookmarks.addAll(fromModel.mBookmarks);
    }

    /**
     * The builder is marked changed before the lookup, so even a miss makes buildAndUpdate
     * publish.
     */
    public boolean remove(Bookmark bookmark) {
        mChanged = true;
        int idx = mBookmarks.indexOf(bookmark);
        if (idx < 0)
            return false;
        mRemoved.add(mBookmarks.get(idx));
        mBookmarks.remove(idx);
        return true;
    }

}

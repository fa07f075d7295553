/*
 * Cloud bookmarks policy whose models, including those built after edits or updates, keep only
 * bookmarks for known issues.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import com.obnomex.p4p.policies.bookmarks.BookmarksModel;

public class TMGSCloudBookmarksPolicy extends CloudBookmarksPolicy {
    @Override
    public BookmarksModel createBookmarksModel() {
        return new TMGSCloudBookmarksModel();
    }
}

/*
 * Bookmarks model holding each cloud bookmark from the manager whose issue id matches a document
 * in the app state or an issue in the user issues model. Bookmarks that match neither are dropped
 * at construction.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;


import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.bookmarks.Bookmark;
import com.obnomex.p4p.policies.bookmarks.BookmarksModel;
import com.obnomex.p4p.policies.userissues.UserIssuesModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TMGSCloudBookmarksModel extends BookmarksModel {
    protected TMGSCloudBookmarksModel() {
        this.mBookmarks = new ArrayList<>();
        List<CloudBookmark> allBookmarks = CloudBookmarksManager.get().getAllBookmarks(false);
        UserIssuesModel userIssuesModel = App.get().getUserIssuesPolicy().getUserIssuesModel();
        this.mBookmarks.addAll(allBookmarks);
        // Keep only bookmarks whose issue is known either as a document or as a user issue
        Iterator it = this.mBookmarks.iterator();
        while (it.hasNext()) {
            Bookmark bookmark = (Bookmark) it.next();
            boolean found = false;
            // The document list is fetched again for each bookmark, and user issues are searched
            // only when no document matches.
            Iterator docsIt = App.get().getState().getPdfPlaces().getAllDocs().iterator();
            while (docsIt.hasNext()) {
                if (bookmark.getIssueId() == ((Issue) docsIt.next()).getId()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                Iterator userIssuesIt = userIssuesModel.getAllUserIssues(null).iterator();
                while (userIssuesIt.hasNext()) {
                    if (bookmark.getIssueId() == ((Issue) userIssuesIt.next()).getId()) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // Removal goes through the iterator so the list can shrink during the loop;
                    // for example, a bookmark for issue 42 with no document or user issue of id 42
                    // is dropped.
                    it.remove();
                }
            }
        }
    }
}

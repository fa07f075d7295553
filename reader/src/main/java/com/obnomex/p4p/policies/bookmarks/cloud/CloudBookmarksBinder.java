/*
 * Serves the remote bookmarks service interface by forwarding each call to the shared
 * CloudBookmarksManager instance, so clients bound to the service read and change the same
 * bookmark state as the app itself. Only two methods reshape their input: addCustomBookmark builds
 * a bookmark from JSON through the manager's factory and returns its file path, and setBookmark
 * turns a millisecond timestamp into a Date.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface;

import java.io.File;
import java.util.Date;

final class CloudBookmarksBinder extends ICloudBookmarksServiceInterface.Stub {
    @Override
    public final String addCustomBookmark(String customBookmarkJson) {
        // The bookmark must come with a cloud file, since that file's path is read before the
        // bookmark is added and is the value handed back to the caller.
        CloudBookmark bookmark = CloudBookmarksManager.getFactory().createCloudBookmarkFromJSON(customBookmarkJson);
        File file = bookmark.getCloudFile().getFile();
        CloudBookmarksManager.get().addBookmark(bookmark);
        return file.getAbsolutePath();
    }

    @Override
    public final int getLastReadRawPageIdx(int issueId) {
        // Returns whatever index the manager keeps for the issue; nothing is translated across the
        // service boundary.
        return CloudBookmarksManager.get().getLastReadRawPageIdx(issueId);
    }

    @Override
    public final boolean hasAvBookmark(int groupId, int issueId, String articleId) {
        return CloudBookmarksManager.get().hasAvBookmark(groupId, issueId, articleId);
    }

    @Override
    public final boolean hasBookmark(int issueId, int rawPageIdx) {
        return CloudBookmarksManager.get().hasBookmark(issueId, rawPageIdx);
    }

    @Override
    public final void setAvBookmark(int groupId, int issueId, String articleId) {
        CloudBookmarksManager.get().setAvBookmark(groupId, issueId, articleId);
    }

    @Override
    public final void setBookmark(int issueId, int groupId, long releaseDateMillis, int rawPageIdx) {
        // releaseDateMillis is milliseconds since the epoch, as Date(long) expects.
        CloudBookmarksManager.get().setBookmark(issueId, groupId, new Date(releaseDateMillis), rawPageIdx);
    }

    @Override
    public final void setLastReadPage(int issueId, int rawPageIdx) {
        CloudBookmarksManager.get().setLastReadPage(issueId, rawPageIdx);
    }

    @Override
    public final void synchronize() {
        CloudBookmarksManager.get().synchronize();
    }

    @Override
    public final void unsetAvBookmark(int groupId, int issueId, String articleId) {
        CloudBookmarksManager.get().unsetAvBookmark(groupId, issueId, articleId);
    }

    @Override
    public final void unsetBookmark(int issueId, int rawPageIdx) {
        CloudBookmarksManager.get().unsetBookmark(issueId, rawPageIdx);
    }
}

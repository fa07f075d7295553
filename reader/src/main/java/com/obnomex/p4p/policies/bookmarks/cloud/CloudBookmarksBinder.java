package com.obnomex.p4p.policies.bookmarks.cloud;

import com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface;

import java.io.File;
import java.util.Date;

/**
 * Binder stub whose methods all delegate to CloudBookmarksManager. Calls from other processes
 * arrive on binder threads.
 */
final class CloudBookmarksBinder extends ICloudBookmarksServiceInterface.Stub {
    @Override
    public final String addCustomBookmark(String str) {
        // The JSON becomes a CloudBookmark. Its file path is read before the bookmark goes to the
        // manager, and that absolute path is returned to the caller.
        CloudBookmark createCloudBookmarkFromJSON = CloudBookmarksManager.getFactory().createCloudBookmarkFromJSON(str);
        File file = createCloudBookmarkFromJSON.getCloudFile().getFile();
        CloudBookmarksManager.get().addBookmark(createCloudBookmarkFromJSON);
        return file.getAbsolutePath();
    }

    @Override
    public final int getLastReadRawPageIdx(int i) {
        return CloudBookmarksManager.get().getLastReadRawPageIdx(i);
    }

    @Override
    public final boolean hasAvBookmark(int i, int i2, String str) {
        return CloudBookmarksManager.get().hasAvBookmark(i, i2, str);
    }

    @Override
    public final boolean hasBookmark(int i, int i2) {
        return CloudBookmarksManager.get().hasBookmark(i, i2);
    }

    @Override
    public final void setAvBookmark(int i, int i2, String str) {
        CloudBookmarksManager.get().setAvBookmark(i, i2, str);
    }

    @Override
    public final void setBookmark(int i, int i2, long j, int i3) {
        // j is milliseconds since the epoch, as Date(long) expects.
        CloudBookmarksManager.get().setBookmark(i, i2, new Date(j), i3);
    }

    @Override
    public final void setLastReadPage(int i, int i2) {
        CloudBookmarksManager.get().setLastReadPage(i, i2);
    }

    @Override
    public final void synchronize() {
        CloudBookmarksManager.get().synchronize();
    }

    @Override
    public final void unsetAvBookmark(int i, int i2, String str) {
        CloudBookmarksManager.get().unsetAvBookmark(i, i2, str);
    }

    @Override
    public final void unsetBookmark(int i, int i2) {
        CloudBookmarksManager.get().unsetBookmark(i, i2);
    }
}

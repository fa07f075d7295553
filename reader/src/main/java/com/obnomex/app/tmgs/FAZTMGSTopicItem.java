/*
 * Wraps a topic folder as a CUSTOM list row whose title is the folder's displayed name and whose
 * subtitle is the folder's new-hits count. Identity is the gs folder id, which the topic adapter
 * relies on to track expanded topics across reloads.
 */
package com.obnomex.app.tmgs;

import com.obnomex.p4p.tmgs.TMGSItem;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.p4p.tmgs.TMGSTopicFolder;

import java.util.Objects;

public class FAZTMGSTopicItem extends TMGSItem {
    private TMGSTopicFolder mFolder;

    public FAZTMGSTopicItem(TMGSTopicFolder folder) {
        super(-1);

        mFolder = folder;
        mType = ItemType.CUSTOM;
        mArticle = null;
        mBookmark = null;
        mDate = null;
        // The unique id and gs id come from the folder, so the folder must not be null.
        mUniqueId = mFolder.getUniqueId();
        mGsId = mFolder.getGsFolderId();
        mTitle = mFolder.getDisplayedName();

        int newHitsCount = TMGSManager.get().getTmNewHitsCount(folder);
        // A zero count leaves no subtitle, e.g. 0 gives null and 3 gives "3".
        mSubtitle = newHitsCount > 0 ? String.valueOf(newHitsCount) : null;
        mTextIntro = null;
        mIssueId = -1;
        mGroupId = -1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FAZTMGSTopicItem that = (FAZTMGSTopicItem) o;
        // Two distinct items whose gs ids are both null compare unequal.
        return mGsId != null && mGsId.equals(that.mGsId);
    }

    public TMGSTopicFolder getFolder() {
        return mFolder;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mGsId);
    }

    /**
     * Re-reads the count on demand, because the value taken in the constructor goes stale when new
     * hits arrive.
     */
    public void updateSubtitle() {
        int newHitsCount = TMGSManager.get().getTmNewHitsCount(mFolder);
        mSubtitle = newHitsCount > 0 ? String.valueOf(newHitsCount) : null;
    }
}

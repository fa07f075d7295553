/*
 * A synthetic CUSTOM list item carrying only a title, with no article, bookmark or date, ids of -1
 * and the fixed gs id "header".
 */
package com.obnomex.app.tmgs;

import com.obnomex.p4p.tmgs.TMGSItem;

public class FAZTMGSTopicHeaderItem extends TMGSItem {
    public FAZTMGSTopicHeaderItem(String title) {
        super(-1);

        mType = ItemType.CUSTOM;
        mArticle = null;
        mBookmark = null;
        mDate = null;
        mUniqueId = -1;
        mGsId = "header";
        mTitle = title;
        mSubtitle = null;
        mTextIntro = null;

        mIssueId = -1;
        mGroupId = -1;
    }
}

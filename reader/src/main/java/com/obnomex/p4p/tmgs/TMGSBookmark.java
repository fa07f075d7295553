package com.obnomex.p4p.tmgs;

import android.net.Uri;

import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.bookmarks.Bookmark;

import java.io.File;

/**
 * A bookmark as the TMGS lists show it: a page, a cut-out of a page or an article of an issue. It
 * wraps the app's own bookmark (the source object), or stands for an article bookmark made from a
 * search hit before the bookmarks model has caught up.
 */
public class TMGSBookmark {

    public enum TYPE {
        PAGE,
        CUT,
        ARTICLE
    }

    protected int mId;
    protected TYPE mType;
    protected int mIssueId;
    protected int mGroupId;
    protected String mArticleId;
    protected TMGSArticle mArticle;
    protected int mPageNo;
    protected long mCreatedAt;
    protected Object mSrcObject;

    public TMGSBookmark(Bookmark bookmark) {
        mSrcObject = bookmark;
        mIssueId = bookmark.getIssueId();
        mGroupId = bookmark.getGroupId();
        mArticleId = bookmark.getArticleId();
        // an article bookmark's unique id has no article (its page is 0): it takes its article's id, as a hit's does
        mId = mArticleId == null || mArticleId.isEmpty() ? Long.valueOf(bookmark.getUniqueId()).hashCode()
                : (mIssueId + "/" + mArticleId).hashCode();
        mPageNo = bookmark.getRawPageNo();
        mCreatedAt = bookmark.getTimestamp();

        switch (bookmark.getType()) {
            case CUTOUT:
            case TEXTCUT:
                mType = TYPE.CUT;
                break;
            case TEXT_ARTICLE:
            case AV_BOOKMARK:
            case EPUB_BOOKMARK:
                mType = TYPE.ARTICLE;
                break;
            default:
                mType = TYPE.PAGE;
                break;
        }
    }

    /**
     * An article bookmark of a search hit.
     */
    public TMGSBookmark(TMGSArticle article, long createdAt) {
        mType = TYPE.ARTICLE;
        mArticle = article;
        mIssueId = article.getIssueId();
        mGroupId = article.getGroupId();
        mArticleId = article.getArticleId();
        mCreatedAt = createdAt;
        mId = (mIssueId + "/" + mArticleId).hashCode();
    }

    public int getId() {
        return mId;
    }

    public TYPE getType() {
        return mType;
    }

    public int getIssueId() {
        return mIssueId;
    }

    public int getGroupId() {
        return mGroupId;
    }

    public Issue getIssue() {
        if (mSrcObject instanceof Bookmark)
            return ((Bookmark) mSrcObject).getIssue();
        return mArticle != null ? mArticle.getIssue() : null;
    }

    public String getArticleId() {
        return mArticleId;
    }

    public TMGSArticle getArticle() {
        return mArticle;
    }

    public void setArticle(TMGSArticle article) {
        mArticle = article;
    }

    public int getPageNo() {
        return mPageNo;
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    /**
     * The bookmark's own picture (a cut-out or a page image) as a file URI, or null.
     */
    public String getImageUri() {
        if (mSrcObject instanceof Bookmark && ((Bookmark) mSrcObject).isImageBased()) {
            File f = ((Bookmark) mSrcObject).getDataFile();
            if (f != null)
                return Uri.fromFile(f).toString();
        }
        return null;
    }

    /**
     * The cover of the bookmark's issue, shown when the bookmark has no picture of its own.
     */
    public String getExternalImageUrl() {
        Issue issue = getIssue();
        return issue != null ? issue.getCoverUrl(false) : null;
    }

    public String getImageVersion() {
        Issue issue = getIssue();
        return issue != null ? issue.getCoverVersion() : "";
    }

    public Object getSrcObject() {
        return mSrcObject;
    }
}

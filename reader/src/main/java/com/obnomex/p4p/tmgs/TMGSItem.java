/*
 * One row of a results or bookmark list. It can be an article, a bookmark, a date or section
 * separator, or a special layout row. The constructors set the type. setArticle and setBookmark
 * fill in data and derive a 64-bit unique id whose top byte tags the kind and whose lower 56 bits
 * carry the payload. Getters fall back from the bookmark to its article and then to the item's own
 * article. isBookmarked and toggleBookmark query or change TMGSManager and cache the result in
 * mBookmark.
 */
package com.obnomex.p4p.tmgs;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.obnomex.p4p.core.App;
import com.obnomex.p4plib.R;

import java.io.File;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class TMGSItem {

    public static enum ItemType {
        ARTICLE,
        ARTICLE_BOOKMARK,
        PAGE_BOOKMARK,
        PAGE_CUT_BOOKMARK,
        DATE_SEPARATOR,
        SECTION_SEPARATOR,
        SPEC_LAYOUT_LOAD_MORE,
        SPEC_LAYOUT_OTHER_RESULTS,
        CUSTOM
    }

    /**
     * Newest first, and equal dates compare as 0. An item with a null date makes after() throw
     * NullPointerException, so only dated items can be sorted with it.
     */
    public static Comparator<TMGSItem> CMP_BY_DATE_DESC  = (i1, i2) -> {
            if(i1.getDate().after(i2.getDate()))
                return -1;
            else if(i2.getDate().after(i1.getDate()))
                return 1;

            return 0;
        };

    /**
     * The first mask keeps the top byte, which holds the kind tag. The second keeps the low 56
     * bits, which hold the payload.
     */
    protected static final long ID_PREFFIX_ONLY_MASK    = 0b11111111_00000000_00000000_00000000_00000000_00000000_00000000_00000000L;
    protected static final long ID_NO_PREFFIX_MASK      = 0b00000000_11111111_11111111_11111111_11111111_11111111_11111111_11111111L;

    /**
     * Date and section separators share the same tag. A section separator and a date separator
     * built from the same Date therefore get equal ids.
     */
    protected static final long ARTICLE_ITEM_ID_PREFFIX             = 0b10100111_00000000_00000000_00000000_00000000_00000000_00000000_00000000L;
    protected static final long PAGE_BOOKMARK_ITEM_ID_PREFFIX       = 0b11000111_00000000_00000000_00000000_00000000_00000000_00000000_00000000L;
    protected static final long PAGE_CUT_BOOKMARK_ITEM_ID_PREFFIX   = 0b11001000_00000000_00000000_00000000_00000000_00000000_00000000_00000000L;
    protected static final long DATE_SEP_ITEM_ID_PREFFIX            = 0b10110111_00000000_00000000_00000000_00000000_00000000_00000000_00000000L;

    /**
     * Long.MIN_VALUE means no id has been assigned yet. setBookmark checks it to tell whether
     * setArticle has already built an id.
     */
    protected long mUniqueId = Long.MIN_VALUE;
    protected String mGsId;
    protected Date mDate;
    protected String mSectionId;
    protected String mTitle, mSubtitle, mTextIntro;
    protected ItemType mType;

    protected TMGSArticle mArticle;
    protected TMGSBookmark mBookmark;
    protected int mGroupId, mIssueId;
    private List<String> mImgSources;

    /**
     * Article row; its id stays Long.MIN_VALUE until setArticle is called.
     */
    public TMGSItem(String gsId, String title, String subtitle, String textIntro){
        mGsId = gsId;
        mType = ItemType.ARTICLE;
        mTitle = title;
        mSubtitle = subtitle;
        mTextIntro = textIntro;
    }

    protected TMGSItem(Date date){
        mType = ItemType.DATE_SEPARATOR;
        mDate = date;
        // The timestamp keeps its low 56 bits. For example, 1000 ms gives the date tag ORed with
        // 1000.
        mUniqueId = DATE_SEP_ITEM_ID_PREFFIX | (ID_NO_PREFFIX_MASK & date.getTime());
    }

    protected TMGSItem(Date date, String sectionId){
        mType = ItemType.SECTION_SEPARATOR;
        mDate = date;
        mSectionId = sectionId;
        mUniqueId = DATE_SEP_ITEM_ID_PREFFIX | (ID_NO_PREFFIX_MASK & date.getTime());
    }

    /**
     * A load-more row gets the current time so it differs from earlier load-more rows. The
     * other-results row uses the resource id itself. Any other resource leaves the type null and
     * the id at Long.MIN_VALUE.
     */
    protected TMGSItem(long resourceId){
        if(resourceId == R.layout.p4p_tmgs_item_load_more){
            mType = ItemType.SPEC_LAYOUT_LOAD_MORE;
            mUniqueId = System.currentTimeMillis();
        } else if(resourceId == R.layout.p4p_tmgs_item_displaying_other_results){
            mType = ItemType.SPEC_LAYOUT_OTHER_RESULTS;
            mUniqueId = resourceId;
        }
    }

    public TMGSArticle getArticle() {
        return mArticle;
    }

    public TMGSBookmark getBookmark() {
        return mBookmark;
    }

    public Date getDate() {
        return mDate;
    }

    /**
     * Looks in order at the bookmark's issue, the bookmark article's issue and the article's
     * issue, and falls back to an empty string.
     */
    public String getGroupName(){
        if(mBookmark != null){
            if(mBookmark.getIssue() != null){
                return mBookmark.getIssue().getName();
            } else if(mBookmark.getArticle() != null){
                return mBookmark.getArticle().getIssue().getName();
            }
        }

        if(mArticle != null && mArticle.getIssue() != null)
            return mArticle.getIssue().getName();

        return "";
    }

    public String getGsId(){
        return mGsId;
    }

    @Nullable
    public String getImageUri(){
        // Explicit image sources win. Next comes the bookmark's local file if it exists, then its
        // external URL. If the file is missing and no external URL exists, the result is null. A
        // null path from Uri makes new File throw, and the catch then returns the stored local
        // URI.
        if(mImgSources != null && !mImgSources.isEmpty()) {
            return mImgSources.get(0);
        }

        if(mBookmark != null){
            if(mBookmark.getImageUri() != null){
                try {
                    Uri uri = Uri.parse(mBookmark.getImageUri());

                    File img = null;

                    if(uri != null)
                        img = new File(uri.getPath());

                    if(img != null && img.exists()) {
                        return mBookmark.getImageUri();
                    } else if(mBookmark.getExternalImageUrl() != null){
                        return mBookmark.getExternalImageUrl();
                    }
                } catch (Exception ex){
                    return mBookmark.getImageUri();
                }
            } else if (mBookmark.getExternalImageUrl() != null) {
                return mBookmark.getExternalImageUrl();
            }
        }

        return null;
    }

    /**
     * Prefers the article issue's cover version. Bookmark rows give the bookmark's image version,
     * and separators and special rows give an empty string.
     */
    public String getImageVersionTag(){
        if(mArticle != null && mArticle.getIssue() != null)
            return mArticle.getIssue().getCoverVersion();

        switch(mType){
            case ARTICLE:
                if(mArticle != null && mArticle.getIssue() != null)
                    return mArticle.getIssue().getCoverVersion();
                break;
            case ARTICLE_BOOKMARK:
            case PAGE_BOOKMARK:
            case PAGE_CUT_BOOKMARK:
                return mBookmark.getImageVersion();
        }

        return "";
    }

    /**
     * The bookmark's issue id takes precedence over the article's; -1 means neither is set. The
     * mIssueId field is not consulted.
     */
    public int getIssueId() {
        if(mBookmark != null){
            return mBookmark.getIssueId();
        } else if(mArticle != null){
            return mArticle.getIssueId();
        }

        return -1;
    }

    /**
     * An explicit section id (set on section separators) wins. Otherwise the bookmark's article is
     * used; the item's own article counts only when it has an issue.
     */
    public String getSectionId() {
        if(mSectionId != null)
            return mSectionId;

        if(mBookmark != null && mBookmark.getArticle() != null)
            return mBookmark.getArticle().getSectionId();

        if(mArticle != null && mArticle.getIssue() != null)
            return mArticle.getSectionId();

        return "";
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public String getTextIntro() {
        return mTextIntro;
    }

    public String getTitle() {
        return mTitle;
    }

    public ItemType getType() {
        return mType;
    }

    public long getUniqueId() {
        return mUniqueId;
    }

    /**
     * For article rows this queries TMGSManager each time and overwrites mBookmark, so even a read
     * refreshes the cached bookmark. Types other than the two article kinds always give false.
     */
    public boolean isBookmarked(){
        if(mType == ItemType.ARTICLE){
            mBookmark = TMGSManager.get().getBookmark(mArticle);

            if(mBookmark == null){
                return false;
            } else {
                return true;
            }
        } else if(mType == ItemType.ARTICLE_BOOKMARK){
            if(mBookmark != null){
                return true;
            }
        }

        return false;
    }

    /**
     * The article must be non-null. The issue id goes in the upper 32 bits and the article id's
     * hash in the lower 32; the 0xffffffff mask stops a negative hash from sign-extending over the
     * issue bits. The tag then replaces the top byte. For example, issue 3 and hash 0x10 give
     * 0xA7000003_00000010.
     */
    public void setArticle(TMGSArticle article) {
        mArticle = article;
        mDate = mArticle.getDate();
        mUniqueId = ((long)mArticle.getIssueId() << 32);
        mUniqueId = ARTICLE_ITEM_ID_PREFFIX | ((mUniqueId | ((long) mArticle.getArticleId().hashCode() & 0xffffffffL)) & ID_NO_PREFFIX_MASK);
    }

    public void setBookmark(TMGSBookmark bookmark) {
        mBookmark = bookmark;

        // A page or cut bookmark has no article. It takes its date from the issue's release date,
        // which needs a non-null issue, and its title from the page-number string.
        if(mBookmark.getArticle() == null){
            mDate = mBookmark.getIssue().getReleaseDateFull();
            mTitle = App.get().getString(R.string.p4p_tmgs_bm_pagenumber_prefix, mBookmark.getPageNo());
        } else {
            setArticle(bookmark.getArticle());
        }

        mIssueId = bookmark.getIssueId();

        // Reached when setArticle built an id. The creation time is ORed over that id, with
        // overlapping bits merged, and the type follows the bookmark kind.
        if(mUniqueId != Long.MIN_VALUE){
            mUniqueId = mUniqueId | bookmark.getCreatedAt();

            switch(mBookmark.getType()){
                case PAGE:
                    mType = ItemType.PAGE_BOOKMARK;
                    break;

                case CUT:
                    mType = ItemType.PAGE_CUT_BOOKMARK;
                    break;

                case ARTICLE:
                    mType = ItemType.ARTICLE_BOOKMARK;
                    break;
            }
        } else {
            // creation time in the upper bits, then 26 bits of issue id, then 12 bits of page number
            mUniqueId = (bookmark.getCreatedAt() << 26 | (long) mIssueId & 0x3ffffff) << 12;
            // Only 12 bits of the page number are kept, so page 4096 yields the same bits as page
            // 0. For example, creation 1, issue 2 and page 3 give ((1 << 26 | 2) << 12) | 3.
            mUniqueId = mUniqueId | ((long) bookmark.getPageNo() & 0xfff);

            // Each tag replaces the top byte, which discards the highest bits of the creation
            // time.
            switch(mBookmark.getType()){
                case PAGE:
                    mUniqueId = PAGE_BOOKMARK_ITEM_ID_PREFFIX | (mUniqueId & ID_NO_PREFFIX_MASK);
                    mType = ItemType.PAGE_BOOKMARK;
                    break;

                case CUT:
                    mUniqueId = PAGE_CUT_BOOKMARK_ITEM_ID_PREFFIX | (mUniqueId & ID_NO_PREFFIX_MASK);
                    mType = ItemType.PAGE_CUT_BOOKMARK;
                    break;

                case ARTICLE:
                    mUniqueId = ARTICLE_ITEM_ID_PREFFIX | (mUniqueId & ID_NO_PREFFIX_MASK);
                    mType = ItemType.ARTICLE_BOOKMARK;
                    break;
            }
        }
    }

    /**
     * When this list is non-empty, its first entry overrides any bookmark image in getImageUri.
     */
    public void setImgSources(List<String> imgSources){
        mImgSources = imgSources;
    }

    /**
     * For an article row, a bookmark is added if none exists and removed otherwise. The result is
     * whether one exists afterwards, so a failed removal still gives true. An article-bookmark row
     * is only removed and always gives false.
     */
    public boolean toggleBookmark(){
        if(mType == ItemType.ARTICLE){
            mBookmark = TMGSManager.get().getBookmark(mArticle);

            if(mBookmark == null){
                mBookmark = TMGSManager.get().addBookmark(mArticle);
            } else {
                if(TMGSManager.get().removeBookmark(mBookmark)){
                    mBookmark = null;
                }
            }

            return mBookmark != null;
        } else if(mType == ItemType.ARTICLE_BOOKMARK){
            if(mBookmark != null){
                if(TMGSManager.get().removeBookmark(mBookmark)){
                    mBookmark = null;
                }
            }
        }

        return false;
    }
}

/*
 * Models one article of an HTML issue page, or an advert slot when built with only a page and an
 * advert. The full constructor resolves the article's HTML file under the issue root and a file
 * URI for display. The text getters read that file once through getArticleHtmlStr and cache each
 * extracted part, and getSpeechTextData joins title, lead and body into one cached string.
 */
package com.obnomex.app.htmlreader.model;

import com.obnomex.app.model.AdManager;
import com.obnomex.app.model.ShareHelper;
import com.obnomex.util.TextUtils;

import java.io.File;
import java.util.Map;

public class FAZHtmlArticle implements FAZHtmlInhaltItem {

    private FAZHtmlPage mPage = null;

    public int mIdx = 0;
    protected String id = null;
    protected String hermesId = null;
    protected String kicker = null;
    protected String headline = null;
    protected String path = null;
    protected String mTeaser = null;
    protected String mSubtitle = null;

    protected String mShareId = null;

    protected Map<String, String> mAuthors = null;

    /**
     * Advert-only item: every article field and the HTML file stay null, and isAdvertPage returns
     * true because mAdvert is set.
     */
    public FAZHtmlArticle(FAZHtmlPage page, AdManager.GAdvert advert) {
        mPage = page;
        mAdvert = advert;
    }

    public FAZHtmlArticle(FAZHtmlPage page, int idx, File htmlRootDir, String id, String pdfArticleId,
                          String kicker, String headline, String path, String teaser, String subtitle, String shareId,
                          Map<String, String> authors) {
        mPage = page;
        mIdx = idx;
        this.id = id;
        this.hermesId = pdfArticleId;
        this.kicker = kicker;
        this.headline = headline;
        this.path = path;
        mArticleHtmlFile = new File(htmlRootDir, path);
        // The page's ad custom-parameter query is appended to the file URI so it travels with it;
        // page must not be null here.
        mArticleFileUri = "file://" + mArticleHtmlFile.getAbsolutePath() + page.mAdsCustomParameterQuery;
        mTeaser = teaser;
        mSubtitle = subtitle;
        mShareId = shareId;
        mAuthors = authors;
    }

    @Override
    public AdManager.GAdvert getAdvert() {
        return mAdvert;
    }

    public String getArticleHtmlStr() {
        // Reads the file only while the cached string is null, so a load that returns null is
        // tried again on the next call.
        if (mArticleHtmlStr == null) mArticleHtmlStr = TextUtils.loadTextFile(getHtmlFile());
        return mArticleHtmlStr;
    }

    public String getArticleText() {
        if (mArticleText != null) return mArticleText;
        // Takes the content of the element with class article__body, strips its tags, then removes
        // soft-hyphen entities; a null result is not cached, so extraction runs again next time.
        mArticleText = TextUtils.extractHtmlTagClassContent(getArticleHtmlStr(), "article__body");
        mArticleText = TextUtils.removeHtmlTags(mArticleText);
        if (mArticleText == null) {
            return null;
        }
        mArticleText = mArticleText.replace("&shy;", "").trim();
        return mArticleText;
    }

    public String getArticleTitle() {
        if (mArticleTitle != null) return mArticleTitle;
        // Unlike body and lead, the title keeps any inner HTML tags here; getSpeechTextData strips
        // them later.
        mArticleTitle = TextUtils.extractHtmlTagClassContent(getArticleHtmlStr(), "article__title");
        if (mArticleTitle == null) {
            return null;
        }
        mArticleTitle = mArticleTitle.replace("&shy;", "").trim();
        return mArticleTitle;
    }

    public String getArticleVorspann() {
        if (mArticleVorspann != null) return mArticleVorspann;
        mArticleVorspann = TextUtils.extractHtmlTagClassContent(getArticleHtmlStr(), "article__subtitle");
        mArticleVorspann = TextUtils.removeHtmlTags(mArticleVorspann);
        if (mArticleVorspann == null) {
            return null;
        }
        mArticleVorspann = mArticleVorspann.replace("&shy;", "").trim();
        return mArticleVorspann;
    }

    public Map<String, String> getAuthors() {
        return mAuthors;
    }

    public String getHeadline() {
        return headline;
    }

    public String getHermesId() {
        return hermesId;
    }

    public File getHtmlFile() {
        return mArticleHtmlFile;
    }

    public String getId() {
        return id;
    }

    @Override
    public int getIdx() {
        return mIdx;
    }

    public String getKicker() {
        return kicker;
    }

    public FAZHtmlPage getPage() {
        return mPage;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int getRawPageIdx() {
        return getPage() != null ? getPage().getRawPageIdx() : -1;
    }

    public String getShareUrl() {
        return ShareHelper.createArticleShareUrl(mShareId);
    }

    public String getSpeechTextData() {
        // Built once: after the first call the field holds at least an empty string, so missing
        // parts are not looked up again. Parts are joined with newlines, e.g. title "A", no lead
        // and body "B" give "A\nB"; with an empty title the result begins with a newline.
        if (mSpeechText == null) {
            mSpeechText = "";

            String mArticleTitle = getArticleTitle();
            if (mArticleTitle != null && mArticleTitle.length() > 0) mSpeechText += mArticleTitle;

            String mArticleVorspann = getArticleVorspann();
            if (mArticleVorspann != null && mArticleVorspann.length() > 0) mSpeechText += "\n" + mArticleVorspann;

            String mArticleText = getArticleText();
            if (mArticleText != null && mArticleText.length() > 0) mSpeechText += "\n" + mArticleText;

            mSpeechText = TextUtils.removeHtmlTags(mSpeechText);
        }
        return mSpeechText;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public String getTeaser() {
        return mTeaser;
    }

    @Override
    public long getUniqueId() {
        // Packs the page index above the low 16 bits and the article index into them, e.g. page 3,
        // index 5 gives 3<<16 | 5 = 196613; the two parts stay distinct only while mIdx is within
        // 0..65535.
        return ((long) mPage.mPageIdx << 16) | mIdx;
    }

    public String getUri() {
        return mArticleFileUri;
    }

    @Override
    public boolean isAdvertPage() {
        return mAdvert != null;
    }

    @Override
    public void updateIdx(int newIdx) {
        mIdx = newIdx;
    }

    /**
     * Set only by the advert constructor; non-null marks this item as an advert.
     */
    protected AdManager.GAdvert mAdvert = null;
    protected File mArticleHtmlFile = null;
    protected String mArticleFileUri = null;

    /**
     * Lazy caches filled by the text getters; null means not computed yet or extraction gave
     * nothing.
     */
    protected String mSpeechText = null, mArticleHtmlStr = null, mArticleTitle = null, mArticleText = null,
            mArticleVorspann = null;
}

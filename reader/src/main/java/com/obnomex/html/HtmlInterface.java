package com.obnomex.html;

import com.obnomex.html.search.HtmlSearchProvider;

/**
 * The link between an HtmlReaderActivity and the app's model of one HTML issue: it loads the issue
 * (performLoadingHtmlIssue, run off the UI thread by the activity), then hands out the main pager
 * adapter and, where the app has one, a search provider. The activity calls release() when it
 * drops the interface.
 */
public abstract class HtmlInterface {

    private final HtmlReaderActivity mHtmlReaderActivity;

    public HtmlInterface(HtmlReaderActivity activity) {
        mHtmlReaderActivity = activity;
    }

    public HtmlReaderActivity getHtmlReaderActivity() {
        return mHtmlReaderActivity;
    }

    /**
     * @return true once the issue is loaded and getMainAdapter() can be used
     */
    public abstract boolean performLoadingHtmlIssue();

    public abstract HtmlPagerAdapter getMainAdapter();

    /**
     * @return the search of this issue, or null when there is none
     */
    public HtmlSearchProvider getSearchProvider() {
        return null;
    }

    /**
     * Frees what the interface holds; nothing by default.
     */
    public void release() {
    }
}

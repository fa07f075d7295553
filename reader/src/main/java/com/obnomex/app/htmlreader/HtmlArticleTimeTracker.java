/*
 * Measures how long one article is read and reports it as an "open_article" event. startReading
 * records the article and a start time, and closes out a different earlier article first.
 * stopReading sends the event and resets both fields. Subclasses supply the document id and may
 * override the issue type and locality values.
 */
package com.obnomex.app.htmlreader;

import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.app.htmlreader.model.FAZHtmlArticle;
import com.obnomex.p4p.core.App;

public abstract class HtmlArticleTimeTracker {

    protected FAZHtmlArticle mTrackedArticle = null;
    /**
     * -1 means no reading is being timed; stopReading sets it back to this value every time.
     */
    protected long mTrackedArticleStartReadTime = -1;


    /**
     * Prefers the hermes id and falls back to the plain id when that is null or empty; a null
     * article gives null.
     */
    public String getArticleId(FAZHtmlArticle article) {
        String articleId = null;
        if(article == null) {
            return articleId;
        }
        articleId = article.getHermesId();
        if(articleId == null || articleId.length() == 0) {
            //fallback
            articleId = article.getId();
        }
        return articleId;
    }

    /**
     * Uses the page title as ressort, or the article's kicker when the page or its title is null.
     */
    public String getArticleRessort(FAZHtmlArticle article) {
        String articleRessort = null;
        if(article == null) {
            return articleRessort;
        }
        if(article.getPage() != null && article.getPage().getTitle() != null) {
            articleRessort = article.getPage().getTitle();
        } else {
            articleRessort = article.getKicker();
        }
        return articleRessort;
    }

    /**
     * Prefers the headline and falls back to the article title only when the headline is null.
     */
    public String getArticleTitle(FAZHtmlArticle article) {
        String articleTitle = null;
        if(article == null) {
            return articleTitle;
        }
        if(article.getHeadline() != null) {
            articleTitle = article.getHeadline();
        } else {
            articleTitle = article.getArticleTitle();
        }
        return articleTitle;
    }

    public abstract int getArticleDocId();

    public int getIssueType() {
        return 1;
    }

    public int isLocal(FAZHtmlArticle article) {
        return 0;
    }


    public void startReading(FAZHtmlArticle article) {
        // A different article (compared by id, ignoring case) or null ends the current reading
        // first, but only while a start time is recorded. Starting the same article again just
        // restarts the clock and sends no event.
        if (mTrackedArticle != null && mTrackedArticle.getId() != null &&
                (article == null || !mTrackedArticle.getId().equalsIgnoreCase(article.getId())) &&
                mTrackedArticleStartReadTime != -1) {
            stopReading();
        }

        // Only a non-null article restarts the clock.
        if (article != null){
            mTrackedArticleStartReadTime = System.currentTimeMillis();
        }

        mTrackedArticle = article;
    }

    public void stopReading() {
        // Advert pages and a null article send no event, but the state is still reset below.
        if (mTrackedArticle != null && !mTrackedArticle.isAdvertPage()) {

            // The start time is sent in seconds and the duration as a millisecond string. For
            // example, a start at 90,500 ms and a stop at 95,500 ms give 90 and "5000". The
            // ressort is upper-cased, or empty when missing.
            P4PLifeTracker.get().trackEvent("open_article",
                    getArticleId(mTrackedArticle),
                    getArticleDocId(),
                    getArticleRessort(mTrackedArticle) != null ?
                            getArticleRessort(mTrackedArticle).toUpperCase() :
                            "",
                    getArticleTitle(mTrackedArticle),
                    mTrackedArticleStartReadTime / 1000,
                    String.valueOf(System.currentTimeMillis() - mTrackedArticleStartReadTime),
                    getIssueType(),
                    isLocal(mTrackedArticle),
                    App.get().p4pTracking().getAutoLoginParameter());

        }
        mTrackedArticle = null;
        mTrackedArticleStartReadTime = -1;
    }

}

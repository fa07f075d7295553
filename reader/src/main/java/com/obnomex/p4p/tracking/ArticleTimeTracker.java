/*
 * Measures how long one article at a time is read, identified by an index whose metadata
 * subclasses supply. `startReading` starts the clock and, when the index changes, first closes the
 * previous article. `stopReading` sends an "open_article" event with the start time in seconds and
 * the duration in milliseconds, then resets. An index or start time of -1 means nothing is being
 * tracked.
 */
package com.obnomex.p4p.tracking;

import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.p4p.core.App;

public abstract class ArticleTimeTracker {

    protected int mTrackedArticleIdx;
    protected long mTrackedArticleStartReadTime;

    public ArticleTimeTracker(){
        mTrackedArticleIdx = -1;
        mTrackedArticleStartReadTime = -1;
    }

    public abstract String getArticleRessort(int idx);

    public abstract String getArticleTitle(int idx);

    public abstract String getArticleId(int idx);

    public abstract int getArticleDocId(int idx);

    public int isLocal(int idx){
        return 0;
    }

    public int getIssueType() {
        return 0;
    }

    public void startReading(int idx) {
        //we moved to another article and didn't stop reading last one
        if (mTrackedArticleIdx != -1 && mTrackedArticleIdx != idx &&
                mTrackedArticleStartReadTime != -1) {
            stopReading();
        }
        mTrackedArticleStartReadTime = System.currentTimeMillis();
        mTrackedArticleIdx = idx;
    }

    public void stopReading(){
        if (mTrackedArticleIdx == -1 || mTrackedArticleStartReadTime == -1) {
            return;
        }
        // A null ressort is sent as "", otherwise upper-cased. Example: starting at 1,000,000 ms
        // and stopping 5 s later sends start 1000 and duration "5000".
        P4PLifeTracker.get().trackEvent("open_article",
                getArticleId(mTrackedArticleIdx),
                getArticleDocId(mTrackedArticleIdx),
                getArticleRessort(mTrackedArticleIdx) != null ? getArticleRessort(mTrackedArticleIdx).toUpperCase() : "",
                getArticleTitle(mTrackedArticleIdx),
                mTrackedArticleStartReadTime / 1000,
                String.valueOf(System.currentTimeMillis() - mTrackedArticleStartReadTime),
                getIssueType(),
                isLocal(mTrackedArticleIdx),
                App.get().p4pTracking()
                        .getAutoLoginParameter());
        // Resetting makes a second `stopReading` call a no-op, so no duration is sent twice.
        mTrackedArticleIdx = -1;
        mTrackedArticleStartReadTime = -1;
    }
}

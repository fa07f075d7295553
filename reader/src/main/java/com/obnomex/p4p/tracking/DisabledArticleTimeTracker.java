package com.obnomex.p4p.tracking;

/**
 * An article time tracker that tracks nothing: reading starts and stops send no event.
 */
public class DisabledArticleTimeTracker extends ArticleTimeTracker {

    @Override
    public String getArticleRessort(int idx) {
        return "";
    }

    @Override
    public String getArticleTitle(int idx) {
        return "";
    }

    @Override
    public String getArticleId(int idx) {
        return "";
    }

    @Override
    public int getArticleDocId(int idx) {
        return -1;
    }

    @Override
    public void startReading(int idx) {
    }

    @Override
    public void stopReading() {
    }
}

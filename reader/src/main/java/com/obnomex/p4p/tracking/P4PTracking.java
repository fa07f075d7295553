package com.obnomex.p4p.tracking;

import com.obnomex.analytics.P4PLifeTracker;

import org.json.JSONArray;

import java.io.File;
import java.util.Date;

/**
 * The library's own tracking events (App.p4pTracking()), sent through the P4PLifeTracker once it
 * runs; without it they are dropped.
 */
public class P4PTracking {

    private volatile boolean mAutoLogin = false;

    private static void track(String event, Object... params) {
        P4PLifeTracker tracker = P4PLifeTracker.get();
        if (tracker != null)
            tracker.trackEvent(event, params);
    }

    /**
     * @param type "pdf" or "html"
     */
    public void trackIssueOpened(int issueId, int groupId, int page, String type) {
        track("open_issue", issueId, groupId, page, type);
    }

    public void trackPageByPageDownloadFail(File issueDir, int pageNo, String reason) {
        track("ppd_download_fail", issueDir == null ? null : issueDir.getName(), pageNo, reason);
    }

    /**
     * @param newManualLogin true for the login the user just made (not a later re-check)
     * @param docIds         ids of the latest documents the abo gives access to
     */
    public void trackExternalAboLogin(boolean newManualLogin, JSONArray docIds, Date expire, String externalUid) {
        track("ext_abo_login", newManualLogin ? 1 : 0, docIds == null ? null : docIds.toString(),
                expire == null ? null : expire.getTime() / 1000, externalUid);
    }

    public void trackExternalAboLogout(boolean manual) {
        track("ext_abo_logout", manual ? 1 : 0);
    }

    /**
     * Whether the user is logged in through the automatic login; sent with article reads.
     */
    public void setAutoLogin(boolean state) {
        mAutoLogin = state;
    }

    public int getAutoLoginParameter() {
        return mAutoLogin ? 1 : 0;
    }
}

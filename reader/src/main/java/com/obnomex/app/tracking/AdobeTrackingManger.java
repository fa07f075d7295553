package com.obnomex.app.tracking;

import android.content.SharedPreferences;

import com.adobe.marketing.mobile.MobileCore;
import com.adobe.marketing.mobile.MobilePrivacyStatus;
import com.obnomex.app.FAZApp;
import com.obnomex.app.htmlreader.model.FAZHtmlArticle;
import com.obnomex.app.htmlreader.model.FAZHtmlPage;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.pdfmedia.PdfMedia;

import java.util.HashMap;
import java.util.Map;

/**
 * Adobe Analytics: states (the screens, articles and pages seen) and actions (the user's clicks),
 * each with its context data. The data maps are built by the static build... methods; the state or
 * action name is the map's PAGE_NAME or EVENT_ACTION entry. Switched by the consent settings like
 * the other trackers (privacy status opt-in / opt-out).
 */
public class AdobeTrackingManger {

    static final String PAGE_NAME = "page.name";
    static final String PAGE_SECTION = "page.section";
    static final String EVENT_ACTION = "event.action";
    static final String EVENT_LABEL = "event.label";
    static final String ISSUE_ID = "issue.id";
    static final String ISSUE_GROUP = "issue.group";
    static final String CONTENT_ID = "content.id";
    static final String PAGE_INDEX = "page.index";

    AdobeTrackingManger(FAZApp app) {
    }

    public void start() {
        MobileCore.setPrivacyStatus(isTrackingDisabled() ? MobilePrivacyStatus.OPT_OUT : MobilePrivacyStatus.OPT_IN);
    }

    /**
     * With consent management on, the stored preference decides, and a missing preference counts
     * as disabled. Otherwise the FAZTrackingManager setting applies.
     */
    public boolean isTrackingDisabled() {
        if (ConsentManager.get().isConsentEnabled()) {
            SharedPreferences prefs = App.get().getDefaultPreferences();
            if (prefs.contains(FAZTrackingManager.PREF_ADOBE_TRACKING_ON)) {
                return !prefs.getBoolean(FAZTrackingManager.PREF_ADOBE_TRACKING_ON, false);
            }
            return true;
        }
        return FAZTrackingManager.get().isTrackingDisabled();
    }

    /**
     * The preference is written only when consent management is on; an unchanged value does
     * nothing.
     */
    public void setTrackingDisabled(boolean disabled) {
        if (ConsentManager.get().isConsentEnabled()) {
            SharedPreferences prefs = App.get().getDefaultPreferences();
            if (prefs.contains(FAZTrackingManager.PREF_ADOBE_TRACKING_ON)
                    && disabled == !prefs.getBoolean(FAZTrackingManager.PREF_ADOBE_TRACKING_ON, false)) {
                return;
            }
            prefs.edit().putBoolean(FAZTrackingManager.PREF_ADOBE_TRACKING_ON, !disabled).apply();
        }
        MobileCore.setPrivacyStatus(disabled ? MobilePrivacyStatus.OPT_OUT : MobilePrivacyStatus.OPT_IN);
    }

    public void trackState(Map<String, Object> data) {
        if (isTrackingDisabled()) return;
        MobileCore.trackState(String.valueOf(data.get(PAGE_NAME)), contextData(data));
    }

    public void trackAction(Map<String, Object> data) {
        if (isTrackingDisabled()) return;
        MobileCore.trackAction(String.valueOf(data.get(EVENT_ACTION)), contextData(data));
    }

    private static Map<String, String> contextData(Map<String, Object> data) {
        Map<String, String> out = new HashMap<>();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            if (e.getValue() != null) out.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return out;
    }

    /**
     * An action with an optional label (an ad's name, a search phrase, an article).
     */
    static Map<String, Object> buildEventData(String action, String label) {
        Map<String, Object> data = new HashMap<>();
        data.put(EVENT_ACTION, action);
        data.put(EVENT_LABEL, label);
        return data;
    }

    /**
     * A screen of the app, in its site section.
     */
    static Map<String, Object> buildSectionData(String page, String section) {
        Map<String, Object> data = new HashMap<>();
        data.put(PAGE_NAME, page);
        data.put(PAGE_SECTION, section);
        return data;
    }

    private static Map<String, Object> buildIssueData(Issue issue, String page, String section) {
        Map<String, Object> data = buildSectionData(page, section);
        data.put(ISSUE_ID, issue.getId());
        data.put(ISSUE_GROUP, issue.getGroup() != null ? issue.getGroup().getName() : null);
        return data;
    }

    /**
     * An article of a PDF issue.
     */
    static Map<String, Object> buildArticleData(Issue issue, PdfMedia.PdfArticleJson artJson) {
        Map<String, Object> data = buildIssueData(issue, "Artikel", "epaper");
        data.put(CONTENT_ID, artJson.getArticleStringId());
        return data;
    }

    /**
     * A page of a PDF issue (pageIndex as the trackers count it, from 1).
     */
    static Map<String, Object> buildPageData(Issue issue, PdfMedia pdf, int pageIndex) {
        Map<String, Object> data = buildIssueData(issue, "Seite", "epaper");
        data.put(PAGE_INDEX, pageIndex);
        return data;
    }

    /**
     * An action on an issue (buy, download, open, update).
     */
    static Map<String, Object> buildContentConsumptionData(Issue issue, String action) {
        Map<String, Object> data = buildEventData(action, null);
        data.put(ISSUE_ID, issue.getId());
        data.put(ISSUE_GROUP, issue.getGroup() != null ? issue.getGroup().getName() : null);
        return data;
    }

    /**
     * An article of the HTML reader, named by its tracking path.
     */
    static Map<String, Object> buildHtmlArticleData(FAZHtmlArticle article) {
        Map<String, Object> data = buildSectionData(IVWTackingManager.buildArticleTrackingPath(article, null), "epaper");
        data.put(ISSUE_ID, article.getPage().getPdfDocument().getId());
        data.put(CONTENT_ID, article.getUniqueId());
        return data;
    }

    /**
     * A resort page of the HTML reader, named by its tracking path.
     */
    static Map<String, Object> buildHtmlPageData(FAZHtmlPage htmlPage) {
        Map<String, Object> data = buildSectionData(IVWTackingManager.buildGalleryTrackingPath(htmlPage, null, null), "epaper");
        data.put(ISSUE_ID, htmlPage.getPdfDocument().getId());
        data.put(CONTENT_ID, htmlPage.getUniqueId());
        return data;
    }
}

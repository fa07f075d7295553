/*
 * Forwards app events such as screen views, clicks, logins, payments and pushes to several
 * analytics trackers and to the ad manager. A lazily created singleton builds each tracker wrapper
 * once, and start() then starts them. Each track method sends the event to some of the trackers,
 * building Adobe data maps through static AdobeTrackingManger helpers and section paths such as
 * "faz_epaper_article_politik". The screen-view methods share mLastTrackView, so the same view
 * twice in a row is reported only once. Tracking is switched per tracker when consent management
 * is on, or for every tracker at once through setTrackingDisabled when it is off.
 */
package com.obnomex.app.tracking;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.obnomex.app.FAZApp;
import com.obnomex.app.htmlreader.model.FAZHtmlArticle;
import com.obnomex.app.htmlreader.model.FAZHtmlPage;
import com.obnomex.app.htmlreader.model.FAZHtmlPictureGallery;
import com.obnomex.app.model.AdManager;
import com.obnomex.app.model.ArticleHelper;
import com.obnomex.app.model.ShareHelper;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.tmgs.FAZTMGSManager;
import com.obnomex.audio.content.P4PAudioItem;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.Advertisement;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.tmgs.TMGSArticle;
import com.obnomex.p4p.tmgs.TMGSTopicFolder;

import de.infonline.lib.IOLDeviceOrientationEvent;
import de.infonline.lib.IOLSession;
import de.infonline.lib.IOLSessionType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Trackers are created only through get(), so callers should use get() instead of the public
 * constructor.
 */
public class FAZTrackingManager {

    private AdjustTrackingManager mAdjustTrack;
    private IVWTackingManager mIVWTrack;
    private LocalyticsManager mLocalyticsTrack;
    private AdobeTrackingManger mAdobeTrack;
    private P4PAnalyticsTrackingManager mP4PAnalyticsTrack;
    private IOMBTrackingManager mIOMBTrack;
    private AppCenterTracking mAppCenterTrack;

    /**
     * Name of the last screen view reported, shared by trackArticle, both trackArticlePage
     * overloads, trackPdf, both trackRessortPage overloads and trackView. It is compared
     * case-insensitively to drop consecutive repeats only: views A, A, B, A report A, B, A.
     * trackHtmlResortClick and trackSessionView also read it, and it is null until the first view
     * is recorded.
     */
    private String mLastTrackView = null;

    /**
     * Master switch read by isTrackingDisabled; the other keys are public names for the
     * per-tracker switches and are not read in this class.
     */
    public static final String PREF_TRACKING_ON = "prefTrackingOn";
    public static final String PREF_ADJUST_TRACKING_ON = "prefADJUSTTrackingOn";
    public static final String PREF_IVW_TRACKING_ON = "prefIVWTrackingOn";
    public static final String PREF_LOCALYTICS_TRACKING_ON = "prefLOCALYTICSTrackingOn";
    public static final String PREF_ADOBE_TRACKING_ON = "prefADOBETrackingOn";
    public static final String PREF_P4PANALYTICS_TRACKING_ON = "prefP4PANALYTICSTrackingOn";
    public static final String PREF_GOOGLE_ADS_TRACKING_ON = "prefGOOGLE_ADSTrackingOn";
    public static final String PREF_APPCENTER_TRACKING_ON = "prefAPPCENTERTrackingOn";

    private static FAZTrackingManager singleton;

    /**
     * Creates the instance on first call and runs initTrackers right after the empty constructor,
     * so every tracker field is set before any caller can use the returned object. There is no
     * synchronization, so the first call should happen on one thread.
     */
    public static FAZTrackingManager get() {
        if (singleton == null) {
            singleton = new FAZTrackingManager(FAZApp.get());
            singleton.initTrackers(FAZApp.get());
        }
        return singleton;
    }

    public enum IssueAction {
        ActionNone, ActionDownload, ActionOpen, ActionUpdate, ActionBuy
    }

    /**
     * The body ignores app and sets no fields. An instance built here has null trackers until
     * initTrackers runs, and only get() calls it.
     */
    public FAZTrackingManager(FAZApp app) {

    }

    /**
     * The IOMB and P4P analytics wrappers take no app argument, while the others are built with
     * the application.
     */
    private void initTrackers(FAZApp app) {
        mAdobeTrack = new AdobeTrackingManger(app);
        mAdjustTrack = new AdjustTrackingManager(app);

        mIOMBTrack = new IOMBTrackingManager();
        mIVWTrack = new IVWTackingManager(app);
        mLocalyticsTrack = new LocalyticsManager(app);
        mP4PAnalyticsTrack = new P4PAnalyticsTrackingManager();
        mAppCenterTrack = new AppCenterTracking(app);
    }

    /**
     * Builds one line per tracker, printing TRUE when that tracker is not disabled. For example,
     * an active Adjust tracker gives "Adjust: TRUE\n". The Google ads line asks AdManager, and the
     * external-content line asks ConsentManager, instead of a field of this class.
     */
    public String debugInfoString() {
        String debugInfo = "";

        debugInfo += "Adjust: " + (mAdjustTrack.isTrackingDisabled() ? "FALSE" : "TRUE") + "\n";
        debugInfo += "Localytics: " + (mLocalyticsTrack.isTrackingDisabled() ? "FALSE" : "TRUE") + "\n";
        debugInfo += "INFOnline: " + (mIVWTrack.isTrackingDisabled() ? "FALSE" : "TRUE") + "\n";
        debugInfo += "Adobe: " + (mAdobeTrack.isTrackingDisabled() ? "FALSE" : "TRUE") + "\n";
        debugInfo += "P4P Campaigns: " + (mP4PAnalyticsTrack.isTrackingDisabled() ? "FALSE" : "TRUE") + "\n";
        debugInfo += "GoogleMobileAds: " + (AdManager.sharedManager().isTrackingDisabled() ? "FALSE" : "TRUE") + "\n";
        debugInfo += "AppCenter: " + (mAppCenterTrack.isTrackingDisabled() ? "FALSE" : "TRUE") + "\n";
        debugInfo += "ExternalContent: " + (ConsentManager.get().getExternalContentDisabled() ? "FALSE" : "TRUE") + "\n";

        return debugInfo;
    }

    public boolean isTrackingDisabled() {
        // A missing preference defaults to true, so tracking counts as enabled until the key is
        // stored as false.
        return !App.get().getDefaultPreferences().getBoolean(PREF_TRACKING_ON, true);
    }

    public void onAppCreated() {
        //analytics
        mP4PAnalyticsTrack.onAppCreated();
    }

    public void onNewIntent(Activity activity, Intent intent) {
        //analytics
        mLocalyticsTrack.onNewIntent(activity, intent);
        mAdjustTrack.onNewIntent(activity, intent);
    }

    /**
     * Each per-tracker setter only acts while consent management is enabled, and it inverts the
     * flag because the wrappers take a disabled value. With consent management off, these calls do
     * nothing, and setTrackingDisabled is the switch instead.
     */
    public void setAdjustTrackingEnabled(boolean enabled) {
        if (ConsentManager.get().isConsentEnabled()) {
            mAdjustTrack.setTrackingDisabled(!enabled);
        }
    }

    public void setAdobeTrackingEnabled(boolean enabled) {
        if (ConsentManager.get().isConsentEnabled()) {
            mAdobeTrack.setTrackingDisabled(!enabled);
        }
    }

    public void setAppCenterTrackingEnabled(boolean enabled) {
        if (ConsentManager.get().isConsentEnabled()) {
            mAppCenterTrack.setTrackingDisabled(!enabled);
        }
    }

    public void setGoogleAdvertsEnabled(boolean enabled) {
        if (ConsentManager.get().isConsentEnabled()) {
            AdManager.sharedManager().setTrackingDisabled(!enabled);
            // Besides switching the ad manager, this removes the stored master flag, so
            // isTrackingDisabled falls back to its default and reports tracking as enabled.
            App.get().getDefaultPreferences().edit().remove(PREF_TRACKING_ON).apply();
        }
    }

    public void setIvwTrackingEnabled(boolean enabled) {
        if (ConsentManager.get().isConsentEnabled()) {
            mIVWTrack.setTrackingDisabled(!enabled);
        }
    }

    public void setLocalyticsTrackingEnabled(boolean enabled) {
        if (ConsentManager.get().isConsentEnabled()) {
            mLocalyticsTrack.setTrackingDisabled(!enabled);
        }
    }

    public void setP4PAnalyticsEnabled(boolean enabled) {
        if (ConsentManager.get().isConsentEnabled()) {
            mP4PAnalyticsTrack.setTrackingDisabled(!enabled);
        }
    }

    public void setTrackingDisabled(boolean disabled) {
        // This works only when consent management is off, and only when the requested value
        // differs from the stored master flag, which defaults to enabled. It passes the same flag
        // to every tracker and to the ad manager. This method does not write PREF_TRACKING_ON
        // itself, so the comparison depends on whatever stored that key.
        if (!ConsentManager.get().isConsentEnabled() && disabled != isTrackingDisabled()) {
            mAdobeTrack.setTrackingDisabled(disabled);
            mAdjustTrack.setTrackingDisabled(disabled);
            mIVWTrack.setTrackingDisabled(disabled);
            mLocalyticsTrack.setTrackingDisabled(disabled);
            mP4PAnalyticsTrack.setTrackingDisabled(disabled);
            mAppCenterTrack.setTrackingDisabled(disabled);
            AdManager.sharedManager().setTrackingDisabled(disabled);
        }
    }

    /**
     * Run after get(). The IVW wrapper is started through initSession, the others through start.
     * IOMB has no per-tracker switch in this class but is started here like the rest.
     */
    public void start() {
        //analytics
        mAdobeTrack.start();
        mAdjustTrack.start();

        mIOMBTrack.start();
        mIVWTrack.initSession();
        mLocalyticsTrack.start();
        mP4PAnalyticsTrack.start();

        mAppCenterTrack.start();
    }

    public void trackAdAction(Advertisement ad) {
        // A null ad still produces an Adobe click event, just with a null label.
        String adName = null;
        if (ad != null) {
            adName = ad.getLinkText();

        }
        Map<String, Object> data = AdobeTrackingManger.buildEventData("Ad-Slots Klick", adName);
        mAdobeTrack.trackAction(data);
    }

    public void trackArticle(Issue issue, PdfMedia.PdfArticleJson artJson) {
        if (issue != null && artJson != null) {
            String category;
            // WOCHE issues use the article's full category, while every other group uses the main
            // category.
            if (FAZUserIssuesPolicy.isWOCHE(issue.getGroup())) {
                category = ArticleHelper.getCategory(artJson);
            } else {
                category = ArticleHelper.getMainCategory(artJson);
            }
            List<String> sectionElements = new ArrayList<>();

            String groupName;
            if (FAZUserIssuesPolicy.isFAZ(issue.getGroup())) {
                groupName = "faz";
            } else if (FAZUserIssuesPolicy.isFAS(issue.getGroup())) {
                groupName = "fas";
            } else if (FAZUserIssuesPolicy.isWOCHE(issue.getGroup())) {
                groupName = "woche";
            } else {
                // For groups other than FAZ, FAS and WOCHE, the group name is used. It is
                // lowercased with the device locale, so the output depends on that locale.
                groupName = issue.getGroup() != null ? issue.getGroup().getName().toLowerCase(Locale.getDefault()) : null;
            }
            // An empty or null group name is left out, so the path then begins with "epaper".
            if (groupName != null && groupName.length() > 0) {
                sectionElements.add(groupName);
            }
            sectionElements.add("epaper");
            sectionElements.add("article");
            if (category != null && category.length() > 0) {
                sectionElements.add(category.toLowerCase(Locale.getDefault()));
            }
            // Joins with underscores, then turns each pair of spaces into one and the remaining
            // spaces into dots. For example, "politik inland" becomes "politik.inland", but three
            // spaces shrink only to two and so become "..".
            String sectionString = TextUtils.join("_", sectionElements);
            sectionString = sectionString.replaceAll("  ", " ").replaceAll(" ", ".");

            // The view name adds the issue id and article id to the path, so two articles with the
            // same section path still count as different views. For example, issue 42 and article
            // "a7" give "faz_epaper_article_politik.inland_42_a7".
            String viewName = sectionString + "_" + issue.getId() + "_" + artJson.getArticleStringId();
            
            // The same view as the last one reported is skipped for all four trackers together,
            // and only then is mLastTrackView updated.
            if (mLastTrackView == null || !mLastTrackView.equalsIgnoreCase(viewName)) {
                mIOMBTrack.trackView(sectionString);
                mIVWTrack.logViewAppeared(sectionString);
                mAdobeTrack.trackState(AdobeTrackingManger.buildArticleData(issue, artJson));
                mLocalyticsTrack.trackArticleView();
                
                mLastTrackView = viewName;
            }
        }
    }

    /**
     * Localytics always receives the event. The Adobe map is filled only when article is non-null,
     * and a null map is passed on unchanged otherwise.
     */
    public void trackArticleAction(TMGSArticle article, IssueAction action) {
        mLocalyticsTrack.trackArticleAction(article, action);
        //analytics
        Map<String, Object> data = null;
        if (article != null) {
            data = new HashMap<>();
            data.put("a.action", "F10 Search Result - Click");
            data.put("app.event.name", "F10 Search Result - Click");
            data.put("app.click.position", "F10");
            data.put("app.click.subposition", "Suche");
            data.put("app.click.element", "Ergebnis-klick");
            String articleId = article.getArticleId();
            // The label is trimmed and added only when the id is non-empty.
            if (articleId != null && articleId.length() > 0) {
                data.put("app.click.label", articleId.trim());
            }
        }
        mAdobeTrack.trackAction(data);
    }


    /**
     * Both overloads need the article's page and that page's PDF document, because the document id
     * goes into the view name. This overload passes a null resort to the path builder.
     */
    public void trackArticlePage(FAZHtmlArticle article) {
        if (article != null && article.getPage() != null && article.getPage().getPdfDocument() != null) {
            String sectionString = IVWTackingManager.buildArticleTrackingPath(article, null);
            String viewName = sectionString + "_" + article.getPage().getPdfDocument().getId() + "_" + article.getUniqueId();

            if (mLastTrackView == null || !mLastTrackView.equalsIgnoreCase(viewName)) {
                mIOMBTrack.trackView(sectionString);
                mIVWTrack.logViewAppeared(sectionString);
                mAdobeTrack.trackState(AdobeTrackingManger.buildHtmlArticleData(article));
                mLocalyticsTrack.trackArticleView();

                mLastTrackView = viewName;
            }
        }
    }

    /**
     * Same as the single-argument overload except that resortName is passed to
     * IVWTackingManager.buildArticleTrackingPath, which can change the section path and thus the
     * dedup key.
     */
    public void trackArticlePage(FAZHtmlArticle article, String resortName) {
        if (article != null && article.getPage() != null && article.getPage().getPdfDocument() != null) {
            String sectionString = IVWTackingManager.buildArticleTrackingPath(article, resortName);
            String viewName = sectionString + "_" + article.getPage().getPdfDocument().getId() + "_" + article.getUniqueId();

            if (mLastTrackView == null || !mLastTrackView.equalsIgnoreCase(viewName)) {
                mIOMBTrack.trackView(sectionString);
                mIVWTrack.logViewAppeared(sectionString);
                mAdobeTrack.trackState(AdobeTrackingManger.buildHtmlArticleData(article));
                mLocalyticsTrack.trackArticleView();

                mLastTrackView = viewName;
            }
        }
    }

    public void trackArchiveClick(String archive) {

    }

    public void trackAuthorsView(boolean fromSearchResults) {

        // Only the Adobe screen name and category differ between opening from search results and
        // from the search screen.
        if (fromSearchResults) {
            //analytics
            Map<String, Object> data = AdobeTrackingManger.buildSectionData("Suchergebnisse - Meine Autoren", "sonstige");
            mAdobeTrack.trackState(data);
        } else {
            //analytics
            Map<String, Object> data = AdobeTrackingManger.buildSectionData("F10 Suche - Meine Autoren", "F10 Suche");
            mAdobeTrack.trackState(data);
        }
    }

    public void trackBookmarkAction(TMGSArticle article) {
        Map<String, Object> data = AdobeTrackingManger.buildEventData("Suchseite merken", null);
        mAdobeTrack.trackAction(data);
    }

    public void trackBookmarkArticle(PdfMedia.PdfArticleJson article, boolean toAdd) {
        Map<String, Object> data = AdobeTrackingManger.buildEventData("Artikel merken", null);
        mAdobeTrack.trackAction(data);
        mLocalyticsTrack.trackBookmark();
    }

    /**
     * fromToolbar swaps the Adobe event label, and Localytics always records a bookmark. isPDF and
     * article do not affect the data sent.
     */
    public void trackBookmarkArticlePage(FAZHtmlArticle article, boolean isPDF, boolean fromToolbar) {
        String eventAction = "In-Article merken";
        if (fromToolbar)
            eventAction = "Toolbar ";
        Map<String, Object> data = AdobeTrackingManger.buildEventData(eventAction, null);
        mAdobeTrack.trackAction(data);
        mLocalyticsTrack.trackBookmark();
    }

    public void trackBookmarkPdf(Issue issue, PdfMedia pdf, int pageIndex, boolean isBookmarked) {
        Map<String, Object> data = AdobeTrackingManger.buildEventData("Ressortseite merken", null);
        mAdobeTrack.trackAction(data);
        mLocalyticsTrack.trackBookmark();
    }

    public void trackCloseArticle() {

    }

    public void trackHtmlResortClick(String resort) {
        // The event data is seeded with the last tracked view name, then fixed header-navigation
        // click keys are set on top of it, with the resort as label.
        Map<String, Object> data = AdobeTrackingManger.buildEventData(mLastTrackView, null);
        data.put("a.action", "Header Ressort Klick");
        data.put("app.event.name", "Header Ressort Klick");
        data.put("app.click.position", "Header");
        data.put("app.click.subposition", "Navigation");
        data.put("app.click.element", "Hauptressort");
        data.put("app.click.label", resort);
        mAdobeTrack.trackAction(data);
    }

    public void trackIssueAction(Issue issue, IssueAction action, String resortTitleText) {
        // A null issue or action sends nothing.
        if (issue != null && action != null) {
            String dataAction = null;
            switch (action) {
                case ActionBuy:
                    dataAction = "Kaufen";
                    break;
                case ActionDownload:
                    dataAction = "Herunterladen";
                    break;
                case ActionOpen:
                    dataAction = "Öffnen";
                    break;
                case ActionUpdate:
                    dataAction = "Aktualisieren";
                    break;
                case ActionNone:
                default:
                    break;
            }

            // ActionNone maps to no label, so it sends no Adobe event. Only ActionOpen also
            // reaches Localytics.
            if (dataAction != null) {
                Map<String, Object> data = AdobeTrackingManger.buildContentConsumptionData(issue, dataAction);
                mAdobeTrack.trackAction(data);
            }

            if (action == IssueAction.ActionOpen) {
                mLocalyticsTrack.issueOpened(issue);
            }

        }
    }

    public void trackMenuAction(String itemText) {

    }

    public void trackOpenAuthors() {
        mLocalyticsTrack.trackOpenAuthors();
    }

    public void trackOpenSearchFromKiosk() {
        mLocalyticsTrack.trackOpenSearchFromKiosk();
    }

    public void trackOpenSearchFromReader() {
        Map<String, Object> data = AdobeTrackingManger.buildEventData("Suche öffnen", null);
        mAdobeTrack.trackAction(data);
        mLocalyticsTrack.trackOpenSearchFromReader();
    }

    public void trackOpenTopics() {
        mLocalyticsTrack.trackOpenTopics();
    }

    /**
     * Logs straight to the INFOnline session of type SZM instead of going through the IVW wrapper.
     */
    public void trackOrientationChange() {
        IOLSessionType sessionType = IOLSessionType.SZM;
        IOLSession session = IOLSession.getSessionForType(sessionType);
        session.logEvent(new IOLDeviceOrientationEvent(IOLDeviceOrientationEvent.IOLDeviceOrientationEventType.Changed));
    }

    public void trackPayment(PurchaseTag tag, Issue issue, String sellerID) {
        // tag must be non-null, since mSkuItem is read first. Adjust revenue, using the SKU price
        // and currency with a tag derived from group and product, is sent only when a SKU item and
        // an issue exist. Localytics is called in every case.
        if (tag.mSkuItem != null && issue != null) {
            double price = tag.mSkuItem.getPriceVal();
            String currency = tag.mSkuItem.getCurrencyCode();
            mAdjustTrack.trackRevenue(AdjustTrackingManager.getCompletedTag(issue.getGroup(), tag.getAboProduct()), price, currency);
        }

        mLocalyticsTrack.paymentFinished(tag, issue, sellerID);
    }

    public void trackPaywallBuyClick(AboProduct aboProduct, Issue issue, String sellerID) {
        // Without both product and issue, no tracker is called. The product name comes from the
        // SKU description and is added only when a SKU is present, while the product id is always
        // added.
        if(aboProduct != null && issue != null) {
            String adoActionString = "Paywall Click";
            Map<String, Object> data = AdobeTrackingManger.buildEventData(adoActionString, null);

            if(aboProduct.getSku() != null) {
                data.put("app.product.name", aboProduct.getSku().getDescription());
            }
            data.put("app.product.sku", aboProduct.getProductId());
            mAdobeTrack.trackAction(data);


            Group group = issue.getGroup();

            mAdjustTrack.trackEvent(AdjustTrackingManager.getStartTag(group, aboProduct));
            mLocalyticsTrack.paymentStarted(aboProduct, issue, sellerID);
        }
    }

    public void trackPaywallShow() {
        Map<String, Object> data = AdobeTrackingManger.buildEventData("Paywall View", null);
        mAdobeTrack.trackAction(data);
        // Adjust receives a fixed event string here, just as trackUserLogin and trackUserLogout
        // send their own fixed strings.
        mAdjustTrack.trackEvent("ain3zo");
    }

    public void trackPaywallDatenshutz() {

    }

    public void trackPaywallNutzungs() {

    }

    public void trackPdf(Issue issue, PdfMedia pdf, int pageIndex) {
        // pageIndex is 1-based: values of 0 or less send nothing, and page n reads media list n -
        // 1.
        if (issue != null && pdf != null && pageIndex > 0) {
            String resortName = null;
            List<PdfMedia.PdfMediaItem> pdfItems = pdf.getMediaForPage(pageIndex - 1);
            if (pdfItems != null) {
                // The loop stops at the first article entry with a non-empty category. If none has
                // one, resortName keeps the last article's null or empty value and the resort
                // segment is left out of the path.
                for (PdfMedia.PdfMediaItem item : pdfItems) {
                    if (item instanceof PdfMedia.PdfArticleJson) {
                        if (FAZUserIssuesPolicy.isWOCHE(issue.getGroup())) {
                            resortName = ArticleHelper.getCategory((PdfMedia.PdfArticleJson) item);
                        } else {
                            resortName = ArticleHelper.getMainCategory((PdfMedia.PdfArticleJson) item);
                        }
                        if (resortName != null && resortName.length() > 0) {
                            break;
                        }
                    }
                }
            }

            List<String> sectionElements = new ArrayList<>();
            
            String groupName;
            if (FAZUserIssuesPolicy.isFAZ(issue.getGroup())) {
                groupName = "faz";
            } else if (FAZUserIssuesPolicy.isFAS(issue.getGroup())) {
                groupName = "fas";
            } else if (FAZUserIssuesPolicy.isWOCHE(issue.getGroup())) {
                groupName = "woche";
            } else {
                // Unlike trackArticle, this branch calls getName() on the group without a null
                // check.
                groupName = issue.getGroup().getName().toLowerCase(Locale.getDefault());
            }
            if (groupName != null && groupName.length() > 0) {
                sectionElements.add(groupName);
            }
            sectionElements.add("epaper");
            sectionElements.add("ressort");
            if (resortName != null && resortName.length() > 0) {
                sectionElements.add(resortName.toLowerCase(Locale.getDefault()));
            }

            String sectionString = TextUtils.join("_", sectionElements);
            sectionString = sectionString.replaceAll("  ", " ").replaceAll(" ", ".");

            // The view name uses the page number instead of an article id, for example
            // "fas_epaper_ressort_sport_42_3" for page 3 of issue 42. Unlike the article views,
            // Localytics is not told about page views.
            String viewName = sectionString + "_" + issue.getId() + "_" + pageIndex;
            
            if (mLastTrackView == null || !mLastTrackView.equalsIgnoreCase(viewName)) {
                mIOMBTrack.trackView(sectionString);
                mIVWTrack.logViewAppeared(sectionString);
                mAdobeTrack.trackState(AdobeTrackingManger.buildPageData(issue, pdf, pageIndex));
                mLastTrackView = viewName;
            }

        }
    }

    public void trackPodcastAction(boolean autoplay) {
        String adoActionString = "Podcast Button Pressed";
        if(autoplay) {
            adoActionString = "Podcast Autoplay";
        }

        Map<String, Object> data = AdobeTrackingManger.buildEventData(adoActionString, null);
        mAdobeTrack.trackAction(data);
    }

    public void trackPreviewClick(Issue issue, String article, int pagenr) {

        // Page numbers above 0 are appended: "Titel" with page 3 becomes "Titel | Seite 3", and a
        // null article becomes "Seite 3". Page 0 leaves article unchanged.
        if (pagenr > 0) {
            if (article != null) {
                article += " | Seite " + pagenr;
            } else {
                article = "Seite " + pagenr;
            }
        }
        Map<String, Object> data = AdobeTrackingManger.buildEventData("Ressort-Übersicht Seite Klick", article);
        mAdobeTrack.trackAction(data);
    }

    public void trackPreviewOfIssue(Issue issue) {
        Map<String, Object> data = AdobeTrackingManger.buildEventData("Ressort-Übersicht", null);
        mAdobeTrack.trackAction(data);
    }

    /**
     * The push is always logged to IVW. The return value is whatever Localytics reports for the
     * push payload.
     */
    public boolean trackPushEvent(Map<String, String> pushtext) {
        //analytics
        mIVWTrack.logPushReceived();
        if (mLocalyticsTrack.trackPushEvent(pushtext)) {
            return true;
        }
        return false;
    }

    public void trackPushForGroup(String groupAbr, boolean toAdd) {
        //analytics
    }

    public void trackPushForTopic(TMGSTopicFolder topicFolder, boolean toAdd) {
        mLocalyticsTrack.trackPushForTopic(topicFolder, toAdd);
    }

    public void trackRecherche() {
        Map<String, Object> data = AdobeTrackingManger.buildEventData("Recherche", null);
        mAdobeTrack.trackAction(data);
    }

    /**
     * Uses the gallery path builder with no gallery or label. The view name adds the document id
     * and the page's unique id.
     */
    public void trackRessortPage(FAZHtmlPage htmlPage) {
        if (htmlPage != null && htmlPage.getPdfDocument() != null) {
            String sectionString = IVWTackingManager.buildGalleryTrackingPath(htmlPage, null, null);
            String viewName = sectionString + "_" + htmlPage.getPdfDocument().getId() + "_" + htmlPage.getUniqueId();

            if (mLastTrackView == null || !mLastTrackView.equalsIgnoreCase(viewName)) {
                mIOMBTrack.trackView(sectionString);
                mIVWTrack.logViewAppeared(sectionString);
                mAdobeTrack.trackState(AdobeTrackingManger.buildHtmlPageData(htmlPage));
                mLastTrackView = viewName;
            }
        }

    }

    /**
     * Gallery and photo label only shape the section path. So different photos on one page give
     * different view names, and each is reported, while the Adobe state data is built from the
     * page alone.
     */
    public void trackRessortPage(FAZHtmlPage htmlPage, FAZHtmlPictureGallery gallery, String gallPhotolabel) {
        if (htmlPage != null && htmlPage.getPdfDocument() != null) {
            String sectionString = IVWTackingManager.buildGalleryTrackingPath(htmlPage, gallery, gallPhotolabel);
            String viewName = sectionString + "_" + htmlPage.getPdfDocument().getId() + "_" + htmlPage.getUniqueId();

            if (mLastTrackView == null || !mLastTrackView.equalsIgnoreCase(viewName)) {
                mIOMBTrack.trackView(sectionString);
                mIVWTrack.logViewAppeared(sectionString);
                mAdobeTrack.trackState(AdobeTrackingManger.buildHtmlPageData(htmlPage));
                mLastTrackView = viewName;
            }
        }
    }

    public void trackSearchPhrase(String phrase) {
        mAdobeTrack.trackAction(AdobeTrackingManger.buildEventData("Internal Search", phrase));
        mLocalyticsTrack.trackSearch(phrase);
    }

    public void trackSearchView(boolean fromSearchResults) {

        if (fromSearchResults) {
            //analytics
            Map<String, Object> data = AdobeTrackingManger.buildSectionData("Suchergebnisse", "sonstige");
            mAdobeTrack.trackState(data);
        } else {
            //analytics
            Map<String, Object> data = AdobeTrackingManger.buildSectionData("F10 Suche", "F10 Suche");
            mAdobeTrack.trackState(data);
        }
    }

    /**
     * Builds the Adobe map directly instead of using a helper. The element is added only when
     * non-null, but the label is always added, even as null.
     */
    public void trackSessionClick(String action, String position, String subposition, String element, String label) {
        Map<String, Object> data = new HashMap<>();
        data.put("a.action", action);
        data.put("app.click.position", position);
        data.put("app.click.subposition", subposition);
        if (element != null) {
            data.put("app.click.element", element);
        }
        data.put("app.click.label", label);

        mAdobeTrack.trackAction(data);
    }

    public void trackSessionView(String action) {
        // Uses the last tracked view as the section name, which is null before any view has been
        // recorded, and overrides a.action with the given action.
        Map<String, Object> data = AdobeTrackingManger.buildSectionData(mLastTrackView, "sonstige");
        data.put("a.action", action);
        mAdobeTrack.trackState(data);
    }

    public void trackSettingArticlesEnabled(boolean articlesOnly) {
        String label = articlesOnly ? "Ja" : "Nein";
        mAdobeTrack.trackAction(AdobeTrackingManger.buildEventData("Artikelansicht PDF", label));
    }

    public void trackSettingAutoDelete(boolean autoDelete) {
        String label = autoDelete ? "Ja" : "Nein";
        mAdobeTrack.trackAction(AdobeTrackingManger.buildEventData("Automatisches Löschen nach 14 Tagen", label));
    }

    public void trackSettingAutoDownload(boolean autoDownload) {
        String label = autoDownload ? "Ja" : "Nein";
        mAdobeTrack.trackAction(AdobeTrackingManger.buildEventData("Ausgaben Auto- Download", label));
    }

    public void trackSettingCoupon(String coupon) {
        mAdobeTrack.trackAction(AdobeTrackingManger.buildEventData("Aktivierungscode absenden", coupon));
    }

    public void trackShareArticle(PdfMedia.PdfArticleJson article, ShareHelper.ShareTo shareTo) {
        Map<String, Object> data = AdobeTrackingManger.buildEventData("Toolbar Social Media Share", null);
        mAdobeTrack.trackAction(data);
        mLocalyticsTrack.trackShare();
    }

    public void trackShareArticlePage(FAZHtmlArticle article, ShareHelper.ShareTo shareTo, boolean fromToolbar) {
        String eventAction = "In-Article Social Media Share";
        if (fromToolbar)
            eventAction = "Toolbar Social Media Share";
        Map<String, Object> data = AdobeTrackingManger.buildEventData(eventAction, null);
        mAdobeTrack.trackAction(data);
        mLocalyticsTrack.trackShare();
    }

    public void trackSharePdf(Issue issue, PdfMedia pdf, int pageIndex, ShareHelper.ShareTo shareTo) {
        Map<String, Object> data = AdobeTrackingManger.buildEventData("Social Media Share", null);
        mAdobeTrack.trackAction(data);
        mLocalyticsTrack.trackShare();
    }

    public void trackTextSizePopup() {
        Map<String, Object> data = AdobeTrackingManger.buildEventData("Schriftgröße", null);
        mAdobeTrack.trackAction(data);
    }

    /**
     * Localytics always gets the topic. The Adobe map is built only for a non-null topic, and the
     * element label depends on both flags; for example, isAuthor true and isFollowTopic false
     * gives "Autor nicht mehr folgen".
     */
    public void trackTopicAction(String topic, boolean isFollowTopic, boolean isAuthor) {

        //analytics
        mLocalyticsTrack.trackTopicAction(topic, isFollowTopic);
        Map<String, Object> data = null;
        if (topic != null) {
            data = new HashMap<>();
            data.put("a.action", "F10 Suchelement Interaktion");
            data.put("app.event.name", "F10 Suchelement Interaktion");
            data.put("app.click.position", "F10");
            data.put("app.click.subposition", "Suchelement Interaktion");
            if (isAuthor) {
                data.put("app.click.element", isFollowTopic ? "Autor folgen" : "Autor nicht mehr folgen");
            } else {
                data.put("app.click.element", isFollowTopic ? "Thema folgen" : "Thema nicht mehr folgen");
            }
            // An empty topic keeps the event but omits the label. Otherwise the label is the name
            // that FAZTMGSManager shows for the topic.
            if (topic.length() > 0) {
                data.put("app.click.label", FAZTMGSManager.getDisplayedNameForTopic(topic));
            }
        }
        mAdobeTrack.trackAction(data);
    }

    public void trackTopicsView(boolean fromSearchResults) {

        if (fromSearchResults) {
            //analytics
            Map<String, Object> data = AdobeTrackingManger.buildSectionData("Suchergebnisse - Meine Themen", "sonstige");
            mAdobeTrack.trackState(data);
        } else {
            //analytics
            Map<String, Object> data = AdobeTrackingManger.buildSectionData("F10 Suche - Meine Themen", "F10 Suche");
            mAdobeTrack.trackState(data);
        }

    }

    public void trackTTSAction() {
        Map<String, Object> data = AdobeTrackingManger.buildEventData("Text to Speech", null);
        mAdobeTrack.trackAction(data);
    }

    public void trackTTSPlayback(@NotNull P4PAudioItem item, int playOffsetKB) {
        mLocalyticsTrack.trackTTSPlayback(item, playOffsetKB);
    }

    /**
     * IOMB and IVW record every login attempt with its result. Adobe, Localytics and Adjust are
     * told only about successful logins, and Adobe's label depends on whether the login came from
     * the paywall.
     */
    public void trackUserLogin(boolean isPaywall, boolean success) {
        //analytics
        mIOMBTrack.loginStateChanged(success);
        mIVWTrack.logLoginResult(success);


        if (success) {
            String adoActionString = "Normal Login";
            if (isPaywall) {
                adoActionString = "Paywall Login";
            }

            Map<String, Object> data = AdobeTrackingManger.buildEventData(adoActionString, null);
            mAdobeTrack.trackAction(data);
            mLocalyticsTrack.trackUserLogin();
            mAdjustTrack.trackEvent("u8p41g");
        }
    }

    public void trackUserLogout() {
        //analytics
        mIOMBTrack.logoutPerformed();
        mIVWTrack.logLogout();
        mAdjustTrack.trackEvent("weyajl");

        mLocalyticsTrack.trackUserLogout();
    }

    public void trackView(String view) {
        // Null or empty names are ignored. Here the view name is the section string itself, with
        // no ids added, and it is checked against the same mLastTrackView as the article and page
        // views.
        if (view != null && view.length() != 0) {
            if (mLastTrackView == null || !mLastTrackView.equalsIgnoreCase(view)) {
                mIOMBTrack.trackView(view);
                mIVWTrack.logViewAppeared(view);
                mAdobeTrack.trackState(AdobeTrackingManger.buildSectionData(view, "sonstige"));
                mLastTrackView = view;
            }
        }
    }

    public void triggerInAppMessage(String messageName) {

        mLocalyticsTrack.triggerInappMessage(messageName);
    }
}

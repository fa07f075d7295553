/*
 * Connects the app's event bus and its purchase, download, topic, search and login hooks to
 * Localytics, sending tagged events and keeping user profile attributes current. The constructor
 * sets up the library, applies the stored privacy opt-out, installs PushNotificationCustomizer and
 * subscribes to four named events. uiEvent then sends each event to onLoginChanged,
 * updatePayments, updateAppId or updateTopics. Any other event that carries a ready ZipDir is
 * treated as a finished download. Set-valued profile attributes are synced against the last values
 * sent, which are kept in the "Localytics" SharedPreferences file, so only additions and removals
 * reach the library. The public track, issue and payment methods are called directly; each builds
 * a string attribute map and tags one event.
 */
package com.obnomex.app.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.obnomex.app.FAZApp;
import com.obnomex.app.model.FAZExternalAbo;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.tmgs.FAZTMGSManager;
import com.obnomex.audio.content.P4PAudioItem;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.BundleProduct;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.p4p.policies.access.AccessItem;
import com.obnomex.p4p.policies.access.AccessModel;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.p4p.policies.storage.download.zip.ZipDir;
import com.obnomex.p4p.tmgs.TMGSArticle;
import com.obnomex.p4p.tmgs.TMGSTopicFolder;
import com.obnomex.util.CryptoUtil;
import com.obnomex.util.SimpleGMTDateFormat;
import com.localytics.androidx.AnalyticsListener;
import com.localytics.androidx.Localytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Tracks issue, purchase, topic and login events and user profile attributes
 * with Localytics.
 */
public class LocalyticsManager implements EvReceiver, AnalyticsListener {

    /**
     * Does nothing; all setup happens in the constructor.
     */
    public void start() {

    }

    /**
     * Each instance registers itself both as the library's analytics listener and as a receiver
     * for four event names. Every instance therefore gets these callbacks.
     */
    public LocalyticsManager(Application application) {

        // Initialize the Localytics Library
        Localytics.autoIntegrate(application);
        Localytics.setAnalyticsListener(this);
        Localytics.setTestModeEnabled(false);
        // The opt-out is applied before anything is tagged, using the consent-aware rule in
        // isTrackingDisabled.
        Localytics.setPrivacyOptedOut(isTrackingDisabled());
        Localytics.setMessagingListener(new PushNotificationCustomizer(application));

        // These are the four names that uiEvent dispatches by name. Download-state events are
        // registered per issue in issueDownloadStarted and reach the fallback branch of uiEvent.
        EV.register("EvExternalAboStateUpdated", this);
        EV.register("evDocAccessUpdated", this);
        EV.register("evAppIdChanged", this);
        EV.register("EV_TOPIC_FOLDERS_UPDATED", this);

    }

    /**
     * Builds the attribute map shared by download and view events. pre completes the date key, so
     * "Downloaded" gives "Date Downloaded", which issueDownloadFinished reads back. A null issue
     * yields an empty map.
     */
    private Map<String, String> createAttributes(Issue issue, String pre) {
        Map<String, String> ret = new HashMap<String, String>();
        if (issue == null) {
            return ret;
        }

        // Check all issues if this is free probe
        String issueType = null;

        // "Demo" takes precedence when any access item covering the issue's group and release date
        // is a probe subscription. Without an access model, items or a probe item, the group
        // decides.
        if (App.get().getAccessPolicy().getAccessModel() != null) {
            List<AccessItem> items = App.get().getAccessPolicy()
                    .getAccessModel().getItems(issue.getGroupId(),
                            issue.getReleaseDateFull());
            if (items != null && items.size() > 0) {
                for (AccessItem item : items) {
                    if (item.isProbeAbo()) {
                        issueType = "Demo";
                        break;

                    }
                }
            }
        }

        // Group tests run in a fixed order and the first match wins. An unrecognized group falls
        // back to its own name. A null group leaves the type null, so no "Edition Type" key is
        // written.
        if (issueType == null) {
            Group g = issue.getGroup();
            if (FAZUserIssuesPolicy.isFAZ(g)) {
                issueType = "FAZ";
            } else if (FAZUserIssuesPolicy.isWOCHE(g)) {
                issueType = "Woche";
            } else if (FAZUserIssuesPolicy.isFAS(g)) {
                issueType = "FAS";
            } else if (FAZUserIssuesPolicy.isFAQ(g)) {
                issueType = "FAQ";
            } else {
                if (g != null) {
                    issueType = g.getName();
                }
            }
        }

        if (issueType != null) {
            ret.put("Edition Type", issueType);
        }

        // Only "pdf" and "html" file types, in any case, get an "Edition Format"; any other type
        // omits the key.
        if (issue.getFiletype().equalsIgnoreCase("pdf")) {
            ret.put("Edition Format", "E-Paper");

        } else if (issue.getFiletype().equalsIgnoreCase("html")) {
            ret.put("Edition Format", "Multimedia");

        }
        // Date of the tracked action
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
        // The action date is the current time formatted as yyyy-MM-dd in the default time zone.
        // The key is "Date " followed by pre.
        ret.put("Date " + pre, df.format(new Date()));
        // The numeric id is turned into a string by concatenation with an empty string.
        ret.put("Edition ID", "" + issue.getId());
        SimpleDateFormat dfEditionName = new SimpleDateFormat(
                "EEEE, dd.MM.yyyy", Locale.GERMAN);
        // Formats the release date with a German weekday name followed by dd.MM.yyyy.
        ret.put("Edition Name",
                dfEditionName.format(issue.getReleaseDateFull()));
        return ret;
    }

    /**
     * Subscribes to the issue's own dir-update event. When that event later carries a ZipDir in
     * READY state, uiEvent looks the issue up and calls issueDownloadFinished.
     */
    public void issueDownloadStarted(Issue issue) {
        // Listen for the issue dir update to track the finished download
        if (issue == null) {
            return;
        }

        EV.register(issue.getIssueDirUpdateEvent(), this);

    }

    /**
     * Picks the event name with the same probe test as createAttributes. A probe item among those
     * covering the issue selects the demo-download event. No access model, no items or no probe
     * item all select "Edition Downloaded".
     */
    public void issueDownloadFinished(Issue issue) {
        if (issue == null) {
            return;
        }

        String source;

        if (App.get().getAccessPolicy().getAccessModel() != null) {
            List<AccessItem> items = App.get().getAccessPolicy()
                    .getAccessModel().getItems(issue.getGroupId(),
                            issue.getReleaseDateFull());
            if (items != null && items.size() > 0) {
                boolean isProbe = false;
                for (AccessItem item : items) {
                    if (item.isProbeAbo()) {
                        isProbe = true;
                        break;
                    }
                }
                if (isProbe) {
                    source = "Demo Edition / First free Edition in Kiosk Downloaded";
                } else {
                    source = "Edition Downloaded";
                }
            } else {
                source = "Edition Downloaded";
            }
        } else {
            source = "Edition Downloaded";
        }

        // pre is "Downloaded", so the date lands under "Date Downloaded". Both profile attributes
        // below are read from this map, so they match the tagged event exactly.
        Map<String, String> attrs = createAttributes(issue, "Downloaded");
        Localytics.tagEvent(source, attrs);

        Localytics.setProfileAttribute("Last Edition Downloaded Name",
                attrs.get("Edition Name"));
        Localytics.setProfileAttribute("Last Edition Downloaded Date",
                attrs.get("Date Downloaded"));
    }

    /**
     * Only the very first session sets the subscribed dimension and tags a login or logout. Later
     * changes come through onLoginChanged, trackUserLogin and trackUserLogout.
     */
    @Override
    public void localyticsSessionWillOpen(boolean isFirstSessionEver,
            boolean isFirstSessionOfVersion, boolean isUpgrade) {

        if (isFirstSessionEver) {

            ExternalAbo abo = App.get().getAccessPolicy()
                    .getFirstValidExternalAbo();
            // A null external subscription counts as not subscribed.
            boolean isAbo = (abo == null ? false : abo.isValid());
            if (isAbo) {

                // Custom dimension 0 holds the subscribed flag as "Yes" or "No". The same index is
                // written by onLoginChanged, trackUserLogin and trackUserLogout.
                Localytics.setCustomDimension(0, "Yes");

                Localytics.tagCustomerLoggedIn(null, "Native", null);
            } else {
                Localytics.setCustomDimension(0, "No");
                Localytics.tagCustomerLoggedOut(null); // optional token
            }

        }

    }

    /**
     * Aligns dimension 0 and the customer id with the first valid external subscription. Runs on
     * EvExternalAboStateUpdated and again at the end of updatePayments.
     */
    private void onLoginChanged() {
        ExternalAbo extAbo = App.get().getAccessPolicy()
                .getFirstValidExternalAbo();
        boolean isAbo = (extAbo == null ? false : extAbo.isValid());
        // Only an FAZExternalAbo supplies login data. A valid subscription of any other type goes
        // to the else branch and clears the customer id.
        if (isAbo && extAbo instanceof FAZExternalAbo) {
            // Customer login
            Localytics.setCustomDimension(0, "Yes");

            FAZExternalAbo fazExternalAbo = (FAZExternalAbo) extAbo;
            String customerID = fazExternalAbo.getCurrentSsoIDHash();

            // Prefers the stored SSO id hash. Failing that, it uses the MD5 of the login name.
            // With neither available, the id stays null.
            if (customerID == null) {
                // localytics demands md5 hash of SSO ID for this
                String login = fazExternalAbo.getCurrentLogin();
                customerID = (login != null) ? CryptoUtil
                        .calculateMD5(login) : null;
            }
            // A null or empty id clears the customer id instead of sending an empty string.
            if (customerID != null && customerID.length() > 0) {
                Localytics.setCustomerId(customerID);
            } else {
                Localytics.setCustomerId(null);
            }

        } else {
            // Customer Logout
            Localytics.setCustomDimension(0, "No");
            Localytics.setCustomerId(null);
        }
    }

    /**
     * The session-close, session-open and event-tagged callbacks take no action here; they only
     * complete the AnalyticsListener interface.
     */
    @Override
    public void localyticsSessionWillClose() {

    }

    @Override
    public void localyticsSessionDidOpen(boolean isFirstSessionEver,
            boolean isFirstSessionOfVersion, boolean isUpgrade) {

    }

    @Override
    public void localyticsDidTagEvent(String eventName, Map<String, String> attributes,
            long customerValueIncrease) {

    }

    /**
     * Recomputes subscription end dates, purchase counts and the two set attributes from the
     * access model. It is triggered by evDocAccessUpdated. It returns without sending anything
     * until the access model, the app state and its PDF places are all available.
     */
    private void updatePayments() {

        // Track subscription end dates, purchase counts and subscriber types
        AccessModel accessModel = App.get().getAccessPolicy().getAccessModel();
        AppState state = App.get().getState();

        if (accessModel == null
                || state == null
                || state.getPdfPlaces() == null) {
            return;
        }

        // Each SimpleDateFormat here is created per call rather than shared.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);

        // Each category keeps one latest end date and one has-subscription flag. A later end date
        // replaces an earlier one; for example, items ending in March and June leave June.
        Date bundleEndDate = null;
        Date fazEndDate = null;
        Date fasEndDate = null;
        Date wocheEndDate = null;
        Date faqEndDate = null;

        boolean hasFAZAbo = false;
        boolean hasFASAbo = false;
        boolean hasWocheAbo = false;
        boolean hasFAQAbo = false;

        // First pass: only real subscriptions count, so non-subscription items, probe
        // subscriptions and coupons are skipped.
        for (final AccessItem item : accessModel.getItems()) {
            if (!item.isAbo()) {
                continue;
            }
            if (item.isProbeAbo()) {
                continue;
            }
            if (item.isCoupon()) {
                continue;
            }

            Date endDate = item.getEndDate();

            Group group = state.getPdfPlaces().findMainGroupById(item.getGroupId());

            // Bundle membership is checked by product id before any group test. A bundle item sets
            // both the FAS and FAZ flags but updates only the bundle end date, never the
            // per-publication dates.
            if (state.getBundleProducts() != null
                    && state.getBundleProducts().getProductForId(item.getProductId()) != null) {

                if (bundleEndDate == null || endDate.after(bundleEndDate)) {
                    bundleEndDate = endDate;
                }

                // The bundle counts as FAS and FAZ offer
                hasFASAbo = true;
                hasFAZAbo = true;
                continue;
            }

            // The continue after each match puts an item in at most one category. An item whose
            // main group matches none is ignored.
            if (FAZUserIssuesPolicy.isFAZ(group)) {
                if (fazEndDate == null || endDate.after(fazEndDate)) {
                    fazEndDate = endDate;
                }
                hasFAZAbo = true;
                continue;
            }

            if (FAZUserIssuesPolicy.isWOCHE(group)) {
                if (wocheEndDate == null || endDate.after(wocheEndDate)) {
                    wocheEndDate = endDate;
                }
                hasWocheAbo = true;
                continue;
            }

            if (FAZUserIssuesPolicy.isFAS(group)) {
                if (fasEndDate == null || endDate.after(fasEndDate)) {
                    fasEndDate = endDate;
                }
                hasFASAbo = true;
                continue;
            }

            if (FAZUserIssuesPolicy.isFAQ(group)) {
                if (faqEndDate == null || endDate.after(faqEndDate)) {
                    faqEndDate = endDate;
                }
                hasFAQAbo = true;
                continue;
            }

        }

        // Current Kombi Subscription End Date = Latest date
        if (bundleEndDate != null) {
            // End dates are sent only when found. Nothing here deletes an attribute whose category
            // is now empty.
            Localytics.setProfileAttribute("Current Kombi Subscription End Date", dateFormat.format(bundleEndDate));
        }
        // Current FAZ Subscription End Date= -- latest date
        if (fazEndDate != null) {
            Localytics.setProfileAttribute("Current FAZ Subscription End Date", dateFormat.format(fazEndDate));
        }
        if (fasEndDate != null) {
            // Current FAS Subscription End Date = -- latest date
            Localytics.setProfileAttribute("Current FAS Subscription End Date", dateFormat.format(fasEndDate));
        }
        if (wocheEndDate != null) {
            // Current Woche Subscription End Date= -- latest date
            Localytics.setProfileAttribute("Current Woche Subscription End Date", dateFormat.format(wocheEndDate));
        }
        if (faqEndDate != null) {
            // Current FAQ Subscription End Date= -- latest date
            Localytics.setProfileAttribute("Current FAQ Subscription End Date", dateFormat.format(faqEndDate));
        }

        // -- totalcount
        int fazCount = 0;
        int fasCount = 0;
        int wocheCount = 0;
        int faqCount = 0;

        // Second pass counts purchased single issues per publication, skipping coupons and probe
        // items. Each document is looked up in the PDF places; unknown documents and unmatched
        // groups are not counted. All four counts are then sent, zero included.
        for (final AccessItem item : accessModel.getItems()) {
            if (!item.isSingleDoc()) {
                continue;
            }
            if (item.isCoupon()) {
                continue;
            }
            // Ignore probe abo
            if (item.isProbeAbo()) {
                continue;
            }

            Issue issue = state.getPdfPlaces().findDocumentById(item.getDocId());
            if (issue != null) {
                Group g = issue.getGroup();
                if (FAZUserIssuesPolicy.isFAZ(g)) {
                    fazCount++;
                } else if (FAZUserIssuesPolicy.isWOCHE(g)) {
                    wocheCount++;
                } else if (FAZUserIssuesPolicy.isFAS(g)) {
                    fasCount++;
                } else if (FAZUserIssuesPolicy.isFAQ(g)) {
                    faqCount++;
                }
            }

        }

        // Total Editions Purchased = -- totalcount
        Localytics.setProfileAttribute("Total FAZ Editions Purchased", fazCount);
        Localytics.setProfileAttribute("Total FAS Editions Purchased", fasCount);
        Localytics.setProfileAttribute("Total Woche Editions Purchased", wocheCount);
        Localytics.setProfileAttribute("Total FAQ Editions Purchased", faqCount);

        // Subscriber Type gets "in-app-purchaser" when any paid single issue or subscription item
        // covers the current moment, and "faz abonnent" for a valid external subscription. It gets
        // "none" only when neither applies.
        Set<String> subscribers = new HashSet<String>();

        Set<String> iapOffers = new HashSet<String>();

        // The loop stops at the first covering item, since the value is added only once.
        for (final AccessItem item : accessModel.getItems()) {
            if (!item.isSingleDoc() && !item.isAbo()) {
                continue;
            }
            if (item.isCoupon()) {
                continue;
            }
            if (item.isProbeAbo()) {
                continue;
            }

            if (item.containsDate(new Date())) {
                subscribers.add("in-app-purchaser");
                break;
            }
        }

        ExternalAbo extAbo = App.get().getAccessPolicy().getFirstValidExternalAbo();
        boolean isAbo = (extAbo == null ? false : extAbo.isValid());
        if (isAbo) {
            subscribers.add("faz abonnent");
        }

        if (subscribers.size() == 0) {
            subscribers.add("none");
        }

        // The previously sent sets live in the "Localytics" preferences file. A missing key reads
        // as an empty set, so on the first run every current value is added and nothing is
        // removed.
        final SharedPreferences prefs = App.get().getPreferences("Localytics");
        final SharedPreferences.Editor editor = prefs.edit();
        final Set<String> subscribersOld = prefs.getStringSet("LocalyticsSubscriberType", new HashSet<String>());
        final Set<String> iapOffersOld = prefs.getStringSet("LocalyticsOfferType", new HashSet<String>());

        // Had IAP Offer comes from the first-pass flags, so a bundle alone yields both "FAS" and
        // "FAZ". "NONE" is written when no flag is set.
        if (hasFASAbo) {
            iapOffers.add("FAS");
        }
        if (hasFAZAbo) {
            iapOffers.add("FAZ");
        }
        if (hasWocheAbo) {
            iapOffers.add("WOCHE");
        }
        if (hasFAQAbo) {
            iapOffers.add("FAQ");
        }
        if (iapOffers.size() == 0) {
            iapOffers.add("NONE");
        }

        // Diff against the stored set. For example, old {none} and new {in-app-purchaser} add
        // "in-app-purchaser" and remove "none", leaving everything else untouched.
        for (String subscription : subscribers) {
            if (!subscribersOld.contains(subscription)) {
                Localytics.addProfileAttributesToSet("Subscriber Type", new String[]{subscription});
            }
        }
        for (String subscription : subscribersOld) {
            if (!subscribers.contains(subscription)) {
                Localytics.removeProfileAttributesFromSet("Subscriber Type", new String[]{subscription});
            }
        }

        for (String subscription : iapOffers) {
            if (!iapOffersOld.contains(subscription)) {
                Localytics.addProfileAttributesToSet("Had IAP Offer", new String[]{subscription});
            }
        }
        for (String subscription : iapOffersOld) {
            if (!iapOffers.contains(subscription)) {
                Localytics.removeProfileAttributesFromSet("Had IAP Offer", new String[]{subscription});
            }
        }

        // The new sets are saved after the add and remove calls, so the next run diffs against
        // what was just sent. apply writes asynchronously.
        editor.putStringSet("LocalyticsSubscriberType", subscribers);
        editor.putStringSet("LocalyticsOfferType", iapOffers);
        editor.apply();

        // Login state and the app id are refreshed on every access update as well.
        onLoginChanged();

        updateAppId();

    }

    /**
     * Mirrors the author and topic monitor lists into counts and set attributes. Triggered by
     * EV_TOPIC_FOLDERS_UPDATED; it returns early when the manager or its folder list is null.
     */
    public void updateTopics() {
        // Get Authors
        if (FAZTMGSManager.get() == null
                || FAZTMGSManager.get().getTopicFolders() == null) {
            return;
        }

        // The call with true feeds the author attributes and the call with false feeds the topic
        // attributes, the same split used by trackOpenAuthors and trackOpenTopics.
        List<TMGSTopicFolder> allAuthors = FAZTMGSManager.get()
                .getTopicFolders(true);
        List<TMGSTopicFolder> allTopics = FAZTMGSManager.get()
                .getTopicFolders(false);

        SharedPreferences prefs = App.get().getPreferences("Localytics");
        SharedPreferences.Editor editor = prefs.edit();

        // Preferences are written only if at least one list was non-null, so a null list leaves
        // its stored set as it was.
        boolean persistChanges = false;

        if (allAuthors != null) {
            persistChanges = true;

            Localytics.setProfileAttribute("Number of author monitors",
                    allAuthors.size());


            // Only folders with a non-empty display name become set entries, and duplicate names
            // collapse into one. The count sent above can therefore exceed the set size.
            Set<String> authorsIs = new HashSet<String>();
            Set<String> authorsOld = prefs.getStringSet("LocalyticsAuthors", new HashSet<String>());
            for (TMGSTopicFolder folder : allAuthors) {
                String name = folder.getDisplayedName();
                if (name != null && name.length() > 0) {
                    authorsIs.add(name);
                }
            }

            // Differences are batched into one add call and one remove call, each skipped when
            // empty.
            List<String> toRemove = new ArrayList<String>();
            List<String> toAdd = new ArrayList<String>();
            for (String author : authorsIs) {
                if (!authorsOld.contains(author)) {
                    toAdd.add(author);
                }
            }
            for (String author : authorsOld) {
                if (!authorsIs.contains(author)) {
                    toRemove.add(author);
                }
            }
            if (toAdd.size() > 0) {
                Localytics.addProfileAttributesToSet("Author monitor terms", toAdd.toArray(new String[toAdd.size()]));
            }
            if (toRemove.size() > 0) {
                Localytics.removeProfileAttributesFromSet("Author monitor terms", toRemove.toArray(new String[toRemove.size()]));
            }
            editor.putStringSet("LocalyticsAuthors", authorsIs);

        } else {
            // A null list reports zero monitors but leaves both the stored set and the remote set
            // values unchanged.
            Localytics.setProfileAttribute("Number of author monitors", 0);
        }

        // Same diffing for topics, under separate preference and attribute keys.
        if (allTopics != null) {
            persistChanges = true;

            Localytics.setProfileAttribute("Number of topic monitors",
                    allTopics.size());

            Set<String> topicsIs = new HashSet<String>();
            Set<String> topicsOld = prefs.getStringSet("LocalyticsTopics", new HashSet<String>());
            for (TMGSTopicFolder folder : allTopics) {
                String name = folder.getDisplayedName();
                if (name != null && name.length() > 0) {
                    topicsIs.add(name);
                }
            }


            List<String> toRemove = new ArrayList<String>();
            List<String> toAdd = new ArrayList<String>();
            for (String topic : topicsIs) {
                if (!topicsOld.contains(topic)) {
                    toAdd.add(topic);
                }
            }
            for (String topic : topicsOld) {
                if (!topicsIs.contains(topic)) {
                    toRemove.add(topic);
                }
            }
            if (toAdd.size() > 0) {
                Localytics.addProfileAttributesToSet("Topic monitor terms", toAdd.toArray(new String[toAdd.size()]));
            }
            if (toRemove.size() > 0) {
                Localytics.removeProfileAttributesFromSet("Topic monitor terms", toRemove.toArray(new String[toRemove.size()]));
            }
            editor.putStringSet("LocalyticsTopics", topicsIs);

        } else {
            Localytics.setProfileAttribute("Number of topic monitors", 0);
        }

        if (persistChanges) {
            editor.apply();
        }
    }

    /**
     * Event names are compared ignoring case. An unmatched name is treated as a possible download
     * update: only a ZipDir payload is examined and any other payload is ignored. Always returns
     * true.
     */
    @Override
    public boolean uiEvent(String event, Object data) {
        if (event == null) {
            return true;
        }
        if (event.equalsIgnoreCase("EvExternalAboStateUpdated")) {
            // Update Ext Abo, Sub ...
            onLoginChanged();

        } else if (event.equalsIgnoreCase("evDocAccessUpdated")) {
            // Update Payments
            updatePayments();
        } else if (event.equalsIgnoreCase("evAppIdChanged")) {
            // Update App ID
            updateAppId();
        } else if (event.equalsIgnoreCase("EV_TOPIC_FOLDERS_UPDATED")) {
            updateTopics();
        } else {
            // Other
            if (data instanceof ZipDir) {
                // Download state changed
                ZipDir dl = (ZipDir) data;

                // Only READY counts as finished. The issue id is resolved through the PDF places,
                // and an unknown id tags nothing.
                if (dl.getStatus() == IssueDir.READY) {
                    // download finished
                    int issueId = dl.getIssueId();
                    Issue issue = App
                            .get()
                            .getState()
                            .getPdfPlaces()
                            .findDocumentById(issueId);
                    if (issue != null) {

                        issueDownloadFinished(issue);
                    }

                }

            }
        }

        return true;
    }

    /**
     * Mirrors issueDownloadFinished for viewing: the same probe test chooses the event name, and
     * the attributes use "Viewed".
     */
    public void issueOpened(Issue issue) {
        if (issue == null) {
            return;
        }
        String source;
        if (App.get().getAccessPolicy().getAccessModel() != null) {
            List<AccessItem> items = App.get().getAccessPolicy()
                    .getAccessModel().getItems(issue.getGroupId(),
                            issue.getReleaseDateFull());
            if (items != null && items.size() > 0) {
                boolean isProbe = false;
                for (AccessItem item : items) {
                    if (item.isProbeAbo()) {
                        isProbe = true;
                        break;
                    }
                }
                if (isProbe) {
                    // Demo Edition / First free Edition in Kiosk Viewed
                    source = "Demo Edition / First free Edition in Kiosk Viewed";
                } else {
                    source = "Edition Viewed";
                }
            } else {
                source = "Edition Viewed";
            }
        } else {
            source = "Edition Viewed";
        }

        // pre is "Viewed", so the date key is "Date Viewed", which the last-viewed profile
        // attribute below reads.
        Map<String, String> attrs = createAttributes(issue, "Viewed");

        Localytics.tagEvent(source, attrs);

        Localytics.setProfileAttribute("Last Edition Viewed Name",
                attrs.get("Edition Name"));
        Localytics.setProfileAttribute("Last Edition Viewed Date",
                attrs.get("Date Viewed"));


    }

    /**
     * A null term is sent as an empty string, so the event always carries "Search Term".
     */
    public void trackSearch(String term) {
        term = (term == null ? "" : term);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Search Term", term);
        Localytics.tagEvent("Search topics", params);
    }

    /**
     * Requires both a tag and an issue; the product comes from the tag's subscription product.
     */
    public void paymentFinished(PurchaseTag tag, Issue issue, String source) {
        // created base parameters
        if (tag == null) {
            return;
        }
        if (issue == null) {
            return;
        }

        AboProduct product = tag.getAboProduct();
        Map<String, String> params = createPaymentDictionary(product, issue,
                source);

        // Tag event
        final String event;
        // A period above 1 selects the subscription event, so a period of 1 or less counts as a
        // single-issue purchase.
        if (product.getSubscribtionPeriod() > 1) {
            event = "Subscription Purchase Complete";
        } else {
            event = "Single Issue Purchase Complete";
        }
        Localytics.tagEvent(event, params);
    }

    /**
     * Uses the same event rule as paymentFinished, tagging Start instead of Complete.
     */
    public void paymentStarted(AboProduct product, Issue issue, String source) {
        // Find correct event
        if (product == null) {
            return;
        }
        if (issue == null) {
            return;
        }

        Map<String, String> params = createPaymentDictionary(product, issue,
                source);

        // Tag event
        final String event;
        if (product.getSubscribtionPeriod() > 1) {
            event = "Subscription Purchase Start";
        } else {
            event = "Single Issue Purchase Start";
        }
        Localytics.tagEvent(event, params);
    }

    /**
     * Builds the attribute map shared by purchase start and completion. Each block adds one
     * attribute, and null or empty values are left out.
     */
    private Map<String, String> createPaymentDictionary(AboProduct product,
                                                        Issue issue, String source) {
        // created base parameters
        Map<String, String> params = new HashMap<String, String>();
        {
            // The purchase date uses SimpleGMTDateFormat, unlike the view and download dates,
            // which use SimpleDateFormat.
            SimpleGMTDateFormat fmt = new SimpleGMTDateFormat("yyyy-MM-dd",
                    Locale.GERMAN);
            params.put("Date Purchased", fmt.format(new Date()));
        }
        {

            if (source != null && source.length() > 0) {
                params.put("Source", source);
            }

            // Kombi for bundles, else the publication
            Group publicationGroup = issue.getGroup();
            String product_name = null;
            // A bundle product is always "Kombi" whatever the issue's group. Otherwise the group
            // tests run in the same order as in createAttributes, falling back to the group name.
            if (product instanceof BundleProduct) {
                product_name = "Kombi";
            } else if (FAZUserIssuesPolicy.isFAZ(publicationGroup)) {
                product_name = "FAZ";
            } else if (FAZUserIssuesPolicy.isWOCHE(publicationGroup)) {
                product_name = "Woche";
            } else if (FAZUserIssuesPolicy.isFAS(publicationGroup)) {
                product_name = "FAS";
            } else if (FAZUserIssuesPolicy.isFAQ(publicationGroup)) {
                product_name = "FAQ";
            } else {
                if (publicationGroup != null) {
                    product_name = publicationGroup.getName();
                }
            }

            if (product_name != null && product_name.length() > 0) {
                params.put("Product", product_name);
            }

        }

        {
            ExternalAbo extAbo = App.get().getAccessPolicy()
                    .getFirstValidExternalAbo();
            boolean isAbo = (extAbo == null ? false : extAbo.isValid());

            if (isAbo) {
                // Customer login
                params.put("Logged In", "Yes");

            } else {
                params.put("Logged In", "No");
            }
        }

        {
            // "Special Offer" when the product id contains "special" in any case; see
            // isProductSpecialOffer.
            params.put("Type",
                    (isProductSpecialOffer(product) ? "Special Offer"
                            : "Standard Offer"));
        }

        {
            String sku = product.getProductId();
            if (sku != null && sku.length() > 0) {
                params.put("SKU", sku);
            }
        }
        // Add "Subscriber Type" to the set
        {

            // Uses the same subscriber test as updatePayments but with different labels, joined
            // with commas. Both conditions give "In-App Purchaser,FAZ-Abonnent"; neither gives
            // "Free".
            List<String> subscribers = new ArrayList<String>();

            AccessModel accessModel = App.get().getAccessPolicy()
                    .getAccessModel();

            if (accessModel != null) {
                // a currently valid kiosk purchase makes him a paying user

                for (final AccessItem item : accessModel.getItems()) {
                    if (!item.isSingleDoc() && !item.isAbo()) {
                        continue;
                    }
                    if (item.isCoupon()) {
                        continue;
                    }
                    // Ignore probe abo
                    if (item.isProbeAbo()) {
                        continue;
                    }

                    if (item.containsDate(new Date())) {
                        subscribers.add("In-App Purchaser");
                        break;
                    }
                }
            }

            ExternalAbo extAbo = App.get().getAccessPolicy()
                    .getFirstValidExternalAbo();
            boolean isAbo = (extAbo == null ? false : extAbo.isValid());
            if (isAbo) {
                subscribers.add("FAZ-Abonnent");
            }

            if (subscribers.size() == 0) {
                subscribers.add("Free");
            }

            params.put("Subscriber Type",
                    TextUtils.join(",", subscribers));
        }

        {
            // Subscriptions get a "Term". Periods of 7, 30, 90 and 365 map to fixed names, and any
            // other period becomes the number plus " Days", so 14 gives "14 Days". Single issues
            // get the formatted release date under "Issue" instead.
            if (product.getSubscribtionPeriod() > 1) {
                String name = null;
                if (product.getSubscribtionPeriod() == 7) {
                    name = "1 Week";
                } else if (product.getSubscribtionPeriod() == 30) {
                    name = "1 Month";
                } else if (product.getSubscribtionPeriod() == 90) {
                    name = "1 Quarter";
                } else if (product.getSubscribtionPeriod() == 365) {
                    name = "1 Year";
                } else {
                    name = product.getSubscribtionPeriod() + " Days";
                }
                if (name != null && name.length() > 0) {
                    params.put("Term", name);
                }
            } else {

                SimpleGMTDateFormat fmt = new SimpleGMTDateFormat("EEEE, dd.MM.yyyy", Locale.GERMAN);
                String name = fmt.format(issue.getReleaseDateFull());
                if (name != null && name.length() > 0) {
                    params.put("Issue", name);
                }
            }
        }

        return params;
    }


    public void triggerInappMessage(String message) {
        Localytics.triggerInAppMessage(message);
    }


    public void onPushTokenReceived(String token) {
        Localytics.setPushRegistrationId(token);
    }


    /**
     * Records the push as received first. Returns true if the library handled the message, or if
     * the data has "localyticsUninstallTrackingPush" equal to "true" in any case. Null data or any
     * exception gives false.
     */
    public boolean trackPushEvent(Map<String, String> data) {
        Localytics.tagPushReceivedEvent(data);

        try {
            if (Localytics.handleFirebaseMessage(data)) {
                return true;
            }

            if (data != null) {
                String value = data.get("localyticsUninstallTrackingPush");
                return value != null && value.equalsIgnoreCase("true");
            }

        } catch (Exception e) {
            // Ignore
        }

        return false;
    }

    public void onNewIntent(Activity activity, Intent intent) {
        Localytics.onNewIntent(activity, intent);
    }

    /**
     * A null product or product id is never a special offer.
     */
    private boolean isProductSpecialOffer(AboProduct mProduct) {
        String productId = mProduct == null ? null : mProduct.getProductId();
        boolean isSpecialOffer = productId != null
                && productId.toLowerCase().contains("special");
        return isSpecialOffer;
    }

    /**
     * With consent management on, tracking stays disabled until the "prefLOCALYTICSTrackingOn"
     * preference exists and is true. Otherwise the decision is delegated to FAZTrackingManager.
     */
    public boolean isTrackingDisabled() {
        if (ConsentManager.get().isConsentEnabled()) {
            final SharedPreferences defaultPrefs = App.get()
                    .getDefaultPreferences();

            return defaultPrefs.contains("prefLOCALYTICSTrackingOn") ? !defaultPrefs
                    .getBoolean("prefLOCALYTICSTrackingOn", false) : true;

        } else {
            return FAZTrackingManager.get().isTrackingDisabled();
        }
    }

    /**
     * With consent management on, stores the enabled state, which is the inverse of isDisabled. If
     * the stored value already matches, it returns early without calling the library. Without
     * consent management, nothing is stored.
     */
    public void setTrackingDisabled(boolean isDisabled) {

        if (ConsentManager.get().isConsentEnabled()) {
            final SharedPreferences defaultPrefs = App.get()
                    .getDefaultPreferences();
            final SharedPreferences.Editor defaultPrefsEditor = defaultPrefs.edit();

            boolean prefsContainLocalytics = defaultPrefs
                    .contains("prefLOCALYTICSTrackingOn");
            if (!prefsContainLocalytics) {
                // The first call always writes the preference, whatever the current library state.
                boolean disabledCurrentSetting = !isDisabled;
                // for the first time, set the default
                defaultPrefsEditor.putBoolean(
                        "prefLOCALYTICSTrackingOn", disabledCurrentSetting).apply();
            } else {
                boolean priorPrefSetting = defaultPrefs.getBoolean(
                        "prefLOCALYTICSTrackingOn", false);
                boolean currentSetting = !isDisabled;

                if (currentSetting == priorPrefSetting) {
                    // nothing changing, just return
                    return;
                }

                // otherwise, they have changed the setting and we need to
                // save that as well
                defaultPrefsEditor
                        .putBoolean(
                                "prefLOCALYTICSTrackingOn", currentSetting)
                        .apply();

            }

        }
        // Reached whenever the preference changed or was first written, or when consent management
        // is off.
        Localytics.setPrivacyOptedOut(isDisabled);

    }

    public void trackArticleView() {
        Localytics.tagEvent("Article View");
    }

    public void trackShare() {
        Localytics.tagEvent("Teilen");
    }

    public void trackBookmark() {
        Localytics.tagEvent("Merken");
    }

    /**
     * Only the open action with a non-null article is tracked, and title and author default to
     * empty strings. Issue attributes follow the same group and file type rules as
     * createAttributes, but the keys start with "Issue" and the date is the release date.
     */
    public void trackArticleAction(TMGSArticle article, FAZTrackingManager.IssueAction action) {

        if (action == FAZTrackingManager.IssueAction.ActionOpen) {
            if (article != null) {

                final HashMap<String, String> params = new HashMap<String, String>();

                {
                    String title = article.getProperty("title");
                    params.put("Title", (title == null ? "" : title));
                }
                {
                    String title = article.getProperty("author");
                    params.put("Author", (title == null ? "" : title));
                }

                Issue issue = article.getIssue();
                if (issue != null) {

                    Group g = issue.getGroup();
                    String issueType = null;
                    if (FAZUserIssuesPolicy.isFAZ(g)) {
                        issueType = "FAZ";
                    } else if (FAZUserIssuesPolicy.isWOCHE(g)) {
                        issueType = "Woche";
                    } else if (FAZUserIssuesPolicy.isFAS(g)) {
                        issueType = "FAS";
                    } else if (FAZUserIssuesPolicy.isFAQ(g)) {
                        issueType = "FAQ";
                    } else {
                        if (g != null) {
                            issueType = g.getName();
                        }
                    }

                    // The value is null when the group is null; HashMap accepts null values.
                    params.put("Issue Type", issueType);

                    if (issue.getFiletype().equalsIgnoreCase("pdf")) {
                        params.put("Issue Format", "E-Paper");

                    } else if (issue.getFiletype().equalsIgnoreCase("html")) {
                        params.put("Issue Format", "Multimedia");

                    }

                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
                    params.put("Issue Date", df.format(issue.getReleaseDateFull()));
                }
                Localytics.tagEvent("Article viewed from Monitor", params);
            }
        }
    }

    /**
     * Counts topic folders at call time; a null manager or list reports "0".
     */
    public void trackOpenTopics() {
        int count = 0;
        if (FAZTMGSManager.get() != null) {
            List<TMGSTopicFolder> allTopics = FAZTMGSManager.get().getTopicFolders(false);
            count = (allTopics != null) ? allTopics.size() : 0;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Number of topics set", "" + count);

        Localytics.tagEvent("Open My Topics", params);
    }

    /**
     * Same as trackOpenTopics, but for author folders.
     */
    public void trackOpenAuthors() {
        int count = 0;
        if (FAZTMGSManager.get() != null) {
            List<TMGSTopicFolder> allAuthors = FAZTMGSManager.get().getTopicFolders(true);
            count = (allAuthors != null) ? allAuthors.size() : 0;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Number of authors set", "" + count);

        Localytics.tagEvent("Open My Authors", params);
    }

    /**
     * @param enable if true enable else disable
     */
    public void trackPushForTopic(TMGSTopicFolder topic, boolean enable) {
        // The key is "Author Term" or "Topic Term" depending on FAZTMGSManager.isAuthorTopic. A
        // null topic or empty name still tags the event, with no attributes.
        HashMap<String, String> params = new HashMap<String, String>();

        if (topic != null) {

            final String topicTerm = topic.getDisplayedName();

            if (topicTerm != null && topicTerm.length() > 0) {
                final boolean isAuthor = FAZTMGSManager.isAuthorTopic(topic);
                final String type = isAuthor ? "Author Term" : "Topic Term";

                params.put(type, topicTerm);
            }
        }

        Localytics.tagEvent(enable ? "Enable Push" : "Disable Push", params);
    }

    /**
     * Track Topic Add or Remove
     *
     * @param enable If true track add, else remove
     */
    public void trackTopicAction(String topic, boolean enable) {
        // Takes the raw topic string. The attribute value is the looked-up display name, or empty
        // when none is found.
        HashMap<String, String> params = new HashMap<String, String>();

        boolean isAuthor = FAZTMGSManager.isAuthorTopic(topic);
        String type = isAuthor ? "Author Term" : "Topic Term";

        {
            String displayedName = FAZTMGSManager
                    .getDisplayedNameForTopic(topic);
            params.put(type, (displayedName == null ? "" : displayedName));
        }

        {
            // One of four event names, chosen by add or delete and by author or topic.
            String event = null;
            {
                if (enable) {
                    if (isAuthor) {
                        event = "Add Author Monitor";
                    } else {
                        event = "Add Topic Monitor";
                    }
                } else {
                    // disable
                    if (isAuthor) {
                        event = "Delete Author Monitor";
                    } else {
                        event = "Delete Topic Monitor";
                    }
                }
            }

            // push service state -- (true | false)
            boolean topicPushState = FAZApp.get().getPushMessagesPolicy()
                    .getTopicPushState(topic);

            // The push state is read from the push messages policy at call time.
            params.put("Push Enabled", (topicPushState ? "yes" : "no"));

            Localytics.tagEvent(event, params);
        }
    }

    /**
     * Track TTS playback
     */
    public void trackTTSPlayback(P4PAudioItem audioItem, int source) {
        // An empty or null GUID, title or category is left out.
        HashMap<String, String> params = new HashMap<String, String>();

        // “ID” – follow GUID if it's possible.
        // “Title”
        // 'Category'
        // 'Source' playlist or article view


        String id = audioItem.getGuid();
        if (id != null && id.length() > 0) {
            params.put("ID", id);
        }
        {
            CharSequence title = audioItem.getTitle();
            if (title != null && title.length() > 0) {
                params.put("Title", title.toString());
            }
        }
        {
            CharSequence ressort = audioItem.getRessort();
            if (ressort != null && ressort.length() > 0) {
                params.put("Category", ressort.toString());
            }
        }
        // Source 0 means article view and 1 means playlist; any other value omits "Source".
        if (source == 0) {
            params.put("Source", "article view");
        } else if (source == 1) {
            params.put("Source", "playlist");
        }

        Localytics.tagEvent("TTS played", params);
    }

    /**
     * Tags login or logout from the current external subscription and sets dimension 0 to match.
     * It does not touch the customer id; onLoginChanged sets that.
     */
    public void trackUserLogin() {
        ExternalAbo extAbo = App.get().getAccessPolicy()
                .getFirstValidExternalAbo();
        boolean isAbo = (extAbo == null ? false : extAbo.isValid());
        if (isAbo) {
            // Customer login
            Localytics.setCustomDimension(0, "Yes");

            Localytics.tagCustomerLoggedIn(null, "Native", null);

        } else {
            // Customer Logout
            Localytics.tagCustomerLoggedOut(null); // optional token
            Localytics.setCustomDimension(0, "No");
        }
    }

    /**
     * Logs out unconditionally, whatever the subscription state.
     */
    public void trackUserLogout() {

        Localytics.tagCustomerLoggedOut(null); // optional token
        Localytics.setCustomDimension(0, "No");
    }

    /**
     * Both search-screen events share one name and differ only in "Source".
     */
    public void trackOpenSearchFromKiosk() {
        // When a user views the search screen from the launch screen.
        // event (“Open search screen”, {“Source”:”Home”})

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Source", "Home");
        Localytics.tagEvent("Open search screen", params);
    }

    public void trackOpenSearchFromReader() {
        // When a user views the search screen from an issue.
        // event (“Open search screen”, {“Source”:”Issue”})

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Source", "Issue");
        Localytics.tagEvent("Open search screen", params);
    }

    /**
     * Sends the user id policy's app id as "AppID". If the id is null or empty, or any step of the
     * lookup throws, it deletes the attribute instead.
     */
    public void updateAppId() {
        try {
            String appId = App.get().getUserIdPolicy().getUserId().appId;
            if (appId != null && appId.length() > 0) {


                Localytics.setProfileAttribute("AppID", appId);
            } else {
                Localytics.deleteProfileAttribute("AppID");
            }
        } catch (Throwable e) {

            Localytics.deleteProfileAttribute("AppID");
        }
    }
}

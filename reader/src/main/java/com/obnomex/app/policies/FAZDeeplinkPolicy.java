/*
 * Routes incoming deeplink URIs to app actions: library, bookmark, search, settings and login
 * screens, issue format preferences, in-app web views, product purchases, and opening or
 * downloading issues. handleDeeplink turns the URI's host and path segments into a list and tests
 * it against patterns in a fixed order. It answers TRUE or FALSE for a matched pattern and null
 * when none matches. Requests that arrive before the app state and its pdf places exist are kept
 * in fields and retried when evAppInitDone reaches uiEvent. Purchases and issue openings then
 * continue through events registered on demand: SKU loading, purchase results, document access and
 * issue directory updates.
 */
package com.obnomex.app.policies;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.obnomex.app.FAZApp;
import com.obnomex.app.LoginFragment;
import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.app.ThemeSucheFragment;
import com.obnomex.app.gui.BaseActivity;
import com.obnomex.app.gui.BaseActivityPopupProvider;
import com.obnomex.app.htmlreader.HtmlActivity;
import com.obnomex.app.model.DeeplinkHelper;
import com.obnomex.app.model.FAZExternalAbo;
import com.obnomex.app.pdfreader.SimplePdfActivity;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.core.UIRunnableAction;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.BundleProduct;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.p4p.policies.deeplinks.DeeplinkPolicy;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.uilib.P4PPopupRatingManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registered with EV for evAppInitDone at construction; the other event names are registered only
 * when a purchase, an access check or a download needs their result, and uiEvent dispatches on the
 * event name.
 */
public class FAZDeeplinkPolicy extends DeeplinkPolicy implements EvReceiver {

    /**
     * Set when a review link arrives before the rating manager exists, so that evAppInitDone can
     * show the dialog later.
     */
    private boolean mShouldOpenReviewDialog = false;

    /**
     * Product id kept while app state, pdf places or access policy are still missing; retried on
     * evAppInitDone.
     */
    private String mProductIdToBuy = null;
    /**
     * Product and issue of the purchase in flight, set by peformBuy and cleared once a purchase
     * result for the same product id arrives.
     */
    private AboProduct mProductToBuy = null;
    private Issue mIssueToBuy = null;

    /**
     * Issue action string kept until app state and pdf places exist.
     */
    private String mIssueActionPending = null;
    /**
     * Issue, article id and sender of the open request that access and directory events may still
     * complete; cleared once the issue is actually opened.
     */
    private Issue mIssueOpenPending = null;
    private String mArticleIdOpenPending = null;
    private Object mSenderPending = null;

    /**
     * Full deeplink URI stored by the download pattern when app state is not ready, replayed by
     * handlePendingDeeplink.
     */
    private String mPendingDeeplink = null;

    public FAZDeeplinkPolicy() {
        EV.register("evAppInitDone", this);
    }

    /**
     * Called after a directory update for the pending issue; it opens the issue only once access
     * is granted and its directory status is IssueDir.READY, otherwise the pending fields wait for
     * a later update. The current activity is passed only when it is a P4PBaseActivity, and
     * performOpenIssue does nothing with a null activity.
     */
    private void checkAutoOpenIssue() {
        if (mIssueOpenPending == null)
            return;
        P4PBaseActivity activity = (App.get().getCurrentActivity() instanceof P4PBaseActivity) ? App.get().getCurrentActivity() : null;
        if (mIssueOpenPending.hasAccess() && mIssueOpenPending.getDir().getStatus() == IssueDir.READY) {
            performOpenIssue(activity, mIssueOpenPending, mArticleIdOpenPending, mSenderPending);
        }
    }

    /**
     * Called after document access changes; it needs only access, because performOpenIssue itself
     * decides between opening, a popup and a download from the directory status.
     */
    private void checkAutoOpenIssueBought() {
        if (mIssueOpenPending == null)
            return;
        P4PBaseActivity activity = (App.get().getCurrentActivity() instanceof P4PBaseActivity) ? App.get().getCurrentActivity() : null;
        if (mIssueOpenPending.hasAccess()) {
            performOpenIssue(activity, mIssueOpenPending, mArticleIdOpenPending, mSenderPending);
        }
    }

    /**
     * Chooses a group and issue for the product id, then either loads the product's SKU first or
     * starts the purchase directly.
     */
    private void peformBuy(String productId) {
        // Without app state, pdf places or access policy the id is remembered and uiEvent calls
        // this again on evAppInitDone.
        if (App.get().getState() == null || App.get().getState().getPdfPlaces() == null || App.get().getAccessPolicy() == null) {
            mProductIdToBuy = productId;
            return;
        }

        List<Group> groups = App.get().getState().getPdfPlaces().findGroupsWithProduct(productId);
        // No group offers the product, so the remembered id is dropped and not retried.
        if (groups == null) {
            mProductIdToBuy = null;
            return;
        }

        Group selectedGroup = null;
        Issue selectedIssue = null;
        AboProduct selectedAboProduct = null;
        // The first group that has an AboProduct for this id and some latest issue wins; groups
        // without either are skipped.
        for (Group group : groups) {
            AboProduct aboProduct = group.getAboProductById(productId);
            if (aboProduct == null)
                continue;

            Issue latestDoc = group.getLatestDoc();
            // For a bundle the issue to buy against is the newest latest issue among all groups
            // that have the product, compared by full release date; e.g. two groups whose latest
            // issues are a day apart give the later one.
            if (aboProduct instanceof BundleProduct) {
                List<Group> allGroups = FAZApp.get().getState().getPdfPlaces().getGroups();

                for (Group tmpGroup : allGroups) {
                    if (tmpGroup.hasProduct(productId)) {
                        Issue tmpLatestDoc = tmpGroup.getLatestDoc();
                        if (tmpLatestDoc != null && (latestDoc == null || tmpLatestDoc.getReleaseDateFull().after(latestDoc.getReleaseDateFull()))) {
                            latestDoc = tmpLatestDoc;
                        }
                    }
                }
            }

            if (latestDoc == null)
                continue;

            selectedGroup = group;
            selectedIssue = latestDoc;
            selectedAboProduct = aboProduct;

            break;
        }

        // Nothing suitable to buy against: no purchase state is set.
        if (selectedIssue == null || selectedGroup == null)
            return;

        mProductToBuy = selectedAboProduct;
        mIssueToBuy = selectedIssue;

        // Without a SKU the price is loaded first; uiEvent resumes the purchase on
        // evAboProductSkuLoadingDone for the same product id.
        if (selectedAboProduct.getSku() == null) {
            EV.register("evAboProductSkuLoadingDone", this);
            selectedAboProduct.loadPrice();
        } else  {
            // Result events are registered before the purchase starts; uiEvent clears
            // mProductToBuy and mIssueToBuy when a result for this product arrives.
            EV.register("evPayLibPurchaseSuccess", this);
            EV.register("evPayLibPurchaseFailed", this);
            EV.register("evPayLibPurchaseCancelled", this);

            App.get().getAccessPolicy().purchase(selectedAboProduct, selectedIssue);
            FAZTrackingManager.get().trackPaywallBuyClick(selectedAboProduct, selectedIssue, "Localytics In-App Message");
        }
    }

    /**
     * Handles "open/issue/<id>" strings, optionally followed by "/article/<id>", and the three
     * latest* actions. Without app state or pdf places the action is kept for evAppInitDone;
     * otherwise it is cleared before any work, so an action that fails below is not retried.
     */
    private void performIssueAction(P4PBaseActivity activity, String action) {
        if (action == null) {
            return;
        }

        if (App.get().getState() == null || App.get().getState().getPdfPlaces() == null) {
            mIssueActionPending = action;
            return;
        }

        mIssueActionPending = null;

        if (action.startsWith("open/")) {
            int issueId;
            String articleId = null;
            try {
                // E.g. "open/issue/42/article/7" splits into [open, issue, 42, article, 7]: index
                // 2 gives issue id 42 and index 4 gives article id "7".
                String[] splitted = action.split("/");
                issueId = Integer.parseInt(splitted[2]);
                if (splitted.length > 3)
                    articleId = splitted[4];

                // Each top-level group and, when the id is absent there, its subgroups are
                // searched; a regional variant from FAZUserIssuesPolicy replaces the found issue
                // when one exists. The issue is recorded as pending so access and directory events
                // can finish opening it.
                List<Group> allGroups = App.get().getState().getPdfPlaces().getGroups();
                for (Group group : allGroups) {
                    Issue issue = group.getDocumentById(issueId);
                    if (issue == null && group.getSubGroups() != null) {
                        for (Group subGroup : group.getSubGroups()) {
                            issue = subGroup.getDocumentById(issueId);
                            if (issue != null)
                                break;
                        }
                    }
                    if (issue != null) {
                        Issue regionalIssue = FAZUserIssuesPolicy.getRegionalIssue(issue);
                        if (regionalIssue != null)
                            issue = regionalIssue;

                        mSenderPending = this;
                        mIssueOpenPending = issue;
                        mArticleIdOpenPending = articleId;
                        performOpenIssue(activity, issue, articleId, this);
                    }
                }
            } catch (Throwable t) {
                // A non-numeric id or a missing segment throws and ends here, where it is only
                // logged.
                Log.w("FAZDeeplinkPolicy", "Could not open issue for deeplink action: " + action, t);
            }
            return;
        }

        // Opens the latest issue, or its regional variant, of each group of the named newspaper
        // whose issue type is the one selected for that group. The pending fields are not set
        // here, so later events reopen it only if the same issue is already pending.
        List<Group> allGroups = App.get().getState().getPdfPlaces().getGroups();
        for (Group group : allGroups) {
            if ((FAZUserIssuesPolicy.isFAZ(group) && action.equalsIgnoreCase("latestfaz")) ||
                    (FAZUserIssuesPolicy.isFAS(group)) && action.equalsIgnoreCase("latestfas") ||
                    (FAZUserIssuesPolicy.isWOCHE(group) && action.equalsIgnoreCase("latestwoche"))) {
                if (FAZApp.get().getFAZUserIssuesPolicy().isSelectedTypeForGroup(group)) {
                    Issue latestDoc = group.getLatestDoc();
                    Issue regionalIssue = FAZUserIssuesPolicy.getRegionalIssue(latestDoc);
                    if (regionalIssue != null)
                        latestDoc = regionalIssue;
                    performOpenIssue(activity, latestDoc, null, this);
                }
            }
        }
    }

    /**
     * Returns false only when issue or activity is null; otherwise it starts a purchase, an open,
     * a popup or a download and returns true, with the outcome arriving later through events or
     * the issue action policy.
     */
    private boolean performOpenIssue(final P4PBaseActivity activity, final Issue issue, final String articleId, final Object sender) {
        if (issue == null || activity == null)
            return false;

        // Without access the purchase flow starts; for the pending issue evDocAccessUpdated lets
        // checkAutoOpenIssueBought continue once access arrives.
        if (!issue.hasAccess()) {
            if (mIssueOpenPending != null && issue.getId() == mIssueOpenPending.getId())
                EV.register("evDocAccessUpdated", this);
            App.get().getIssueActionPolicy().buyIssue(activity, issue, null, sender, articleId);
        } else {
            final int status = issue.getDir().getStatus();
            // Status 3 opens the issue directly, which completes the pending request, so its
            // fields are cleared.
            if (status == 3) {
                App.get().getIssueActionPolicy().openIssue(activity, issue, -1, false, sender, articleId);

                mArticleIdOpenPending = null;
                mIssueOpenPending = null;
                mSenderPending = null;
            } else if (status == 1 || status == 2) {
                if (activity instanceof BaseActivityPopupProvider)
                    ((BaseActivityPopupProvider) activity).showMissingIssueDownloadPopupFragment(issue, articleId, -1, mIssueOpenPending == null || issue.getId() != mIssueOpenPending.getId());
            } else {
                // Any other status leads to a download. When the sender is an HtmlActivity a popup
                // asks first, and the download starts only from its positive button.
                if (sender instanceof HtmlActivity) {
                    App.get().popups().newMsg(R.string.popup_download_mag_broken)
                            .setNegativeBtn(R.string.popup_download_header, null)
                            .setPositiveBtn(R.string.popup_open_header, new UIRunnableAction() {
                                @Override
                                public void runAction() {
                                    // Directory updates are watched only for the pending issue, so
                                    // checkAutoOpenIssue can open it once the download has made it
                                    // READY.
                                    if (mIssueOpenPending != null && issue.getId() == mIssueOpenPending.getId())
                                        EV.register("evIssueDirUpdate", FAZDeeplinkPolicy.this);
                                    App.get().getIssueActionPolicy().downloadIssue(issue, sender);
                                    if (sender instanceof BaseActivityPopupProvider)
                                        ((BaseActivityPopupProvider) sender).showMissingIssueDownloadPopupFragment(issue, articleId, -1, mIssueOpenPending == null || issue.getId() != mIssueOpenPending.getId());
                                }
                            }).show();
                } else {
                    // Same pending-issue check as in the popup action, applied directly when no
                    // confirmation is asked.
                    if (mIssueOpenPending != null && issue.getId() == mIssueOpenPending.getId())
                        EV.register("evIssueDirUpdate", this);
                    App.get().getIssueActionPolicy().downloadIssue(issue, sender);
                    if (sender instanceof BaseActivityPopupProvider)
                        ((BaseActivityPopupProvider) sender).showMissingIssueDownloadPopupFragment(issue, articleId, -1, mIssueOpenPending == null || issue.getId() != mIssueOpenPending.getId());
                }
            }
        }

        return true;
    }

    /**
     * Returns null when act is null or no pattern matches, TRUE or FALSE when one matched;
     * processDeeplinkImpl counts both as handled. Patterns are tried top to bottom and the first
     * that parses ends the search.
     */
    public Boolean handleDeeplink(Activity act, Uri uri) {
        if (act == null)
            return null;

        MainActivity mainActivity = (act instanceof MainActivity) ? (MainActivity) act : null;
        BaseActivity baseActivity = (act instanceof BaseActivity) ? (BaseActivity) act : null;

        // E.g. host "open" with path "/issue/42/article/7" gives [open, issue, 42, article, 7],
        // which is what the patterns and performIssueAction see.
        ArrayList<String> url = new ArrayList<String>();
        if (uri.getHost() != null && uri.getHost().length() > 0)
            url.add(uri.getHost());
        if (uri.getPathSegments() != null)
            url.addAll(uri.getPathSegments());

        Map<String, String> params = null;

        String lastPath = uri.getLastPathSegment();
        // A link whose last segment ends in ".pdf", in any letter case, is downloaded into the
        // online pdf cache and shown; when that reports failure or throws, the URI falls through
        // to the patterns below.
        if (lastPath != null && lastPath.toLowerCase(Locale.getDefault()).endsWith(".pdf")) {
            try {
                boolean pdfSucceed = SimplePdfActivity.downloadAndOpenPdf(act, uri.toString(), FAZApp.get().getOnlinePdfsCacheDir());
                if (pdfSucceed)
                    return Boolean.TRUE;
            } catch (Throwable ignored) {
            }
        }



        params = DeeplinkHelper.parseDeeplink(url, "meineausgaben(/:group)");
        if (params != null) {
            // Without a group, or with an unknown name, the library shows all groups. The names
            // are distinct, so at most one branch changes the type.
            FAZUserIssuesPolicy.GroupType groupType = FAZUserIssuesPolicy.GroupType.AllGroups;
            String group = params.get("group");
            if (group != null && group.equalsIgnoreCase("faz"))
                groupType = FAZUserIssuesPolicy.GroupType.FAZGroup;
            if (group != null && group.equalsIgnoreCase("fas"))
                groupType = FAZUserIssuesPolicy.GroupType.FASGroup;
            if (group != null && group.equalsIgnoreCase("woche"))
                groupType = FAZUserIssuesPolicy.GroupType.WOCHEGroup;
            if (group != null && group.equalsIgnoreCase("extras"))
                groupType = FAZUserIssuesPolicy.GroupType.BeilageGroup;
            if (group != null && group.equalsIgnoreCase("magazin"))
                groupType = FAZUserIssuesPolicy.GroupType.MagazinGroup;
            if (group != null && group.equalsIgnoreCase("metropol"))
                groupType = FAZUserIssuesPolicy.GroupType.MetropolGroup;
            else if (group != null && (group.equalsIgnoreCase("faq") || group.equalsIgnoreCase("quarterly")))
                groupType = FAZUserIssuesPolicy.GroupType.FAQGroup;

            // Screen changes need a MainActivity; without one the link still counts as handled.
            if (mainActivity != null) {
                mainActivity.goToLibraryFragment(false, groupType);
                baseActivity.hidePopups(false);
            }
            return Boolean.TRUE;
        }

        // IDFAdialogue is accepted and does nothing.
        params = DeeplinkHelper.parseDeeplink(url, "IDFAdialogue");
        if (params != null) {
            return Boolean.TRUE;
        }

        params = DeeplinkHelper.parseDeeplink(url, "bookmarks");
        if (params != null) {
            if (mainActivity != null) {
                mainActivity.goToMerkzettelFragment(false);
                baseActivity.hidePopups(false);
            }
            return Boolean.TRUE;
        }

        params = DeeplinkHelper.parseDeeplink(url, "search");
        if (params != null) {
            if (mainActivity != null) {
                mainActivity.goToThemensucheFragment(false, ThemeSucheFragment.ThemeSucheScreenType.Search);
                baseActivity.hidePopups(false);
            }
            return Boolean.TRUE;
        }

        params = DeeplinkHelper.parseDeeplink(url, "topics");
        if (params != null) {
            if (mainActivity != null) {
                mainActivity.goToThemensucheFragment(false, ThemeSucheFragment.ThemeSucheScreenType.Topics);
                baseActivity.hidePopups(false);
            }
            return Boolean.TRUE;
        }

        params = DeeplinkHelper.parseDeeplink(url, "authors");
        if (params != null) {
            if (mainActivity != null) {
                mainActivity.goToThemensucheFragment(false, ThemeSucheFragment.ThemeSucheScreenType.Authors);
                baseActivity.hidePopups(false);
            }
            return Boolean.TRUE;
        }

        params = DeeplinkHelper.parseDeeplink(url, "code");
        if (params != null) {
            if (mainActivity != null) {
                mainActivity.goToSettingsFragment(false, "code");
                baseActivity.hidePopups(false);
            }
            return Boolean.TRUE;
        }

        // Checked before the general profile pattern below. The group is lowercased with the
        // German locale, "all" adds the three newspaper groups, and any other name ends with
        // FALSE.
        params = DeeplinkHelper.parseDeeplink(url, "profile/format/:group/:type");
        if (params != null) {
            String tmpGroup = params.get("group");
            String tmpType = params.get("type");
            if (tmpGroup == null || tmpType == null)
                return Boolean.FALSE;

            tmpGroup = tmpGroup.toLowerCase(Locale.GERMAN);

            ArrayList<FAZUserIssuesPolicy.GroupType> groupTypes = new ArrayList<FAZUserIssuesPolicy.GroupType>();
            if (tmpGroup.equalsIgnoreCase("faz"))
                groupTypes.add(FAZUserIssuesPolicy.GroupType.FAZGroup);
            if (tmpGroup.equalsIgnoreCase("fas"))
                groupTypes.add(FAZUserIssuesPolicy.GroupType.FASGroup);
            if (tmpGroup.equalsIgnoreCase("woche"))
                groupTypes.add(FAZUserIssuesPolicy.GroupType.WOCHEGroup);
            if (tmpGroup.equalsIgnoreCase("all")) {
                groupTypes.add(FAZUserIssuesPolicy.GroupType.FAZGroup);
                groupTypes.add(FAZUserIssuesPolicy.GroupType.FASGroup);
                groupTypes.add(FAZUserIssuesPolicy.GroupType.WOCHEGroup);
            }

            if (groupTypes.size() == 0)
                return Boolean.FALSE;

            // "multimedia" stores the "html" issue type and "epaper" stores "pdf" for each listed
            // group; any other type changes nothing.
            if (tmpType.equalsIgnoreCase("multimedia")) {
                for (FAZUserIssuesPolicy.GroupType groupType : groupTypes) {
                    FAZApp.get().getFAZUserIssuesPolicy().setIssueType("html", groupType);
                }
            } else if (tmpType.equalsIgnoreCase("epaper")) {
                for (FAZUserIssuesPolicy.GroupType groupType : groupTypes) {
                    FAZApp.get().getFAZUserIssuesPolicy().setIssueType("pdf", groupType);
                }
            }

            return Boolean.FALSE;
        }

        params = DeeplinkHelper.parseDeeplink(url, "profile(/:subpage)");
        if (params != null) {
            String subpage = params.get("subpage");
            if (mainActivity != null) {
                mainActivity.goToSettingsFragment(false, subpage);
                baseActivity.hidePopups(false);
            }
            return Boolean.TRUE;
        }

        params = DeeplinkHelper.parseDeeplink(url, "notification/settings");
        if (params != null) {
            // Push settings open from act, whatever its type.
            FAZApp.get().getPushMessagesPolicy().openPushSettings(act);
            return Boolean.FALSE;
        }

        params = DeeplinkHelper.parseDeeplink(url, "login");
        if (params != null) {
            // When the first valid external abo is an FAZExternalAbo, no login fragment is shown;
            // neither is a second one when a LoginFragment is already among the attached
            // fragments.
            ExternalAbo externalAbo = App.get().getAccessPolicy().getFirstValidExternalAbo();
            boolean showLoginFragment = externalAbo instanceof FAZExternalAbo && externalAbo.isValid();
            if (showLoginFragment) {
                return Boolean.FALSE;
            }
            if (baseActivity != null) {
                List<Fragment> fragments = baseActivity.getSupportFragmentManager().getFragments();
                for (Fragment fragment : fragments) {
                    if (fragment instanceof LoginFragment)
                        return Boolean.FALSE;
                }
                baseActivity.showLoginFragment(false);
            }
            return Boolean.FALSE;
        }

        params = DeeplinkHelper.parseDeeplink(url, "review");
        if (params != null) {
            // Without a rating manager yet, the flag lets evAppInitDone show the dialog later.
            if (P4PPopupRatingManager.get() != null) {
                P4PPopupRatingManager.get().show();
            } else {
                mShouldOpenReviewDialog = true;
            }
            return Boolean.FALSE;
        }

        params = DeeplinkHelper.parseDeeplink(url, "webview");
        if (params != null) {
            String uriString = uri.toString();
            if (baseActivity != null) {
                int pos = uriString.indexOf("webview/");
                if (pos != -1) {
                    uriString = uri.toString();
                    uriString = uriString.substring(pos + 8);
                    baseActivity.showInappWebView(uriString, null, null, false);
                }
            }
            return Boolean.FALSE;
        }

        // The SKU is lowercased with the German locale before lookup; an empty one is ignored.
        params = DeeplinkHelper.parseDeeplink(url, "payment/:sku");
        if (params != null) {
            String productId = params.get("sku");
            if (productId == null || productId.length() == 0)
                return Boolean.FALSE;

            peformBuy(productId.toLowerCase(Locale.GERMAN));
            return Boolean.FALSE;
        }

        params = DeeplinkHelper.parseDeeplink(url, "latestfaz");
        if (params != null) {
            performIssueAction(baseActivity, "latestfaz");
            return Boolean.FALSE;
        }

        params = DeeplinkHelper.parseDeeplink(url, "latestfas");
        if (params != null) {
            performIssueAction(baseActivity, "latestfas");
            return Boolean.FALSE;
        }

        params = DeeplinkHelper.parseDeeplink(url, "latestwoche");
        if (params != null) {
            performIssueAction(baseActivity, "latestwoche");
            return Boolean.FALSE;
        }

        // The article form is tried before the bare issue form; the joined segment list is parsed
        // again by performIssueAction.
        params = DeeplinkHelper.parseDeeplink(url, "open/issue/:issueId/article/:articleId");
        if (params != null) {
            String issueIdString = params.get("issueId");
            String articleIdString = params.get("articleId");
            if (issueIdString == null || articleIdString == null)
                return Boolean.FALSE;

            performIssueAction(baseActivity, TextUtils.join("/", url));
            return Boolean.FALSE;
        }

        params = DeeplinkHelper.parseDeeplink(url, "open/issue/:issueId");
        if (params != null) {
            performIssueAction(baseActivity, TextUtils.join("/", url));
            return Boolean.FALSE;
        }

        // Picks the newspaper group in the requested format, downloads its latest issue if absent,
        // and shows its kiosk.
        params = DeeplinkHelper.parseDeeplink(url, "download/:group/latest/:type");
        if (params != null) {
            String tmpGroup = params.get("group");
            String tmpType = params.get("type");
            if (tmpGroup == null || tmpType == null)
                return Boolean.FALSE;

            tmpGroup = tmpGroup.toLowerCase(Locale.GERMAN);

            // With the state not ready the whole URI is stored and replayed by
            // handlePendingDeeplink.
            if (App.get().getState() == null || App.get().getState().getPdfPlaces() == null) {
                setPendingDeeplink(uri.toString());
                return Boolean.FALSE;
            }

            Group selectedGroup = null;

            // For "faz" only top-level groups (parent id -1) qualify; the format must match the
            // type, multimedia with HTML and epaper with PDF. The first match is chosen, and its
            // latest or regional issue is downloaded only when its directory is NOT_PRESENT.
            List<Group> allGroups = App.get().getState().getPdfPlaces().getGroups();
            for (Group group : allGroups) {
                if ((tmpGroup.equalsIgnoreCase("faz") && FAZUserIssuesPolicy.isFAZ(group) && group.getParentGroupId() == -1) ||
                        (tmpGroup.equalsIgnoreCase("fas") && FAZUserIssuesPolicy.isFAS(group)) ||
                        (tmpGroup.equalsIgnoreCase("woche") && FAZUserIssuesPolicy.isWOCHE(group))) {
                    if ((tmpType.equalsIgnoreCase("multimedia") && FAZUserIssuesPolicy.isHTML(group)) ||
                            (tmpType.equalsIgnoreCase("epaper") && FAZUserIssuesPolicy.isPDF(group))) {

                        selectedGroup = group;

                        Issue latestDoc = group.getLatestDoc();
                        Issue regionalIssue = latestDoc != null ? FAZUserIssuesPolicy.getRegionalIssue(latestDoc) : null;
                        if (regionalIssue != null)
                            latestDoc = regionalIssue;

                        if (latestDoc != null && latestDoc.getDir().getStatus() == IssueDir.NOT_PRESENT)
                            App.get().getIssueActionPolicy().downloadIssue(latestDoc, this);

                        break;
                    }
                }
            }

            // TRUE only when a matching group's kiosk could be shown on a MainActivity.
            if (selectedGroup == null || mainActivity == null)
                return Boolean.FALSE;

            mainActivity.showKiosk(selectedGroup);
            return Boolean.TRUE;
        }

        return null;
    }

    /**
     * The field is cleared before processing, so a link stored again during processing stays for
     * the next call instead of being lost.
     */
    public void handlePendingDeeplink() {
        String pendingDeeplink = mPendingDeeplink;
        mPendingDeeplink = null;
        if (pendingDeeplink != null)
            processDeeplink(pendingDeeplink);
    }

    /**
     * Records the request as pending before performOpenIssue, so access and directory events can
     * complete it later; the sender also serves as the activity.
     */
    public boolean openIssue(P4PBaseActivity sender, Issue issueOpenPending, String articleIdOpenPending) {
        mIssueOpenPending = issueOpenPending;
        mArticleIdOpenPending = articleIdOpenPending;
        mSenderPending = sender;

        return performOpenIssue(sender, issueOpenPending, articleIdOpenPending, sender);
    }

    @Override
    protected boolean processDeeplinkImpl(String url) {
        return handleDeeplink(App.get().getCurrentActivity(), Uri.parse(url)) != null ? true : false;
    }

    public void setPendingDeeplink(String pendingDeeplink) {
        mPendingDeeplink = pendingDeeplink;
    }

    @Override
    public boolean uiEvent(String event, Object data) {
        if(event.equals("evAppInitDone")) {
            if (mShouldOpenReviewDialog && P4PPopupRatingManager.get() != null) {
                mShouldOpenReviewDialog = false;
                P4PPopupRatingManager.get().show();
            }

            // The id is cleared before retrying, since peformBuy stores it again if the state is
            // still missing.
            if (mProductIdToBuy != null) {
                String prId = mProductIdToBuy;
                mProductIdToBuy = null;
                peformBuy(prId);
            }

            // Retried only when the current activity is a P4PBaseActivity; otherwise the action
            // stays pending.
            if (mIssueActionPending != null && App.get().getCurrentActivity() instanceof P4PBaseActivity) {
                performIssueAction(App.get().getCurrentActivity(), mIssueActionPending);
            }

        } else if (event.equals("evPayLibPurchaseSuccess") && data instanceof PurchaseTag) {

            // Results are ignored when no purchase started here is in flight. A tag for a
            // different product returns true and keeps the state; the matching product is tracked
            // with the issue, falling back to the tag's document, and then cleared.
            if (mProductToBuy == null)
                return false;

            PurchaseTag tag = (PurchaseTag) data;
            if (tag.getAboProduct() == null) {
                return true;
            }
            if (tag.getAboProduct().getProductId().equalsIgnoreCase(mProductToBuy.getProductId())) {
                if (mIssueToBuy == null)
                    mIssueToBuy = tag.mDoc;

                FAZTrackingManager.get().trackPayment(tag, mIssueToBuy, "Localytics In-App Message");

                mProductToBuy = null;
                mIssueToBuy = null;
                return false;
            } else {
                return true;
            }
        } else if (event.equals("evPayLibPurchaseFailed") || event.equals("evPayLibPurchaseCancelled")) {
            // Failure and cancellation drop the in-flight purchase only when the tag names the
            // same product id, compared ignoring case.
            if (mProductToBuy == null) {
                return false;
            }
            if (!(data instanceof PurchaseTag)) {
                return false;
            }

            PurchaseTag tag = (PurchaseTag) data;
            if (tag.getAboProduct() == null) {
                return true;
            }
            if (tag.getAboProduct().getProductId().equalsIgnoreCase(mProductToBuy.getProductId())) {
                mProductToBuy = null;
                mIssueToBuy = null;
                return false;
            } else {
                return true;
            }
        } else if (event.equalsIgnoreCase("evAboProductSkuLoadingDone") && data instanceof AboProduct) {
            AboProduct product = (AboProduct) data;
            // The loaded product replaces the stored one, since it now carries the SKU, and the
            // purchase proceeds as in peformBuy.
            if (mProductToBuy != null && product.getProductId().equals(mProductToBuy.getProductId())) {
                mProductToBuy = product;

                EV.register("evPayLibPurchaseSuccess", this);
                EV.register("evPayLibPurchaseFailed", this);
                EV.register("evPayLibPurchaseCancelled", this);

                App.get().getAccessPolicy().purchase(mProductToBuy, mIssueToBuy);
                FAZTrackingManager.get().trackPaywallBuyClick(mProductToBuy, mIssueToBuy, "Localytics In-App Message");
            }
        } else if (event.equalsIgnoreCase("evDocAccessUpdated")) {
            if (mIssueOpenPending != null)
                checkAutoOpenIssueBought();
        } else if (event.equalsIgnoreCase("evIssueDirUpdate")) {
            // Only updates whose data equals the pending issue trigger the open check.
            if (mIssueOpenPending != null && data != null && data.equals(mIssueOpenPending)) {
                checkAutoOpenIssue();
            }
        }

        return true;
    }
}

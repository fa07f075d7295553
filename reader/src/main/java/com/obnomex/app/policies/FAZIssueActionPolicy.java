/*
 * Decides what happens when the user opens, downloads, updates or buys an issue, or follows a
 * bookmark to one. PDF issues go to the PDF reader or its article view, and HTML issues go to the
 * HTML reader with dark-mode, search and related-edition extras. Opening first passes a
 * multi-session check, which may show a session wall instead. Free purchases and list-triggered
 * downloads store a pending issue and sender, and the two registered events then drive the chain
 * from purchase status to download to opening once the issue directory is ready. Opens, updates
 * and downloads are reported to tracking with a screen name taken from the sender's type.
 */
package com.obnomex.app.policies;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.obnomex.app.BuyFragment;
import com.obnomex.app.KioskFragment;
import com.obnomex.app.LibraryFragment;
import com.obnomex.app.R;
import com.obnomex.app.gui.BaseActivity;
import com.obnomex.app.htmlreader.HtmlActivity;
import com.obnomex.app.model.FAZExternalAbo;
import com.obnomex.app.multisession.SessionManager;
import com.obnomex.app.multisession.view.PhoneSessionWallFragment;
import com.obnomex.app.multisession.view.TabletSessionWallFragment;
import com.obnomex.app.pdfreader.ReaderSearchActivity;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.app.utils.IssuesFinder;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.html.HtmlReader;
import com.obnomex.html.HtmlReaderActivity;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.core.UIRunnableAction;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.IssueBundle;
import com.obnomex.p4p.policies.bookmarks.Bookmark;
import com.obnomex.p4p.policies.issueclick.IssueActionPolicy;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.p4p.policies.storage.IssueDirEvent;
import com.obnomex.p4p.tmgs.TMGSArticle;
import com.obnomex.p4p.tmgs.TMGSBookmarksFragment;
import com.obnomex.p4p.tmgs.TMGSSearchFragment;
import com.obnomex.p4p.tmgs.TMGSTopicMonitorFragment;
import com.obnomex.p4p.ui.IssueItemViewHolder;
import com.obnomex.pdf.PdfReader;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FAZIssueActionPolicy extends IssueActionPolicy implements EvReceiver {

    /**
     * Issue to open automatically once its download finishes. It is set by buyIssue for free
     * purchases and by downloadIssue for item-view-holder senders, and cleared after opening or by
     * resetAutoOpen.
     */
    private Issue mIssueOpenPending = null;
    /**
     * Sender that started the pending action. It is reused for tracking when the pending download
     * or open runs, and resetAutoOpen leaves it unchanged.
     */
    private Object mSenderOpenPending = null;

    /**
     * Registers for directory updates and free-issue status updates for the object's whole
     * lifetime; uiEvent handles both.
     */
    public FAZIssueActionPolicy() {
        EV.register("evIssueDirUpdate", this);
        EV.register("evFreeIssueStatusUpdate", this);
    }

    @Override
    public boolean openIssue(@NonNull final P4PBaseActivity activity,
                             @NonNull final Issue issue,
                             final int cvPageIndex,
                             final boolean forceReload,
                             @NonNull final Object sender,
                             @Nullable Object objectToDisplay) {

        // Runs before anything else, so a blocked session neither records the issue as a user
        // issue nor opens a reader. When this returns true the session wall has already been
        // shown.
        if (isSessionLimitExceeded(activity)) return false;

        // Records the issue with false, whereas downloadIssue passes true.
        App.get().getUserIssuesPolicy().addUserIssues(false, issue);

        if (issue.getFiletype().equals("pdf")) {

            final PdfReader.Opener opener = preparePdfOpener(activity, issue, cvPageIndex, forceReload);

            // A null opener ends the open with false before any tracking happens.
            if (opener == null) {
                return false;
            }

            final String screenName = getScreenName(sender);
            FAZTrackingManager.get().trackIssueAction(issue, FAZTrackingManager.IssueAction.ActionOpen, screenName);

            String articleID = null;

            // objectToDisplay may be a TMGS article or a plain article id, as openBookmark passes
            // it. Any other type leaves the id null, and the whole PDF opens through the opener.
            if (objectToDisplay instanceof TMGSArticle) {
                articleID = ((TMGSArticle) objectToDisplay).getArticleId();
            } else if (objectToDisplay instanceof String) {
                articleID = (String) objectToDisplay;
            }

            // With an article id, the PDF opener's extras are copied into an intent for the
            // article-view activity, which is started directly instead of calling opener.open().
            if (articleID != null && articleID.length() > 0) {
                final Intent i = new Intent(activity, PdfReader.get().getArticleViewActivityClass());
                i.putExtras(opener.getIntent());
                i.putExtra("articleId", articleID);
                i.putExtra("pdfRawPageIdx", cvPageIndex);
                i.putExtra("CustomSetOfArticles", true);
                i.putExtra("darkMode", isDarkModeSupported(issue));

                try {
                    // Looks for media.json inside the PDF path when that path is a directory, or
                    // beside it when it is a file, and passes the folder as pdfMediaDirPath if the
                    // file is found. Any failure, such as a missing path extra, just leaves the
                    // extra out.
                    File f = new File(opener.getIntent().getStringExtra("PDF_FILE_PATH"));

                    if (f.isDirectory()) {
                        File mf = new File(f, "media.json");
                        if (mf.exists()) {
                            i.putExtra("pdfMediaDirPath", mf.getParentFile().getAbsolutePath());
                        }
                    } else {
                        File mf = new File(f.getParentFile(), "media.json");
                        if (mf.exists()) {
                            i.putExtra("pdfMediaDirPath", mf.getParentFile().getAbsolutePath());
                        }
                    }
                } catch (Throwable ex) {
                    // media directory is optional
                }

                activity.startActivity(i);
                return true;
            } else {
                // Only the kiosk fragment or its item view holder count as a kiosk sender.
                boolean isFromKiosk = sender instanceof KioskFragment.KioskIssueItemViewHolder || sender instanceof KioskFragment;
                opener.getIntent().putExtra("EXTRA_FROM_KIOSK", isFromKiosk);
                opener.getIntent().putExtra("darkMode", isDarkModeSupported(issue));
                opener.getIntent().putExtra("EXTRA_SEARCH_SUPPORTED", isSearchSupported(issue));
                return opener.open();
            }
        } else if (issue.getFiletype().equals("html")) {
            // Starts empty rather than null, so extraArticlePathToOpen is set even when there is
            // no article, possibly to an empty string, unless getArticleId returns null.
            String articleID = "";

            final HtmlReader.Opener opener = prepareHtmlOpener(activity, issue, cvPageIndex, forceReload);

            if (objectToDisplay instanceof TMGSArticle) {
                articleID = ((TMGSArticle) objectToDisplay).getArticleId();
            } else if (objectToDisplay instanceof String) {
                articleID = (String) objectToDisplay;
            }

            if (articleID != null) {
                opener.getIntent().putExtra("extraArticlePathToOpen", articleID);
            }
            opener.getIntent().putExtra("darkMode", isDarkModeSupported(issue));

            final String screenName = getScreenName(sender);
            FAZTrackingManager.get().trackIssueAction(issue, FAZTrackingManager.IssueAction.ActionOpen, screenName);

            // The search activity gets a new-task flag. An HTML activity sender marks the new
            // article as related, and if that activity already shows a related article it is
            // finished first.
            if (sender instanceof ReaderSearchActivity) {
                opener.getIntent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else if (sender instanceof HtmlActivity) {
                final HtmlActivity htmlActivity = (HtmlActivity) sender;

                opener.getIntent().putExtra("extraRelatedArticle", true);

                //prüfen, ob aktuell schon ein verknüpfter Artikel geöffnet ist, wenn ja, dann den einfach schließen
                if (htmlActivity.isRelatedArticleOpened(htmlActivity.getIntent())) {
                    ((HtmlReaderActivity) htmlActivity).finish();
                }
            }

            final String otherIssuesJson = getOtherIssuesJson(issue);
            // A null or empty JSON, for example when building it failed, simply omits the
            // other-editions extra.
            if (otherIssuesJson != null && !otherIssuesJson.isEmpty()) {
                opener.getIntent().putExtra("extraOtherIssuesJson", otherIssuesJson);
            }

            return opener.open();
        }

        // Any file type other than pdf or html throws instead of returning false.
        throw new IllegalArgumentException("Type: " + issue.getFiletype() + " not supported yet");
    }

    /**
     * PDF issues use the avDarkMode parameter and are enabled when it is greater than 0. HTML
     * issues check two parameters in turn. Any exception anywhere yields false.
     */
    private boolean isDarkModeSupported(Issue issue) {
        if (issue == null) {
            return false;
        }

        try {
            if (issue.isTypePdf()) {
                int pdfDarkModeParam = App.get().getState().getP4PAppData().getParameters().optInt("avDarkMode", 0);
                return pdfDarkModeParam > 0;
            } else if (issue.isTypeHtml()) {
                // htmlDarkMode is a JSON object keyed by group id whose value is the lowest issue
                // id with dark mode. For example, {"12":"500"} enables issue 500 and later in
                // group 12, while issue 499 falls through. A missing key gives an empty string, so
                // parseInt throws and the check moves on.
                String darkModeHtmlJson = App.get().getState().getP4PAppData().getParameters().optString("htmlDarkMode");
                if (darkModeHtmlJson != null && darkModeHtmlJson.length() > 0) {
                    try {
                        JSONObject o = new JSONObject(darkModeHtmlJson);
                        int darkModeMinId = Integer.parseInt(o.optString("" + issue.getGroupId()));
                        if (darkModeMinId > -1) {
                            if (issue.getId() >= darkModeMinId) {
                                return true;
                            }
                        }
                    } catch (Throwable t) {
                        //ignore
                    }
                }

                // htmlDarkModeTemp is a comma-separated list of single issue ids such as "101,
                // 205". Entries are trimmed, unparsable ones are skipped, and a match with the
                // issue id enables dark mode.
                final String tempLocations = App.get().getState().getP4PAppData().getParameters().optString("htmlDarkModeTemp");
                if (tempLocations != null && tempLocations.length() > 0) {
                    String[] locations = tempLocations.split(",");
                    if (locations != null && locations.length > 0) {
                        for (String location : locations) {
                            try {
                                int id = Integer.parseInt(location.trim());
                                if (id == issue.getId()) {
                                    return true;
                                }
                            } catch (Throwable t) {
                                //ignore
                            }
                        }
                    }
                }
            }

            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Search is offered for every issue that has a group, except groups that
     * FAZUserIssuesPolicy.isFAQ accepts.
     */
    private boolean isSearchSupported(Issue issue) {
        if (issue == null || issue.getGroup() == null) {
            return false;
        }

        if (FAZUserIssuesPolicy.isFAQ(issue.getGroup())) {
            return false;
        }

        return true;
    }

    /**
     * Checks run in a fixed order: a whitelisted local IP, no external FAZ subscription, or no
     * active network each skip the limit. Only when the subscription reports the limit as exceeded
     * is the wall shown. Otherwise a session is created if needed, so opening an issue also
     * registers the session. The access policy must be a FAZAccessPolicy or the cast throws.
     */
    private boolean isSessionLimitExceeded(@NonNull P4PBaseActivity activity) {
        if (isWhitelistedIpAddress())
            return false;


        final FAZExternalAbo fazAbo = ((FAZAccessPolicy) App.get().getAccessPolicy()).findFAZExternalAbo();
        if (fazAbo == null) {
            return false;
        }

        if (!App.get().getNetworkPolicy().hasActiveNetwork()) {
            return false;
        }

        if (fazAbo.isSessionLimitExceeded()) {
            showMultiSessionFragment(activity);
            return true;
        }
        fazAbo.createSessionIfNeeded();
        return false;
    }

    /**
     * Compares the device's first non-loopback IPv4 address with the list from SessionManager.
     */
    private boolean isWhitelistedIpAddress() {
        final String localIpAddr = getLocalIpAddress();
        final List<String> whitelistedIpAddresses = SessionManager.Companion.getWhitelistedIpAddresses();
        return whitelistedIpAddresses.contains(localIpAddr);
    }

    /**
     * Shows the phone or tablet session wall as a dialog tagged sessionWall. The activity must be
     * a FragmentActivity for the cast to succeed.
     */
    private void showMultiSessionFragment(@NonNull P4PBaseActivity activity) {
        DialogFragment sessionWallFragment;

        if (activity.isSmartphoneUi()) {
            sessionWallFragment = new PhoneSessionWallFragment();
        } else {
            sessionWallFragment = new TabletSessionWallFragment();
        }
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        sessionWallFragment.show(fm, "sessionWall");
    }

    /**
     * Walks the interfaces in enumeration order and returns the first IPv4 address that is not
     * loopback, as dotted text. Returns null when none exists or enumeration fails.
     */
    private static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private String getOtherIssuesJson(Issue issue) {
        try {
            final SimpleDateFormat issueDateFormat = new SimpleDateFormat("EEEE, dd.MM.yyyy", Locale.GERMANY);

            final JSONObject retobj = new JSONObject();
            final JSONArray array = new JSONArray();
            retobj.put("editions", array);

            // Passes the current issue and 6 to IssuesFinder, and the array keeps the order of the
            // returned list.
            List<Issue> otherIssues = IssuesFinder.INSTANCE.findOlderIssuesThan(issue, 6);
            for (Issue otherIssue : otherIssues) {
                JSONObject obj = new JSONObject();
                obj.put("coverUrl", otherIssue.getCoverUrl(true));
                obj.put("releaseDate", issueDateFormat.format(otherIssue.getReleaseDateFull()));
                obj.put("url", "obnomex://open/issue/" + otherIssue.getId());
                array.put(obj);
            }

            retobj.put("myArchiveUrl", "obnomex://meineausgaben/");
            return retobj.toString();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Purges the local copy before downloading, so the fresh download starts from an empty issue
     * directory. downloadIssue tracks a download, and an update action is tracked after it.
     */
    @Override
    public void updatedIssueClick(@NonNull Issue issue, @NonNull Object sender) {
        //Issue neu herunterladen, vorher löschen
        issue.getDir().purge();
        downloadIssue(issue, sender);

        final String screenName = getScreenName(sender);
        FAZTrackingManager.get().trackIssueAction(issue, FAZTrackingManager.IssueAction.ActionUpdate, screenName);
    }

    /**
     * In non-free cases, the BuyFragment opens with the document id, the group id and, if given,
     * the product id, and the method returns true once the dialog is shown. Free cases buy
     * automatically and rely on events to finish.
     */
    @Override
    public boolean buyIssue(@NonNull P4PBaseActivity activity, @Nullable Issue issue,
                            @Nullable AboProduct usePackage, @NonNull Object sender, @Nullable Object objectToDisplayAfterPurchase) {
        if (issue == null) {
            return false;
        }

        // Takes the BuyFragment path only when the issue has no free product and the given
        // package, if any, is not a free product.
        if (!issue.hasFreeIssueProduct() && (usePackage == null || !usePackage.isFreeIssueProduct())) {

            final BuyFragment fragment = new BuyFragment();
            final Bundle arguments = new Bundle();
            arguments.putInt("documentId", issue.getId());
            arguments.putInt("groupId", issue.getGroupId());
            if (usePackage != null) {
                arguments.putString("productId", usePackage.getProductId());
            }
            fragment.setArguments(arguments);

            fragment.show(((FragmentActivity) activity).getSupportFragmentManager(), "modal");
            return true;
        }

        //Versuchen, automatisch zu kaufen
        if (usePackage == null) {
            // Without a package, the single-purchase product available for this document is used.
            usePackage = issue.getSinglePurchaseProductAvailablePerDoc();
        }
        Issue issueToUse = issue;
        // For an issue in a child group, the purchase goes to the parent group's document with the
        // same release date. The pending open still refers to the original issue.
        if (issue.getGroup().getParentGroupId() != -1) {
            issueToUse = issue.getGroup().getParentGroup().getDocumentByDate(issue.getReleaseDateFull());
        }

        // Stored before buyFreeIssue, so the evFreeIssueStatusUpdate that follows can start the
        // download.
        mIssueOpenPending = issue;
        mSenderOpenPending = sender;

        App.get().getAccessPolicy().buyFreeIssue(issueToUse, usePackage, false);
        return true;
    }

    @Override
    public boolean buyBundle(@NonNull P4PBaseActivity activityContext, @NonNull IssueBundle bundle, @NonNull Object sender, @Nullable Object objectToDisplayAfterPurchase) {
        // Bundles are not handled here; every call returns false.
        return false;
    }

    /**
     * Clears only the pending issue; the stored sender stays until it is replaced.
     */
    public void resetAutoOpen() {
        mIssueOpenPending = null;
    }

    /**
     * evIssueDirUpdate opens the pending issue once the event's directory is READY, then clears
     * both pending fields. evFreeIssueStatusUpdate starts downloading the pending issue, and its
     * later directory updates trigger the open. Always returns true.
     */
    @Override
    public boolean uiEvent(String event, Object data) {
        if (event.equalsIgnoreCase("evIssueDirUpdate") && data != null &&
                data.equals(mIssueOpenPending)) {
            // status 3: download complete
            if (((IssueDirEvent) data).getDir().getStatus() == IssueDir.READY) {
                openIssue(mIssueOpenPending, mSenderOpenPending);
                mIssueOpenPending = null;
                mSenderOpenPending = null;
            }
        } else if (event.equalsIgnoreCase("evFreeIssueStatusUpdate")) {
            if (mIssueOpenPending != null) {
                downloadIssue(mIssueOpenPending, mSenderOpenPending);
            }
        }

        return true;
    }

    @Override
    public boolean downloadIssue(@NonNull Issue issue, @NonNull Object sender) {
        // Records the issue as a user issue with true, starts the download, and returns
        // startDownload's result.
        App.get().getUserIssuesPolicy().addUserIssues(true, issue);

        final boolean ret = issue.getDir().startDownload();
        // If the issue has a different parent issue, the parent's local files are purged after the
        // child download starts.
        final Issue parentIssue = FAZUserIssuesPolicy.getParentIssue(issue);
        if (parentIssue != null && parentIssue.getId() != issue.getId()) {
            //Parent-Issue löschen
            parentIssue.getDir().purge();
        }

        final String screenName = getScreenName(sender);
        FAZTrackingManager.get().trackIssueAction(issue, FAZTrackingManager.IssueAction.ActionDownload, screenName);

        // Only clicks from an issue list item arm the automatic open after download; downloads
        // started from elsewhere only download.
        if (sender instanceof IssueItemViewHolder) {
            mIssueOpenPending = issue;
            mSenderOpenPending = sender;
        }

        return ret;
    }

    @Override
    public boolean openBookmark(@NonNull P4PBaseActivity activity, @NonNull Bookmark bookmark, @NonNull Object sender) {
        // Returns true only when the issue could be opened at once.
        if (bookmark.getIssue() == null) {
            return false;
        }

        // Without access, the purchase flow starts and the bookmark is not opened now.
        if (!bookmark.getIssue().hasAccess()) {
            buyIssue(activity, bookmark.getIssue(), null, sender, null);
            return false;
        }

        // A status of 3 opens the issue straight at the bookmark's raw page and article id.
        // Statuses 1 and 2 only show the missing-download popup. Any other status first asks
        // whether to download, and a yes starts the download and then shows the same popup.
        int status = bookmark.getIssue().getDir().getStatus();
        if (status == 3) {
            openIssue(activity, bookmark.getIssue(), bookmark.getRawPageIdx(), false, sender, bookmark.getArticleId());
            return true;
        }

        if (status != 1 && status != 2) {
            App.get().popups().newMsg(R.string.iap_bookmark_goto_download_dialog_title)
                    .setNegativeBtn(R.string.iap_bookmark_goto_download_dialog_confirmNo, null)
                    .setPositiveBtn(R.string.iap_bookmark_goto_download_dialog_confirmYes, new UIRunnableAction() {
                        @Override
                        public void runAction() {
                            downloadIssue(bookmark.getIssue(), sender);
                            if (activity instanceof BaseActivity) {
                                ((BaseActivity) activity).showMissingIssueDownloadPopupFragment(bookmark.getIssue(), bookmark.getArticleId(), bookmark.getRawPageIdx(), true);
                            }

                        }
                    }).show();
        } else if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).showMissingIssueDownloadPopupFragment(bookmark.getIssue(), bookmark.getArticleId(), bookmark.getRawPageIdx(), true);
        }

        return false;
    }

    /**
     * Maps the sender to its tracking screen name; any other sender, including readers and
     * activities, gives null.
     */
    private String getScreenName(Object sender) {
        String screenName = null;
        if (sender != null) {
            if (sender instanceof KioskFragment.KioskIssueItemViewHolder) {
                screenName = "Kiosk";
            } else if (sender instanceof LibraryFragment.LibraryIssueItemViewHolder) {
                screenName = "Meine Ausgaben";
            } else if (sender instanceof TMGSBookmarksFragment) {
                screenName = "Merkzettel";
            } else if(sender instanceof TMGSTopicMonitorFragment) {
                screenName = "Themensuche";
            } else if (sender instanceof TMGSSearchFragment) {
                screenName = "Suche";
            }
        }

        return screenName;
    }
}

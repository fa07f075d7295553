/*
 * Builds the list of issues shown to the user and answers questions about groups and issues for
 * the rest of the app. processUserIssues merges the documents of the main groups, any historical
 * restore and the user's own issues, then sorts them with IssueOrderComparator. The static helpers
 * classify a group by the unique key of its parent (or itself) and map one issue to a related one:
 * supplement, regional, purchasable, other file type or parent. The html/pdf choice is kept in
 * default preferences per GroupType, with a global default behind it, and every setter of an issue
 * type posts EV_ISSUES_TYPE_CHANGED.
 */
package com.obnomex.app.policies;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.SparseArray;

import com.obnomex.app.FAZApp;
import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.P4PHistoricalRestore;
import com.obnomex.p4p.policies.access.DocAccessFilter;
import com.obnomex.p4p.policies.userissues.UserIssuesModel;
import com.obnomex.p4p.policies.userissues.UserIssuesModelBuilder;
import com.obnomex.p4p.policies.userissues.UserIssuesPolicy;
import com.microsoft.appcenter.crashes.Crashes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FAZUserIssuesPolicy extends UserIssuesPolicy {

    /**
     * Declaration order matters: IssueOrderComparator sorts same-day issues by ordinal, so
     * reordering these constants changes the displayed list order.
     */
    public enum GroupType {
        AllGroups, FAZGroup, FASGroup, FAQGroup, BeilageGroup, MetropolGroup, MagazinGroup, WOCHEGroup;

        /**
         * Becomes the suffix of a preference key, e.g. "SAVED_ISSUE_TYPE" + "FAZGroup", so
         * renaming a constant loses choices already saved under the old name.
         */
        public String groupType() {
            return toString();
        }


        /**
         * Checks run in this fixed order, and any group that matches none of the keys falls
         * through to BeilageGroup, including unknown keys; AllGroups is never returned.
         */
        public static GroupType fromGroup(Group g) {
            if (g == null) {
                return null;
            }

            if (isFAZ(g)) {
                return FAZGroup;
            } else if (isFAS(g)) {
                return FASGroup;
            } else if (isWOCHE(g)) {
                return WOCHEGroup;
            } else if (isMetropol(g)) {
                return MetropolGroup;
            } else if (isMagazin(g)) {
                return MagazinGroup;
            } else if (isFAQ(g))
                return FAQGroup;
            else {
                return BeilageGroup;
            }
        }
    }

    /**
     * Posted with the changed GroupType as data, or with null when the global default changes.
     */
    public static final String EV_ISSUES_TYPE_CHANGED = "ISSUES_TYPE_CHANGED";


    public static final String K_UNIQUE_FAZ = "FAZ";
    public static final String K_UNIQUE_BEILAGE = "BEILAGE";
    public static final String K_UNIQUE_FAQ = "FAQ";
    public static final String K_UNIQUE_FAZ_HTML = "FAZ_HTML";
    public static final String K_UNIQUE_FAS_HTML = "FAS_HTML";
    public static final String K_UNIQUE_FAS = "FAS";
    public static final String K_UNIQUE_WOCHE_HTML = "WOCHE_HTML";
    public static final String K_UNIQUE_WOCHE = "WOCHE";
    public static final String K_UNIQUE_MAGAZIN = "MAGAZIN";
    public static final String K_UNIQUE_METROPOL = "METROPOL";

    /**
     * Prefix only; the full key appends GroupType.groupType().
     */
    private static final String K_SAVED_ISSUE_TYPE = "SAVED_ISSUE_TYPE";
    private static final String K_SAVED_AV_ARTICLES = "AV_ARTICLES";
    private static final String K_DEFAULT_ISSUE_TYPE = "DEFAULT_ISSUE_TYPE";


    public FAZUserIssuesPolicy() {
        super();
        // Subscribes this policy so uiEvent below receives the historical restore once it has
        // loaded.
        EV.register("evHistoricalRestoreLoaded", this);
    }

    @Override
    public boolean uiEvent(final String type, final Object data) {
        // A rebuild is requested only when the restore actually holds documents; every event,
        // handled or not, is still passed to super.
        if (type.equals("evHistoricalRestoreLoaded")) {
            if (data instanceof P4PHistoricalRestore) {
                final P4PHistoricalRestore h = (P4PHistoricalRestore) data;
                if (h.getPdfPlaces() != null && h.getPdfPlaces().getAllDocs().size() > 0) {
                    requestModelUpdate(true);
                }
            }
        }

        return super.uiEvent(type, data);

    }

    @Override
    public UserIssuesModelBuilder newUserIssuesModelBuilder() {
        return new FAZUserIssuesModelBuilder();
    }

    @Override
    public List<Object> processUserIssues(final UserIssuesModel userIssuesModel) {
        if (App.get().getState() == null || App.get().getState().getPdfPlaces() == null) {
            return null;
        }

        ArrayList<Object> listUnsorted = new ArrayList<>();

        for (Group group : FAZUserIssuesPolicy.getMainGroups()) {
            if (group.getDocuments() != null)
                listUnsorted.addAll(group.getDocuments());
        }

        // Restore issues are appended only if not already present by equals; any exception here is
        // ignored so the list is still built from the main groups.
        try {
            P4PHistoricalRestore historicalRestore = P4PHistoricalRestore.get();
            if (historicalRestore != null && historicalRestore.getPdfPlaces() != null) {
                List<Issue> historicalIssues = historicalRestore.getPdfPlaces().getAllDocs();
                for (Issue issue : historicalIssues) {
                    if (!listUnsorted.contains(issue))
                        listUnsorted.add(issue);
                }
            }
        } catch (Throwable ex) {

        }

        // A user issue is skipped when a listed issue has its id or its parent id, so a child
        // issue already represented by its parent is not shown twice; e.g. user issue 12 with
        // parent 7 is dropped if issue 7 is listed.
        if (userIssuesModel != null) {
            for (Issue issue : userIssuesModel.getAllUserIssues(null)) {
                boolean added = false;

                for (Object listed : listUnsorted) {
                    // The cast holds because only Issue objects are ever added to listUnsorted
                    // above.
                    Issue groupIssue = (Issue) listed;
                    if (groupIssue.getId() == issue.getId() || groupIssue.getId() == issue.getParentId()) {
                        added = true;
                        break;
                    }
                }

                if (!added)
                    listUnsorted.add(issue);
            }
        }

        Collections.sort(listUnsorted, new IssueOrderComparator());

        final ArrayList<Object> listSorted = new ArrayList<>();

        listSorted.addAll(listUnsorted);

        return listSorted;
    }

    /**
     * Resolves to the parent group first, so subgroups classify like their parent, and accepts
     * both the PDF and the HTML key, ignoring case.
     */
    public static boolean isFAZ(Group group) {
        boolean isFAZ = false;

        if (group != null) {
            group = group.getParentGroupOrSelf();
            String groupKey = group.getProperties().getUniqueKey();

            if (groupKey.equalsIgnoreCase(K_UNIQUE_FAZ) || groupKey.equalsIgnoreCase(K_UNIQUE_FAZ_HTML)) {
                isFAZ = true;
            }
        }
        return isFAZ;
    }

    public static boolean isFAS(Group group) {
        boolean isFAS = false;

        if (group != null) {
            group = group.getParentGroupOrSelf();
            String groupKey = group.getProperties().getUniqueKey();

            if (groupKey.equalsIgnoreCase(K_UNIQUE_FAS) || groupKey.equalsIgnoreCase(K_UNIQUE_FAS_HTML)) {
                isFAS = true;
            }
        }

        return isFAS;
    }

    public static boolean isWOCHE(Group group) {
        boolean isWOCHE = false;

        if (group != null) {
            group = group.getParentGroupOrSelf();
            String groupKey = group.getProperties().getUniqueKey();

            if (groupKey.equalsIgnoreCase(K_UNIQUE_WOCHE) || groupKey.equalsIgnoreCase(K_UNIQUE_WOCHE_HTML)) {
                isWOCHE = true;
            }
        }

        return isWOCHE;
    }

    /**
     * True only for the three _HTML keys; every other key, including METROPOL or FAQ, counts as
     * non-HTML.
     */
    public static boolean isHTML(Group group) {
        boolean isHTML = false;

        if (group != null) {
            group = group.getParentGroupOrSelf();
            String groupKey = group.getProperties().getUniqueKey();

            if (groupKey.equalsIgnoreCase(K_UNIQUE_FAZ_HTML) || groupKey.equalsIgnoreCase(K_UNIQUE_WOCHE_HTML) || groupKey.equalsIgnoreCase(K_UNIQUE_FAS_HTML)) {
                isHTML = true;
            }
        }

        return isHTML;
    }

    /**
     * Any non-null group that is not HTML counts as PDF; null gives false, not the negation of
     * isHTML's false.
     */
    public static boolean isPDF(Group docGroup) {
        if (docGroup != null) {
            return !isHTML(docGroup);
        }
        return false;
    }

    public static boolean isMetropol(Group docGroup) {
        if (docGroup != null) {
            docGroup = docGroup.getParentGroupOrSelf();
            return docGroup.getProperties().getUniqueKey().equalsIgnoreCase(K_UNIQUE_METROPOL);
        }
        return false;
    }

    public static boolean isFAQ(Group group) {
        if (group != null) {
            group = group.getParentGroupOrSelf();
            return group.getProperties().getUniqueKey().equalsIgnoreCase(K_UNIQUE_FAQ);
        }
        return false;
    }

    public static boolean isMagazin(Group docGroup) {
        if (docGroup != null) {
            docGroup = docGroup.getParentGroupOrSelf();
            return docGroup.getProperties().getUniqueKey().equalsIgnoreCase(K_UNIQUE_MAGAZIN);
        }
        return false;
    }

    public static boolean isBeilage(Group group) {
        if (group != null) {
            group = group.getParentGroupOrSelf();
            return group.getProperties().getUniqueKey().equalsIgnoreCase(K_UNIQUE_BEILAGE);
        }
        return false;
    }

    public static List<Group> getMainGroups()
    {
        return App.get().getState().getPdfPlaces().getGroups();
    }

    /**
     * Only FAZ and FAS issues have a supplement: the first Magazin main group is searched for a
     * document with the same full release date, and that result, possibly null, is returned
     * without trying further groups.
     */
    public static Issue getBeilageIssue(Issue issue) {

        if (issue == null || issue.getGroup() == null) {
            return null;
        }

        if ((isFAZ(issue.getGroup()) || isFAS(issue.getGroup())) && App.get().getState() != null && App.get().getState().getPdfPlaces() != null && App.get().getState().getPdfPlaces().getGroups() != null) {
            for (Group group : FAZUserIssuesPolicy.getMainGroups()) {
                if (isMagazin(group)) {
                    return group.getDocumentByDate(issue.getReleaseDateFull());
                }
            }
        }
        return null;
    }

    /**
     * Walks the subgroups of the FAZ issue's own group and returns the first document with the
     * same full release date and the same file type, else null.
     */
    public static Issue getRegionalIssue(Issue issue) {
        if (issue == null || issue.getGroup() == null) {
            return null;
        }


        if (isFAZ(issue.getGroup())) {
            for (Group group : issue.getGroup().getSubGroups()) {
                Issue regionalIssue = group.getDocumentByDate(issue.getReleaseDateFull());
                if (regionalIssue != null && regionalIssue.getFiletype().equals(issue.getFiletype())) {
                    return regionalIssue;
                }
            }
        }

        return null;
    }

    /**
     * Reads the issueId query parameter, e.g. "…?issueId=42" gives 42; a missing or non-numeric
     * parameter makes parseInt throw and yields null. The pdf places are searched before the
     * current user issues model.
     */
    public Issue findIssueFromUrl(final String url) {
        if (url == null || url.length() == 0) {
            return null;
        }


        final String issueId = Uri.parse(url).getQueryParameter("issueId");

        try {
            final int id = Integer.parseInt(issueId);
            Issue issue = null;
            if (App.get().getState() != null && App.get().getState().getPdfPlaces() != null)
                issue = App.get().getState().getPdfPlaces().findDocumentById(id);
            if (issue == null && mCurrUserIssuesModel != null)
                issue = mCurrUserIssuesModel.getIssueById(id);
            return issue;
        } catch (Throwable ex) {
            return null;
        }

    }

    /**
     * Maps an HTML key to its PDF counterpart, e.g. FAZ_HTML to FAZ, then returns that group's
     * document with the same release date. Non-HTML issues, or cases with no matching group or
     * document, return the issue unchanged. Unlike the is… helpers, this reads the issue's own
     * group key, not its parent's.
     */
    public static Issue getIssueToBuy(Issue issue) {
        if (issue == null) {
            return null;
        }

        String productIdId = issue.getGroup().getProperties().getUniqueKey();

        if (productIdId.equalsIgnoreCase(K_UNIQUE_FAZ_HTML)) {
            productIdId = K_UNIQUE_FAZ;
        } else if (productIdId.equalsIgnoreCase(K_UNIQUE_WOCHE_HTML)) {
            productIdId = K_UNIQUE_WOCHE;
        } else if (productIdId.equalsIgnoreCase(K_UNIQUE_FAS_HTML)) {
            productIdId = K_UNIQUE_FAS;
        }

        if (!productIdId.equalsIgnoreCase(issue.getGroup().getProperties().getUniqueKey())) {
            // Only if group is changed.
            if (App.get().getState().getPdfPlaces() != null) {
                for (Group group : App.get().getState().getPdfPlaces().getGroups()) {
                    if (group.getProperties().getUniqueKey().equalsIgnoreCase(productIdId)) {
                        Issue processed = group.getDocumentByDate(issue.getReleaseDateFull());

                        if (processed != null) {
                            return processed;
                        }
                    }
                }
            }
        }


        return issue;
    }

    /**
     * Returns the issue itself if its file type already matches; otherwise it searches every main
     * group with the same GroupType, so FAZ and FAZ_HTML groups both count, for a same-date
     * document with that file type. Returns null if none exists.
     */
    public static Issue getIssueWithType(String type, Issue issue) {
        if (issue == null) {
            return null;
        }

        if (issue.getFiletype().equals(type)) {
            return issue;
        }

        GroupType groupType = GroupType.fromGroup(issue.getGroup());

        if (App.get().getState().getPdfPlaces() != null) {
            for (Group group : FAZUserIssuesPolicy.getMainGroups()) {
                GroupType mainGroupType = GroupType.fromGroup(group);

                if (mainGroupType == groupType) {
                    List<Issue> trueIssues = group.getAllDocumentsByDate(issue.getReleaseDateFull());
                    if (trueIssues != null) {
                        for (Issue processedIssue : trueIssues) {
                            if (processedIssue.getFiletype().equals(type)) {
                                return processedIssue;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Falls back to the issue itself when it has no resolvable parent.
     */
    public static Issue getParentIssueOfSelf(Issue issue) {
        Issue parent = getParentIssue(issue);
        if (parent != null) {
            return parent;
        }
        return issue;
    }

    /**
     * issueData must be non-null. Only FAZ issues with a parent id of 0 or more are resolved, and
     * the parent is looked up in the parent group of the issue's group.
     */
    public static Issue getParentIssue(Issue issueData) {
        // FAZ issues only
        if (isFAZ(issueData.getGroup()) && issueData.getParentId() > -1) {
            Group group = issueData.getGroup().getParentGroup();

            if (group != null) {
                Issue docData = group.getDocumentById(issueData.getParentId());

                if (docData != null) {
                    return docData;
                }
            }
        }
        return null;
    }

    /**
     * Returns true at the first document, in any group, whose file type equals type exactly
     * (case-sensitive); null groups or a null or empty type give false.
     */
    public static boolean hasIssueType(List<Group> groups, String type) {
        if (groups == null || type == null || type.length() == 0) {
            return false;
        }

        for (Group group : groups) {
            if (group.getDocuments() != null) {
                for (Issue docData : group.getDocuments()) {
                    if (docData.getFiletype().equals(type)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public static String displayGroupName(Group group) {
        // Upper-cases with the device's default locale, so the result can differ between locales;
        // a null group or name gives null.
        return group != null && group.getName() != null ? group.getName().toUpperCase(Locale.getDefault()) : null;
    }

    /**
     * Always returns a list, empty when type or state is missing. It keeps only main groups with a
     * non-null document list whose GroupType equals type, so AllGroups never matches anything.
     */
    public static List<Group> getGroupsForType(GroupType type) {
        ArrayList<Group> groupsForType = new ArrayList<>();

        if (type == null) {
            return groupsForType;
        }

        if (App.get().getState() == null) {
            return groupsForType;
        } else if (App.get().getState().getPdfPlaces() == null) {
            return groupsForType;
        } else {
            List<Group> groups = FAZUserIssuesPolicy.getMainGroups();

            if (groups != null) {
                for (Group group : groups) {
                    if (group != null && group.getDocuments() != null) {
                        if (GroupType.fromGroup(group) == type) {
                            groupsForType.add(group);
                        }
                    }
                }
            }
        }

        return groupsForType;
    }

    @Override
    public SparseArray<Issue> generateAccessibleUserIssues(UserIssuesModel model) {
        SparseArray<Issue> list = new SparseArray<>();
        final DocAccessFilter policy = App.get().getAccessPolicy();

        for (int i = 0; i < model.mIssuesById.size(); i++) {
            final Issue issue = model.mIssuesById.valueAt(i);

            try {
                if (policy.hasDocAccess(issue)) {
                    list.put(issue.getId(), issue);
                }
            } catch (Throwable ex) {
                trackFailedParsing(ex, issue);
                throw ex;
            }
        }
        return list;
    }

    /**
     * Gives "pdf" when the older "prefs" file holds lastBuildUpdatedAssets and "html" otherwise;
     * it is used only when no global default has been saved.
     */
    private String getLegacyType() {
        String legacySetting = FAZApp.get().getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("lastBuildUpdatedAssets", null);
        return legacySetting != null ? "pdf" : "html";
    }

    /**
     * The saved choice for this GroupType wins; otherwise the global default from
     * getIssueDefaultType is used.
     */
    public String getIssueType(GroupType type) {
        if (type == null) {
            return null;
        }

        SharedPreferences prefs = App.get().getDefaultPreferences();
        String selectedPlace = prefs.getString(new StringBuilder().append(K_SAVED_ISSUE_TYPE).append(type.groupType()).toString(), null);
        if (selectedPlace == null) {
            return getIssueDefaultType();
        }
        return selectedPlace;
    }

    public String getIssueDefaultType() {
        SharedPreferences prefs = App.get().getDefaultPreferences();
        String selectedPlace = prefs.getString(K_DEFAULT_ISSUE_TYPE, getLegacyType());
        return selectedPlace;
    }

    /**
     * With no saved choice, a group is selected when its HTML-ness matches the default type. It is
     * also selected when no other group of the same GroupType offers the preferred format. E.g.
     * default "html": the FAZ pdf group gives false if a FAZ_HTML group exists, and true if it
     * does not.
     */
    public boolean isSelectedTypeForGroup(Group group) {
        if (group == null) {
            return false;
        }

        GroupType type = GroupType.fromGroup(group);

        SharedPreferences prefs = App.get().getDefaultPreferences();
        String selectedPlace = prefs.getString(new StringBuilder().append(K_SAVED_ISSUE_TYPE).append(type.groupType()).toString(), null);
        if (selectedPlace == null) {
            // Any default other than "html", case-insensitive, is treated as a PDF preference.
            final boolean isHTMLPreffered = getIssueDefaultType().equalsIgnoreCase("html");

            if (isHTML(group) == isHTMLPreffered) {
                // Preffered type native for group;
                return true;
            } else {
                // Find groups for selected type
                List<Group> groupsForType = getGroupsForType(type);
                if (groupsForType != null && groupsForType.size() > 1) {
                    // Check if another group of this type (not this one) has the preffered type.
                    for (Group otherGroup : groupsForType) {
                        // Group ids are compared so that the group being checked is not counted as
                        // its own alternative.
                        if (otherGroup.getGroupId() != group.getGroupId()) {
                            if (isHTML(otherGroup) == isHTMLPreffered) {
                                // Found other group.
                                return false;
                            }
                        }
                    }
                }
            }

            return true; // No alternatives found to native group
        } else {
            // Type explicitly saved for this group type
            if (selectedPlace.equalsIgnoreCase("html")) {
                return isHTML(group);
            } else if (selectedPlace.equalsIgnoreCase("pdf")) {
                return !isHTML(group);
            }
        }

        return true;
    }

    /**
     * Writes synchronously with commit before posting, so listeners reading the preference see the
     * new value. A null type removes the key under SharedPreferences semantics, so getIssueType
     * falls back to the default.
     */
    public void setIssueType(String type, GroupType groupType) {
        if (groupType == null)
            return;

        SharedPreferences prefs = App.get().getDefaultPreferences();
        prefs.edit().putString(new StringBuilder().append(K_SAVED_ISSUE_TYPE).append(groupType.groupType()).toString(), type).commit();
        EV.post(EV_ISSUES_TYPE_CHANGED, groupType);
    }

    /**
     * Read back by getAVArticlesEnabled, which treats a missing value as true.
     */
    public void setAVArticlesEnabled(boolean enabled) {
        SharedPreferences prefs = App.get().getDefaultPreferences();
        prefs.edit().putBoolean(K_SAVED_AV_ARTICLES, enabled).commit();
    }

    /**
     * Posts with null data because the change can affect every group type without a saved choice.
     */
    public void setIssueDefaultType(String type) {
        SharedPreferences prefs = App.get().getDefaultPreferences();
        prefs.edit().putString(K_DEFAULT_ISSUE_TYPE, type).commit();
        EV.post(EV_ISSUES_TYPE_CHANGED, null);
    }


    public boolean getAVArticlesEnabled() {
        SharedPreferences prefs = App.get().getDefaultPreferences();
        return prefs.getBoolean(K_SAVED_AV_ARTICLES, true);
    }


    /**
     * Any failure while reporting is swallowed, so the caller's rethrow propagates the original
     * exception rather than a reporting error.
     */
    private void trackFailedParsing(Throwable ex, Issue issue) {
        try {
            HashMap<String, String> properties = new HashMap<>();
            properties.put("issue_id", String.valueOf(issue.getId()));
            Crashes.trackError(ex, properties, null);
        } catch (Throwable exc) {

        }
    }
}

/*
 * Supplies the app-specific answers that the TMGS search and bookmark screens ask for: which
 * groups and issues can be searched, how far back, which filters are the defaults, and what
 * happens when an article or bookmark is tapped. The private group builders read the main groups
 * from FAZUserIssuesPolicy, add each FAZ group's subgroups, and sort the result by GroupType.
 * Searchable groups, search ranges, filters and accessible documents are all built from these
 * lists. Tapping an article checks access, then opens, offers to download or starts the purchase
 * of its issue, and reports the outcome to FAZTrackingManager.
 */
package com.obnomex.app.tmgs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obnomex.app.FAZApp;
import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.app.SearchFragment;
import com.obnomex.app.gui.BaseActivityPopupProvider;
import com.obnomex.app.gui.NavigationFragment;
import com.obnomex.app.pdfreader.ReaderSearchActivity;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.core.P4PBaseFragment;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.bookmarks.Bookmark;
import com.obnomex.p4p.policies.images.ImageLoadingListener;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.p4p.tmgs.AppBookmarkPolicyAppCallback;
import com.obnomex.p4p.tmgs.TMGSArticle;
import com.obnomex.p4p.tmgs.TMGSBookmark;
import com.obnomex.p4p.tmgs.TMGSFilter;
import com.obnomex.p4p.tmgs.TMGSFragment;
import com.obnomex.p4p.tmgs.TMGSFragmentFactory;
import com.obnomex.p4p.tmgs.TMGSQuery;
import com.obnomex.p4p.tmgs.TMGSSearchFragment;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FAZTMGSAppCallback extends AppBookmarkPolicyAppCallback implements ImageLoadingListener {


    /**
     * These keys are what getValidKeysForTMGSContent returns, and every call gets this same array
     * instance, so writing into it changes later results.
     */
    private static final String VALID_KEYS[] = {"mainCategory", "category", "rubrik", "buch", "title", "author"};
    /**
     * Collects every main group, plus the subgroups of FAZ groups right after their parent, then
     * sorts by GroupType ordinal. Collections.sort is stable, so groups of one type keep their
     * insertion order. Without app state or pdf places the list is empty. Any Throwable is
     * swallowed and the list built so far is returned, unsorted if the failure came before the
     * sort.
     */
    private List<Group> getAllGroups(){
        List<Group> retVal = new ArrayList<>();
        try{
            if(App.get().getState() != null && App.get().getState().getPdfPlaces() != null){
                List<Group> gr = FAZUserIssuesPolicy.getMainGroups();
                for(Group g : gr){
                    retVal.add(g);
                    if(FAZUserIssuesPolicy.isFAZ(g)) {
                        if ( g.getSubGroups() != null) {
                            retVal.addAll(g.getSubGroups());
                        }
                    }
                }
            }
            Collections.sort(retVal,new GroupTypeOrderComparator());
        } catch(Throwable t){
        }
        return retVal;
    }

    /**
     * Builds one main group per GroupType, favouring HTML groups. Pass one takes every HTML main
     * group, with FAZ subgroups. Pass two adds a main group only when nothing already in the list
     * has its type, and subgroups already in the list count as well. Example: main groups A (HTML,
     * type X), B (type X), C (type Y) and D (type Y) yield A and C, since D finds C, which was
     * added earlier in the same pass.
     */
    private List<Group> getAllGroupsWithHTMLPreferred(){
        List<Group> retVal = new ArrayList<>();
        try{
            if(App.get().getState() != null && App.get().getState().getPdfPlaces() != null){
                List<Group> gr = FAZUserIssuesPolicy.getMainGroups();
                for(Group g : gr){
                    if(FAZUserIssuesPolicy.isHTML(g)) {
                        retVal.add(g);
                        if(FAZUserIssuesPolicy.isFAZ(g)) {
                            if ( g.getSubGroups() != null) {
                                retVal.addAll(g.getSubGroups());
                            }
                        }
                    }
                }
                for(Group g : FAZUserIssuesPolicy.getMainGroups()){
                    boolean found = false;
                    for(Group secondary : retVal){
                        if(FAZUserIssuesPolicy.GroupType.fromGroup(secondary) == FAZUserIssuesPolicy.GroupType.fromGroup(g)){
                            found = true;
                            break;
                        }
                    }
                    if(!found){
                        retVal.add(g);
                        if(FAZUserIssuesPolicy.isFAZ(g)) {
                            if ( g.getSubGroups() != null) {
                                retVal.addAll(g.getSubGroups());
                            }
                        }
                    }
                }
                Collections.sort(retVal, new HtmlPreferredGroupComparator());
            }
        } catch(Throwable t){
        }
        return retVal;
    }

    /**
     * Keeps only the main groups whose type the user has selected in FAZUserIssuesPolicy, with FAZ
     * subgroups appended and the result sorted by type. getDefaultFilter uses this list to
     * preselect groups.
     */
    private List<Group> getAllSelectedGroups(){
        List<Group> retVal = new ArrayList<>();
        try{
            if(App.get().getState() != null && App.get().getState().getPdfPlaces() != null){
                List<Group> gr = FAZUserIssuesPolicy.getMainGroups();
                for(Group g : gr){
                    if(FAZApp.get().getFAZUserIssuesPolicy().isSelectedTypeForGroup(g)) {
                        retVal.add(g);
                        if(FAZUserIssuesPolicy.isFAZ(g)) {
                            if ( g.getSubGroups() != null) {
                                retVal.addAll(g.getSubGroups());
                            }
                        }
                    }
                }
                Collections.sort(retVal,new SelectedGroupComparator());
            }
        } catch(Throwable t){
        }
        return retVal;
    }


    /**
     * Returns true for each outcome with an accessible issue, including a null issue, except the
     * hand-off to MainActivity. Returns false for that hand-off and for the purchase flow taken
     * when the issue is not accessible.
     */
    @Override
    public boolean articleClicked(P4PBaseFragment fragment, TMGSArticle articleToOpen) {
        if (this.isIssueAccessible(articleToOpen.getIssueId())) {

            Issue issue = articleToOpen.getIssue();

            // When the tap comes from ReaderSearchActivity, this list holds the search screen and
            // any open PdfReaderActivity. They are finished only after openIssue has been called.
            ArrayList<Activity> activitiesToFinsh = new ArrayList<>();

            if (FAZApp.get().getCurrentActivity() instanceof ReaderSearchActivity) {
                ReaderSearchActivity currActivity = (ReaderSearchActivity) FAZApp.get().getCurrentActivity();
                activitiesToFinsh.add(currActivity);
                if (PdfReaderActivity.get() != null) {
                    activitiesToFinsh.add(PdfReaderActivity.get());
                }
                // The search screen's issue comes from its ARG_DOCUMENT_ID extra, which is -1 when
                // absent. A different issue is opened directly if it is ready. Otherwise
                // MainActivity is started with the open-from-search flag, after the current reader
                // is unloaded.
                int currIssueId = ((Activity) currActivity).getIntent().getIntExtra(
                        "ARG_DOCUMENT_ID", -1);
                // When the ids match, execution falls through to the status checks below with both
                // activities still queued, so opening the same issue also finishes the search
                // screen and the reader.
                if (currIssueId != articleToOpen.getIssueId()) {
                    // status 3: the issue is downloaded and can be opened directly
                    if (issue != null && issue.getDir().getStatus() == IssueDir.READY) {
                        App.get().getIssueActionPolicy().openIssue(FAZApp.get().getCurrentActivity(), articleToOpen.getIssue(), -1, false, FAZApp.get().getCurrentActivity(), articleToOpen);

                        if (activitiesToFinsh.size() > 0) {
                            for (Activity a : activitiesToFinsh) {
                                a.finish();
                            }
                        }
                        FAZTrackingManager.get().trackArticleAction(articleToOpen, FAZTrackingManager.IssueAction.ActionOpen);
                        return true;
                    }

                    Intent intent = new Intent(currActivity, MainActivity.class);

                    // The article is passed through this static field rather than the intent, and
                    // it is assigned before startActivity.
                    MainActivity.articleToOpen = articleToOpen;

                    intent.putExtra(MainActivity.EXTRA_OPEN_ARTICLE_FROM_SEARCH, true);
                    if (PdfReaderActivity.get() != null) {
                        PdfReaderActivity.get().unload();
                    }
                    currActivity.startActivity(intent);

                    return false;
                }
            }

            if (issue != null) {
                // Status 3 opens the issue. Status 1 or 2 shows the missing-issue download popup.
                // Any other value asks the user to download the issue first.
                int status = issue.getDir().getStatus();
                if (status == 3) {
                    App.get().getIssueActionPolicy().openIssue(FAZApp.get().getCurrentActivity(), articleToOpen.getIssue(), -1, false, FAZApp.get().getCurrentActivity(), articleToOpen);

                    if (activitiesToFinsh.size() > 0) {
                        for (Activity a : activitiesToFinsh) {
                            a.finish();
                        }
                    }
                    FAZTrackingManager.get().trackArticleAction(articleToOpen, FAZTrackingManager.IssueAction.ActionOpen);
                } else if (status != 1 && status != 2) {
                    // ask the user to download the issue
                    if (FAZApp.get().getCurrentActivity() instanceof BaseActivityPopupProvider) {
                        // Its positive button runs DownloadIssueAction, and the negative button
                        // has no action. The download action is tracked as soon as the popup is
                        // shown, before the user answers.
                        App.get().popups().newMsg(R.string.popup_download_mag_broken)
                                .setNegativeBtn(R.string.popup_download_header, null)
                                .setPositiveBtn(R.string.popup_open_header,
                                        new DownloadIssueAction(issue, fragment, articleToOpen))
                                .show();

                        FAZTrackingManager.get().trackArticleAction(articleToOpen, FAZTrackingManager.IssueAction.ActionDownload);
                    }
                } else {
                    if (FAZApp.get().getCurrentActivity() instanceof BaseActivityPopupProvider) {
                        ((BaseActivityPopupProvider) FAZApp.get().getCurrentActivity()).
                                showMissingIssueDownloadPopupFragment(articleToOpen.getIssue(),
                                        articleToOpen.getArticleId(), 0, true);
                    }
                }
            }
            return true;
        } else {
            // Starts the purchase flow for the article's issue and tracks a buy action.
            App.get().getIssueActionPolicy().buyIssue(FAZApp.get().getCurrentActivity(), articleToOpen.getIssue(), null, fragment, null);
            FAZTrackingManager.get().trackArticleAction(articleToOpen, FAZTrackingManager.IssueAction.ActionBuy);
        }
        return false;
    }

    @Override
    public TMGSFragmentFactory createFragmentFactory() {
        return new FAZTMGSFragmentFactory();
    }

    /**
     * Walks the groups from getAllGroups in order and keeps each accessible issue. For FAZ groups,
     * the regional edition replaces the issue when one exists. contains() uses Issue equality, so
     * an issue reached from two groups is listed once.
     */
    @Override
    protected List<Issue> genAccessibleDocuments() {
        List<Issue> retVal = new ArrayList<>();
        List<Group> groups = getAllGroups();
        for(Group g : groups){
            List<Issue> iss = g.getDocuments();
            if(iss == null){
                continue;
            }
            for(int i=0; i< iss.size(); i++){

                Issue issue = iss.get(i);
                if (!this.isIssueAccessible(issue)) {
                    continue;
                }
                if(FAZUserIssuesPolicy.isFAZ(g)) {
                    Issue regIssue = FAZUserIssuesPolicy.getRegionalIssue(issue);
                    if ( regIssue != null) {
                        issue = regIssue;
                    }
                }
                if(!retVal.contains(issue)){
                    retVal.add(issue);
                }
            }
        }
        return retVal;
    }

    @Override
    protected int getLayoutFullscreenContainer() {
        return R.id.main_full_screen_container;
    }

    @Override
    protected int getLayoutMainContainer() {
        return R.id.main_container;
    }

    /**
     * Topic unread markers, suggestions and push subscriptions are on; the content-type filter is
     * off.
     */
    @Override
    public boolean useTopicUnreadIndicator(){
        return true;
    }

    @Override
    public boolean useTopicSuggestions(){
        return true;
    }

    @Override
    public boolean useTopicPushSubscriptions(){
        return true;
    }

    @Override
    public boolean contentTypeFilterEnabled(){
        return false;
    }

    /**
     * Takes the latest release date among downloaded issues and every document in getAllGroups,
     * cuts it to the start of that day and caches it. A non-null cached value is returned without
     * rescanning. Example: downloads up to 10:30 one day and a group issue at 06:00 the next day
     * give the start of that next day.
     */
    @Override
    public Date genMaxSearchDate() {
        if( mCurrMaxSearchDateCache != null ){
            return mCurrMaxSearchDateCache;
        }
        Date retVal = null;
        List<Issue> downloaded = getDownloadedIssues();
        if( downloaded != null ){
            for( Issue i : downloaded ){
                if( retVal == null || i.getReleaseDateFull().after(retVal) ){
                    retVal = i.getReleaseDateFull();
                }
            }
        }
        List<Group> allGroups = getAllGroups();
        for( Group gr : allGroups ){
            List<Issue> inGr = gr.getDocuments();
            if( inGr == null ){
                continue;
            }
            for( Issue i : inGr ){
                if( retVal == null || i.getReleaseDateFull().after(retVal) ){
                    retVal = i.getReleaseDateFull();
                }
            }
        }
        retVal = DateUtils.normalizeToDayStart(retVal);
        this.mCurrMaxSearchDateCache = retVal;
        return retVal;
    }

    @Override
    protected JSONArray genPdfPlaceRanges(TMGSQuery.TYPE queryType) {
        // If the parameter does not parse as an integer, the range stays 0.
        String searchRangeString = App.get().getState().getP4PAppData().getParameters().optString("GSSearchRange");
        int searchRangeInt = 0;
        try{
            searchRangeInt  = Integer.parseInt(searchRangeString);
        } catch(Throwable t) {
        }
        JSONArray retVal = new JSONArray();
        // A negative range yields an empty array, so no group gets a range.
        if(searchRangeInt < 0){
            return retVal;
        }
        // Bookmark organisation covers all groups; other query types use the HTML-preferred list.
        // Each group becomes its own one-key object, e.g. range "30" with groups 5 and 7 gives
        // [{"5":30},{"7":30}]. A group whose object fails to build is skipped.
        List<Group> groups = null;
        if(queryType == TMGSQuery.TYPE.BOOKMARKS_ORGANIZE) {
            groups = getAllGroups();
        }
        else {
            groups = getAllGroupsWithHTMLPreferred();
        }
        for( int i=0; i<groups.size(); i++ ){
            try {
                JSONObject newRange = new JSONObject();
                Group g = groups.get(i);
                newRange.put(Integer.toString(g.getGroupId()), searchRangeInt);
                retVal.put(newRange);
            } catch( Throwable t ){
            }
        }
        return retVal;
    }

    @Override
    public String[] getValidKeysForTMGSContent() {
        return VALID_KEYS;
    }

    @Override
    public List<Group> genSearchableGroups() {
        return getAllGroupsWithHTMLPreferred();
    }

    @Override
    public boolean isIssueAccessible(Issue issue) {
        return issue.hasAccess();
    }

    /**
     * Looks the id up in the pdf places first, then in the user issues model, and the first match
     * decides through hasAccess. An unknown id, missing state or any Throwable gives false.
     */
    @Override
    public boolean isIssueAccessible(int issueId) {
        try{
            Issue i = App.get().getState().getPdfPlaces().findDocumentById(issueId);
            if( i != null ){
                return isIssueAccessible(i);
            }
            else {
                i =   App.get().getUserIssuesPolicy().getUserIssuesModel().getIssueById(issueId);
                if(i != null) {
                    return isIssueAccessible(i);
                }
            }
        }
        catch(Throwable t){
        }
        return false;
    }

    /**
     * The cast relies on the factory being the FAZTMGSFragmentFactory that createFragmentFactory
     * builds.
     */
    @Override
    public FAZTMGSFragmentFactory getFragmentFactory() {
        return (FAZTMGSFragmentFactory) super.getFragmentFactory();
    }

    /**
     * Reuses a search fragment registered under "TMGSSearchFragment_" plus the request code,
     * otherwise asks the factory for a new one. The host is cast to FragmentActivity, so it must
     * be a non-null FragmentActivity.
     */
    public TMGSFragment getSearchFragment(P4PBaseActivity hostActivityOrNull, int requestCode){
        TMGSSearchFragment retVal;

        retVal = (TMGSSearchFragment) ((FragmentActivity) hostActivityOrNull).getSupportFragmentManager().
                findFragmentByTag("TMGSSearchFragment_"+requestCode);
        if( retVal != null ){
            return retVal;
        }
        return getFragmentFactory().createSearchFragment();
    }

    @Override
    public TMGSFragment getSearchFragment(P4PBaseActivity hostActivityOrNull) {
        return getSearchFragment(hostActivityOrNull,-1);
    }

    @Override
    public void showSearchFragment(P4PBaseActivity hostActivityOrNull,int requestCodeOrNegative,
                                   boolean calledToAddTopic,String phraseToFillIn) {
        // Inside MainActivity with a NavigationFragment showing, the search fragment is pushed
        // onto that navigation stack, with the add-topic flag and any phrase as arguments; any
        // other host goes to the base class. setArguments replaces whatever arguments a reused
        // fragment carried.
        if( hostActivityOrNull instanceof MainActivity){
            MainActivity ma = (MainActivity) hostActivityOrNull;
            if( ma.getCurrentFragment() instanceof NavigationFragment){
                NavigationFragment n = (NavigationFragment) ma.getCurrentFragment();
                Fragment f = getSearchFragment(hostActivityOrNull, requestCodeOrNegative);
                Bundle args = new Bundle();
                args.putBoolean("CALLED_TO_ADD_TOPIC", calledToAddTopic);
                if( phraseToFillIn != null ){
                    args.putString("PHRASE_TO_FILL_IN",phraseToFillIn);
                }
                f.setArguments(args);
                n.pushFragment(f, n.getCurrentFragment(), true);
                return;
            }
        }
        super.showSearchFragment(hostActivityOrNull, requestCodeOrNegative, calledToAddTopic, phraseToFillIn);
    }

    @Override
    public void onSearchFragmentBackPressed(TMGSFragment newsListFragment, P4PBaseActivity hostActivityOrNull) {
        // A SearchFragment pops its own NavigationFragment; otherwise MainActivity's current
        // NavigationFragment is popped. Only when neither applies does the base class handle the
        // back press.
        if( newsListFragment instanceof SearchFragment){
            ((SearchFragment)newsListFragment).getNavigationFragment().popFragment();
            return;
        }
        else if( hostActivityOrNull instanceof MainActivity ){
            MainActivity ma = (MainActivity) hostActivityOrNull;
            if( ma.getCurrentFragment() instanceof NavigationFragment){
                ((NavigationFragment)ma.getCurrentFragment()).popFragment();
                return;
            }
        }
        super.onSearchFragmentBackPressed(newsListFragment, hostActivityOrNull);
    }

    @Override
    public boolean onBookmarkClicked(P4PBaseFragment fragment, TMGSBookmark tmgsBookmark) {
        // Article bookmarks that carry an article go through articleClicked, so access checks,
        // download prompts and purchase apply. Every other bookmark is opened from its source
        // Bookmark.
        if(tmgsBookmark.getType() == TMGSBookmark.TYPE.ARTICLE &&
                tmgsBookmark.getArticle() != null){
            return articleClicked(fragment, tmgsBookmark.getArticle());
        }
        else {
            return App.get().getIssueActionPolicy().openBookmark(fragment.getP4PBaseActivity(),
                    (Bookmark) tmgsBookmark.getSrcObject(), fragment);
        }

    }

    @Override
    public boolean noNetworkForTMGSAction() {
        // Starts as true, so a failing network check counts as no network.
        boolean retVal = true;
        try{
            retVal = !App.get().getNetworkPolicy().hasActiveNetwork();
        } catch(Throwable t){

        }
        return retVal;
    }

    @Override
    public TMGSFilter getDefaultFilter() {
        // Offers all groups and preselects those of the user's selected types. The bookmarks
        // filter below offers the same groups and selects none itself.
        TMGSFilter.Builder builder = new TMGSFilter.Builder();
        builder.setAllGroups(getAllGroups());
        List<Group> groups = getAllSelectedGroups();
        for(Group g : groups){
            builder.setGroupSelected(g, true);
        }
        return builder.build();

    }

    @Override
    public TMGSFilter getDefaultBookmarksFilter() {
        TMGSFilter.Builder builder = new TMGSFilter.Builder();
        builder.setAllGroups(getAllGroups());
        return builder.build();
    }

    @Override
    public void loadImage(Fragment fragment, String url, String urlSuffix,
                          ImageView view) {
        // Both overloads load with image_placeholder as the placeholder; this one uses the
        // fragment's activity.
        App.get().getImagesPolicy().loadImage(fragment.getActivity(), url, urlSuffix, view,
                R.drawable.image_placeholder);

    }

    @Override
    public void loadImage(Activity activity, String url, String urlSuffix,
                          ImageView view) {
        App.get().getImagesPolicy().loadImage(activity, url, urlSuffix, view,
                R.drawable.image_placeholder);
    }

    @Override
    public boolean imageLoaded(Drawable drawable, ImageView view) {
        return false;
    }

    @Override
    public boolean imageLoadFailed(ImageView view) {
        // A failed load falls back to the same placeholder image.
        view.setImageResource(R.drawable.image_placeholder);
        return false;
    }


}

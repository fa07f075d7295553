/*
 * Lazily builds and caches the issue and group data that topic search needs, and places the
 * search, topic monitor and bookmarks fragments into activity containers. Subclasses supply the
 * raw data through the abstract gen methods, and the final getters call each generator only while
 * its cache field is null, reusing the result afterwards. Accessible issues are derived from the
 * searchable groups and then indexed by id. The min and max search dates scan both downloaded
 * issues and searchable groups, so those caches depend on each other. destroyCache nulls every
 * cache field so the next getter call rebuilds from current data, and the fragment methods reuse a
 * fragment found by tag before asking the fragment factory for a new one.
 */
package com.obnomex.p4p.tmgs;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.core.P4PBaseFragment;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4plib.R;
import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public abstract class TMGSAppCallback
{
    protected TMGSFragmentFactory mFragmentFactory;
    protected TMGSBookmarksIO mBookmarksIO;
    /**
     * Keyed by TMGSQuery.TYPE ordinal and filled one type at a time by getPdfPlaceRanges.
     */
    protected SparseArray<JSONArray> mGroupRangesCache;
    protected List<Group> mSearchableGroupsCache;
    protected List<Issue> mAccessibleIssuesCache;
    /**
     * Id index over mAccessibleIssuesCache; it must be cleared together with that list, as
     * destroyCache does, or lookups would answer from the old list.
     */
    protected SparseArray<Issue>mAccessibleIssuesByIdCache;
    protected List<Issue>mDownloadedIssuesCache;

    /**
     * Both date caches are filled either through the get methods or directly by
     * genMinSearchDate/genMaxSearchDate, which also return them when they are already set.
     */
    protected Date mCurrMaxSearchDateCache;
    protected Date mCurrMinSearchDateCache;

    /**
     * Set by appSessionStarted and cleared by appSessionEnded; isAppSessionStarted also consults
     * the session policy.
     */
    private boolean mAppSessionStarted=false;

    public abstract boolean onBookmarkClicked(P4PBaseFragment from, TMGSBookmark bookmark);
    public abstract boolean articleClicked(P4PBaseFragment from,TMGSArticle article);

    /**
     * Any exception from the app lookup becomes null, so callers have to handle a missing id.
     */
    public String getUDID()
    {
        try
        {
            return App.get().getUDID();
        }
        catch (Throwable t){return null;}
    }

    public  TMGSFilter getDefaultFilter()
    {
         return new TMGSFilter.Builder().build();
    }
    public  TMGSFilter getDefaultBookmarksFilter()
    {
        return new TMGSFilter.Builder().build();
    }

    public  boolean isSmartphone(){return App.get().isSmartphoneUi();}

    public  int getMaxTopicDisplayedCharCount(){return 22;}

    /**
     * Built once, and the same list instance is returned until destroyCache, so a caller that
     * modifies the returned list changes the cache.
     */
    public final List<Issue>getAccessibleDocuments()
    {
        if (mAccessibleIssuesCache==null)mAccessibleIssuesCache=genAccessibleDocuments();
        return mAccessibleIssuesCache;
    }

    /**
     * Indexes the accessible list by issue id. With duplicate ids the later issue wins because put
     * overwrites: issues A (id 5) then B (id 5) leave only B under 5. An empty accessible list
     * yields an empty index, which is still cached.
     */
    public final SparseArray<Issue>getAccessibleDocumentsById()
    {
        if (mAccessibleIssuesByIdCache==null)
        {
            SparseArray<Issue> byId=new SparseArray<>();
            for (Issue issue:getAccessibleDocuments())
            {
                byId.put(issue.getId(),issue);
            }
            mAccessibleIssuesByIdCache=byId;
        }

        return mAccessibleIssuesByIdCache;
    }

    public final List<Issue>getDownloadedIssues()
    {
        if (mDownloadedIssuesCache==null)mDownloadedIssuesCache=genDownloadedIssues();
        return mDownloadedIssuesCache;
    }

    public final List<Group> getSearchableGroups()
    {
        if (mSearchableGroupsCache==null)
            mSearchableGroupsCache=genSearchableGroups();

        return mSearchableGroupsCache;
    }

    /**
     * The type is ignored here and the cached full list is returned; genAccessibleDocuments and
     * the date scans pass null.
     */
    public List<Group> getSearchableGroups(@Nullable TMGSQuery.TYPE type)
    {
        return getSearchableGroups();
    }

    /**
     * Walks every searchable group's documents, skipping groups without a list, and keeps the
     * issues that the abstract isIssueAccessible(Issue) accepts. No duplicate check is made, so an
     * issue listed in two groups appears twice.
     */
    protected List<Issue> genAccessibleDocuments()
    {
        List<Issue>res=new ArrayList<>();
        List<Group>grps=getSearchableGroups(null);

        for (int i=0;i<grps.size();++i)
        {
            List<Issue> docs=grps.get(i).getDocuments();
            if (docs!=null)
            {
                for (int j=0;j<docs.size();++j)
                {
                    Issue iss=docs.get(j);
                    if (isIssueAccessible(iss))res.add(iss);
                }

            }
        }

        return res;
    }

    /**
     * Caches one array per query type, keyed by ordinal. A null result from genPdfPlaceRanges
     * looks the same as a missing entry, so the generator runs again on the next call for that
     * type.
     */
    public final JSONArray getPdfPlaceRanges(TMGSQuery.TYPE t)
    {
        if (mGroupRangesCache==null)mGroupRangesCache=new SparseArray<>();
        if (mGroupRangesCache.get(t.ordinal())==null)
            mGroupRangesCache.put(t.ordinal(),genPdfPlaceRanges(t));

        return mGroupRangesCache.get(t.ordinal());
    }

    /**
     * When genMaxSearchDate throws, the current date is returned without being cached, so the next
     * call tries the generator again.
     */
    public final Date getMaxSearchDate()
    {
        if (mCurrMaxSearchDateCache==null)
        {
            try
            {
                mCurrMaxSearchDateCache = genMaxSearchDate();
            }
            catch (Throwable t)
            {

                return App.get().currDate();
            }
        }

        return mCurrMaxSearchDateCache;
    }

    /**
     * Same fallback as getMaxSearchDate: a failing generator yields the current date, which is not
     * cached.
     */
    public final Date getMinSearchDate()
    {
        if (mCurrMinSearchDateCache==null)
        {
            try
            {
                mCurrMinSearchDateCache = genMinSearchDate();
            }
            catch (Throwable t){return App.get().currDate();}
        }

        return mCurrMinSearchDateCache;
    }

    /**
     * Answers by id membership in the accessible index, building it on first use; SparseArray.get
     * gives null for unknown ids, so those count as inaccessible.
     */
    public boolean isIssueAccessible(int issueId){return getAccessibleDocumentsById()!=null&&getAccessibleDocumentsById().get(issueId)!=null;}

    public String getFilterDateSetParam()
    {
        return "0,0d,1d,2d,1w,2w,4w";
    }

    public boolean contentTypeFilterEnabled(){return false;}

    public boolean disableIssuesFilter(Fragment anchorFragment, TMGSFilterController.FILTER_POPUP anchorFilterPopup){return false;}

    /**
     * Call after the underlying groups or downloads change; each getter above then regenerates
     * lazily on its next call. The fragment factory is kept.
     */
    public void destroyCache()
    {
        mGroupRangesCache=null;
        mSearchableGroupsCache=null;
        mAccessibleIssuesCache=null;
        mAccessibleIssuesByIdCache=null;
        mDownloadedIssuesCache=null;
        mCurrMaxSearchDateCache=null;
        mCurrMinSearchDateCache=null;
    }

    public abstract String getSsoid();
    public abstract boolean noNetworkForTMGSAction();


    public TMGSFragmentFactory createFragmentFactory(){return new TMGSFragmentFactory();}

    /**
     * Created once through the overridable createFragmentFactory and reused afterwards.
     */
    public TMGSFragmentFactory getFragmentFactory()
    {
        if (mFragmentFactory==null)mFragmentFactory=createFragmentFactory();
        return mFragmentFactory;
    }

    protected int getLayoutFullscreenContainer()
    {
        return R.id.main_full_screen_container;
    }

    protected int getLayoutMainContainer()
    {
        return R.id.main_container;
    }

    /**
     * Uses the current activity and the main container, without a back stack entry.
     */
    public void showTopicMonitorFragment()
    {
        showTopicMonitorFragment(App.get().getCurrentActivity(),getLayoutMainContainer());
    }

    public void showTopicMonitorFragment(P4PBaseActivity activity,int layoutContainer)
    {
        showTopicMonitorFragment(activity,layoutContainer,false);
    }

    /**
     * Does nothing without an activity or when the container already shows a topic monitor. The
     * tag passed to replace is the one getTopicMonitorFragment looks up, so an existing instance
     * is reused rather than duplicated. activity must be a FragmentActivity or the cast fails.
     */
    public void showTopicMonitorFragment(P4PBaseActivity activity,int layoutContainer,boolean addToBackStack)
    {
        if (activity==null)return;

        Fragment curr=((FragmentActivity)activity).getSupportFragmentManager().findFragmentById(layoutContainer);
        if (curr instanceof TMGSTopicMonitorFragment)return;

        // With addToBackStack the replacement can be undone by Back; the back stack entry is named
        // after the same tag.
        if (addToBackStack)
        {
            ((FragmentActivity)activity).getSupportFragmentManager()
                    .beginTransaction()
                    .replace(layoutContainer,getTopicMonitorFragment(activity),"TMGSTopicMonitorFragment")
                    .addToBackStack("TMGSTopicMonitorFragment")
                    .commit();
        }
        else
        {
            ((FragmentActivity)activity).getSupportFragmentManager()
                    .beginTransaction()
                    .replace(layoutContainer,getTopicMonitorFragment(activity),"TMGSTopicMonitorFragment")
                    .commit();
        }
    }

    /**
     * Opens search in the fullscreen container for plain searching, with no phrase.
     */
    public void showSearchFragment(){showSearchFragment(App.get().getCurrentActivity(),getLayoutFullscreenContainer(), false,null);}

    /**
     * If search is not already in the container, fresh arguments carry the add-topic flag and the
     * optional phrase. If it is, only the flag is rewritten in its existing arguments, and the
     * phrase passed in is not applied.
     */
    public void showSearchFragment(P4PBaseActivity activity,int layoutContainer,boolean calledToAddTopic,String topicPhrase)
    {
        if (activity==null)return;

        Fragment curr=((FragmentActivity)activity).getSupportFragmentManager().findFragmentById(layoutContainer);
        if (!(curr instanceof TMGSSearchFragment))
        {
            Fragment f=getSearchFragment(activity);
            Bundle args=new Bundle();
            args.putBoolean("CALLED_TO_ADD_TOPIC",calledToAddTopic);
            if (topicPhrase!=null)args.putString("PHRASE_TO_FILL_IN",topicPhrase);

            f.setArguments(args);

            ((FragmentActivity)activity).getSupportFragmentManager()
                    .beginTransaction()
                    .replace(layoutContainer,f,"TMGSSearchFragment")
                    .commit();
        }
        else
        {
            curr.getArguments().putBoolean("CALLED_TO_ADD_TOPIC",calledToAddTopic);
        }
    }

    /**
     * Clears the manager's last search query before opening search in add-topic mode.
     */
    public void showSearchFragmentToAddTopic(String topicPhrase)
    {
        TMGSManager.get().resetLastSearchQuery();
        showSearchFragment(App.get().getCurrentActivity(),getLayoutFullscreenContainer(), true,topicPhrase);
    }

    /**
     * Removes the fragment directly instead of popping the back stack. commitAllowingStateLoss
     * lets this run even after the activity has saved its state, at the cost of the removal not
     * being recorded in that saved state.
     */
    public void onSearchFragmentBackPressed(TMGSFragment fragmentToBePopped, P4PBaseActivity activity)
    {
        ((FragmentActivity)activity).getSupportFragmentManager()
                .beginTransaction()
                .remove(fragmentToBePopped)
                .commitAllowingStateLoss()
        ;
    }

    /**
     * Reuses the fragment registered under the tag that showTopicMonitorFragment uses, otherwise
     * asks the factory for a new one. Because of the cast, a different fragment type stored under
     * that tag throws.
     */
    public TMGSFragment getTopicMonitorFragment(P4PBaseActivity activity)
    {
        TMGSFragment exFrag=(TMGSTopicMonitorFragment)((FragmentActivity)activity).getSupportFragmentManager().findFragmentByTag("TMGSTopicMonitorFragment");
        return exFrag!=null? exFrag:getFragmentFactory().createTopicMonitorFragment();
    }

    /**
     * Same lookup-or-create rule, using the search tag.
     */
    public TMGSFragment getSearchFragment(P4PBaseActivity activity)
    {
        TMGSFragment exFrag= (TMGSSearchFragment)((FragmentActivity)activity).getSupportFragmentManager().findFragmentByTag("TMGSSearchFragment");
        return exFrag!=null? exFrag:getFragmentFactory().createSearchFragment();
    }


    /**
     * Both phrase limits come from integer resources, so they can differ per resource
     * configuration.
     */
    public int getMinSearchPhraseLength()
    {
        return App.get().getResources().getInteger(R.integer.p4p_tmgs_min_search_phrase_length);
    }

    public int getMaxSearchPhraseLength()
    {
        return App.get().getResources().getInteger(R.integer.p4p_tmgs_max_search_phrase_length);
    }

    public Date getMinSelectableDate(){return null;}

    public abstract void loadImage(Activity activity, String idWithoutExt, String urlWithExt, ImageView iv);
    public abstract void loadImage(Fragment fragment,String idWithoutExt, String urlWithExt, ImageView iv);

    public int getResultsPagingItemsCount(){return 20;}

    public  String getSelectableDateRangeLimitParam(){return null;}

    protected abstract List<Group> genSearchableGroups();
    protected abstract JSONArray genPdfPlaceRanges(TMGSQuery.TYPE type);

    // earliest release date among downloaded and searchable issues, normalized to day start
    public Date genMinSearchDate()
    {
        // An already cached value is returned immediately, so calling this directly does not
        // rescan.
        if (mCurrMinSearchDateCache!=null)return mCurrMinSearchDateCache;

        // res stays null until the first issue is seen. The first candidate is taken as is, and
        // later ones replace it only if strictly earlier.
        Date res=null;
        List<Issue> downloaded=getDownloadedIssues();
        if (downloaded!=null)
        {
            for (Issue iss:downloaded)
            {
                if (res==null||iss.getReleaseDateFull().before(res))res=iss.getReleaseDateFull();
            }
        }

        // Searchable groups are scanned after downloaded issues, so an issue present in both is
        // compared twice, which does not change the minimum.
        for (Group grp:getSearchableGroups(null))
        {
            List<Issue> docs=grp.getDocuments();
            if (docs==null)continue;

            for (Issue iss:docs)
            {
                if (res==null||iss.getReleaseDateFull().before(res))res=iss.getReleaseDateFull();
            }
        }

        // Cached here too, so getMinSearchDate finds it set. Example: releases at 14:00 on one day
        // and at 09:30 two days earlier give the 09:30 one, then the start of its day.
        mCurrMinSearchDateCache=DateUtils.normalizeToDayStart(res);
        return mCurrMinSearchDateCache;
    }

    // latest release date among downloaded and searchable issues, normalized to day start
    public Date genMaxSearchDate()
    {
        // Mirror of genMinSearchDate using after(): the latest release wins, and ties keep the
        // first one seen.
        if (mCurrMaxSearchDateCache!=null)return mCurrMaxSearchDateCache;

        Date res=null;
        List<Issue> downloaded=getDownloadedIssues();
        if (downloaded!=null)
        {
            for (Issue iss:downloaded)
            {
                if (res==null||iss.getReleaseDateFull().after(res))res=iss.getReleaseDateFull();
            }
        }

        for (Group grp:getSearchableGroups(null))
        {
            List<Issue> docs=grp.getDocuments();
            if (docs==null)continue;

            for (Issue iss:docs)
            {
                if (res==null||iss.getReleaseDateFull().after(res))res=iss.getReleaseDateFull();
            }
        }

        // Cached here as well, so getMaxSearchDate finds it set.
        mCurrMaxSearchDateCache=DateUtils.normalizeToDayStart(res);
        return mCurrMaxSearchDateCache;
    }

    public abstract boolean isIssueAccessible(Issue i);
    public abstract String tmgsGetAPIBaseUrl();
    public abstract String getAppId();
    public String getApplicationId(){return App.get().getAppConsts().APPLICATION_ID();}

    /**
     * Returns mBookmarksIO as a subclass set it; the result is null if none did.
     */
    public TMGSBookmarksIO getBookmarksIO()
    {
        return mBookmarksIO;
    }

    /**
     * null means no extra keys, so TMGSArticle then stores none of its non-standard JSON keys.
     */
    public String[] getValidKeysForTMGSContent() {
        return null;
    }

    /**
     * Reuses the fragment stored under the bookmarks tag, else creates one through the factory.
     */
    public TMGSFragment getBookmarksFragment(P4PBaseActivity activity)
    {
        TMGSFragment exFrag=(TMGSBookmarksFragment)((FragmentActivity)activity).getSupportFragmentManager().findFragmentByTag("TMGSBookmarksFragment");
        return exFrag!=null? exFrag:getFragmentFactory().createBookmarksFragment();
    }

    /**
     * Shows bookmarks in an activity-level container unless that container already holds them.
     */
    public void showBookmarksFragment(P4PBaseActivity activity,int layoutContainer)
    {
        if (activity==null)return;

        Fragment curr=((FragmentActivity)activity).getSupportFragmentManager().findFragmentById(layoutContainer);
        if (curr instanceof TMGSBookmarksFragment)return;

            ((FragmentActivity)activity).getSupportFragmentManager()
                    .beginTransaction()
                    .replace(layoutContainer,getBookmarksFragment(activity), "TMGSBookmarksFragment")
                    .commit();
    }

    /**
     * Nests bookmarks inside the child fragment manager of from, so layoutContainer must be a view
     * inside that fragment. activity is only used to look up an existing bookmarks fragment by tag
     * in the activity's own manager.
     */
    public void showBookmarksFragment(P4PBaseActivity activity,P4PBaseFragment from, int layoutContainer)
    {
        if (from==null)return;

        FragmentManager curr=from.getChildFragmentManager();
        Fragment f=curr.findFragmentById(layoutContainer);
        if (f instanceof TMGSBookmarksFragment)return;

        curr
                .beginTransaction()
                .replace(layoutContainer,getBookmarksFragment(activity), "TMGSBookmarksFragment")
                .commit();
    }

    public boolean useTopicSuggestions() { return false;}

    /**
     * Reads the app parameter GSHideGrNaBIsNa, and only the value 0 turns extended names on. A
     * missing key gives -1 via optInt, and any exception along the state chain is swallowed; both
     * leave false. Example: 1 gives false, 0 gives true.
     */
    public boolean showExtendedGroupName()
    {
        boolean res=false;

        try
        {
            int val=App.get().getState().getP4PAppData().getParameters().optInt("GSHideGrNaBIsNa", -1);
            res= val==0;
        }
        catch (Throwable t){}
        return res;
    }


    public boolean isThemenMonitorActive() { return true;}

    /**
     * Loads the topic monitor only when app state exists; the session flag is set either way.
     */
    public void appSessionStarted()
    {
        if (App.get().getState()!=null)
        {
            TMGSManager.get().loadTopicMonitorOnStart(false);
        }

        mAppSessionStarted=true;
    }

    public void appSessionEnded()
    {
        mAppSessionStarted=false;
    }

    /**
     * True while the flag is set or while the app session policy reports the app active, so
     * appSessionEnded alone does not make this false.
     */
    public boolean isAppSessionStarted()
    {
        return mAppSessionStarted || App.get().getAppSessionPolicy().isAppActive();
    }

    public boolean useTopicPushSubscriptions() {
        return false;
    }

    public boolean useTopicUnreadIndicator() {
        return false;
    }
    public boolean isUserSelectedGroup(Group group) {
        return false;
    }

    protected abstract List<Issue> genDownloadedIssues();
}

/*
 * Callback that gives fixed, self-contained answers: no downloaded issues, a search window from
 * ten days ago to today, five hard-coded groups of which one counts as user-selected, and fixed
 * app and SSO ids. Bookmark and article clicks are never handled, and only two issue ids are
 * accessible.
 */
package com.obnomex.p4p.tmgs;

import android.app.Activity;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseFragment;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.util.DateUtils;
import com.obnomex.util.thumbs.ThumbsManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DummyMerkuAppCallback extends TMGSAppCallback
{
    @Override
    protected List<Issue> genDownloadedIssues() {
        List<Issue> iss = new ArrayList<>();

        return iss;
    }

    @Override
    public Date genMaxSearchDate()
    {
        return DateUtils.normalizeToDayStart(new Date());
    }

    @Override
    public Date genMinSearchDate()
    {
        // Ten days in milliseconds (1000*60*60*24*10 = 864,000,000) back from now, cut to the
        // start of the day.
        return DateUtils.normalizeToDayStart(new Date(System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 10));
    }

    @Override
    protected JSONArray genPdfPlaceRanges(TMGSQuery.TYPE tmgsSearchType)
    {
        List<Group> searchableGroups = getSearchableGroups(tmgsSearchType);
        
        String searchRangeParam = App.get().getState().getP4PAppData().getParameters().optString("GSSearchRange");
    
        int searchRange = 0;
        // A non-integer GSSearchRange leaves 0; unlike the app-backed callback, a negative range
        // is not filtered out and is written as is.
        try {searchRange = Integer.parseInt(searchRangeParam); } catch(Throwable tr) {}

        JSONArray allItesm = new JSONArray();

        for(int i=0; i<searchableGroups.size(); i++)
        {
            try
            {
                JSONObject obj = new JSONObject();
                obj.put(Integer.toString(searchableGroups.get(i).getGroupId()), searchRange);

                allItesm.put(obj);
            }
            catch (Throwable tr) {}
        }

        return allItesm;
    }

    @Override
    public String getAppId() {
        return "TEST_APP_ID";
    }

    @Override
    public String getSsoid() {
        return "TEST_SSO_ID";
    }

    @Override
    public boolean isIssueAccessible(Issue iss)
    {
        // Only these two issue ids are granted access; every other issue is reported as
        // inaccessible.
        return iss.getId() == 628152 || iss.getId() == 628178;
    }

    @Override
    public String tmgsGetAPIBaseUrl()
    {
        return "https://search-staging.example";
    } 

    @Override
    public boolean noNetworkForTMGSAction()
    {
        // With an active network the action may proceed. Otherwise a short toast is shown, any
        // popup failure is ignored, and returning true blocks the action.
        if (App.get().getNetworkPolicy().hasActiveNetwork())
            return false;

        try { App.get().popups().toastShort("No Network!"); } catch(Throwable tr) {}

        return true;
    }

    @Override
    public boolean articleClicked(P4PBaseFragment hostFragment, TMGSArticle clickedArticle)
    {
            // Returning false reports the click as not handled.
            return false;
    }

    @Override
    public List<Group> genSearchableGroups()
    {
        List<Group> res = new ArrayList<>();

        int[] groupIds = new int[]{2519, 2517, 2513, 2503, 2527};

        // The loop bound matches the five ids in the array; each group is named after its id, such
        // as PdfPlace-2519.
        for(int i=0; i<5; i++)
            res.add(Group.createWithData(groupIds[i], "PdfPlace-" + groupIds[i]));

        return res;
    }

    @Override
    public boolean isUserSelectedGroup(Group group) {
        return group.getGroupId() == 2517;
    }

    @Override
    public boolean onBookmarkClicked(P4PBaseFragment hostFragment, TMGSBookmark bookmark)
    {
        return false;
    }

    @Override
    public void loadImage(Fragment hostFragment, String url, String crop, ImageView target)
    {
        App.get().getImagesPolicy().loadImage(hostFragment.getActivity(), url, crop, target);
    }

    @Override
    public void loadImage(Activity hostActivity, String url, String crop, ImageView target)
    {
        // The activity overload loads through ThumbsManager directly, while the fragment overload
        // goes through the images policy.
        ThumbsManager.get().loadImage(hostActivity, url, crop, target);
    }
}

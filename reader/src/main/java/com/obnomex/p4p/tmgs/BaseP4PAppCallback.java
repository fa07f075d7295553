/*
 * Adapts the search module's callback to the app. Search range, date bounds, page size, phrase
 * limits, date set and API base URL come from the app data parameters, and the superclass defaults
 * are used when a value is missing or does not parse. The phrase limits and the minimum selectable
 * date are cached in fields and cleared when the app-init event arrives. An SSO state change
 * merges and reloads the topic monitor. Issue access, user ids and image loading go to the app's
 * policies.
 */
package com.obnomex.p4p.tmgs;

import android.app.Activity;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.userissues.UserIssuesModel;
import com.obnomex.util.SimpleGMTDateFormat;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseP4PAppCallback extends TMGSAppCallback  implements EvReceiver
{
    /**
     * Parsed from GSMinDate on the first successful read and reused until evAppInitDone clears it.
     */
    private Date mMinSelectableDate;

    /**
     * -1 means not yet read; both phrase limits come from the same GSPhraseLimit value.
     */
    private int mMinSearchPhraseLength = -1;
    private int mMaxSearchPhraseLength = -1;

    public BaseP4PAppCallback()
    {
        super();
        // Registering here routes both events to uiEvent as soon as the callback exists.
        EV.register("evSsoStateChanged", this);
        EV.register("evAppInitDone", this);
    }

    @Override
    protected JSONArray genPdfPlaceRanges(TMGSQuery.TYPE tmgsSearchType)
    {
        String searchRangeParam = App.get().getState().getP4PAppData().getParameters().optString("GSSearchRange");

        // A value that is not an integer leaves the range at 0, so groups are still listed; only a
        // negative value yields an empty array.
        int searchRange = 0;

        //Try to convert param to int, and limit range
        try {searchRange = Integer.parseInt(searchRangeParam); } catch(Throwable tr) {}

        JSONArray result = new JSONArray();
        if (searchRange < 0)
            return result;

        List<Group> searchableGroups = getSearchableGroups(tmgsSearchType);

        for(int i=0; i<searchableGroups.size(); i++)
        {
            try
            {
                JSONObject obj = new JSONObject();
                // Each searchable group gets one single-key object keyed by its group id as text;
                // for GSSearchRange "3" and groups 2519 and 2517 the result is
                // [{"2519":3},{"2517":3}].
                obj.put(Integer.toString(searchableGroups.get(i).getGroupId()), searchRange);
                result.put(obj);
            }
            catch (Throwable tr) {}
        }

        return result;
    }

    @Override
    protected List<Issue> genDownloadedIssues() {


        UserIssuesModel uim = App.get().getUserIssuesPolicy().getUserIssuesModel();

        if (uim != null) {
            return uim.getAllAccessibleUserIssues(null,true);
        }

        // Returns null when there is no user issues model.
        return null;
    }

    @Override
    public Date getMinSelectableDate() {

        Date d;

        try
        {
            String dateStr = App.get().getState().getP4PAppData().getParameters().optString("GSMinDate");
            if (dateStr == null)
            {
                d = getMinSearchDate();
            }
            else
            {
                // The date is parsed once, and later calls reuse it even if the parameter changes,
                // until the app-init event resets the cache.
                if (mMinSelectableDate == null)
                {
                    SimpleGMTDateFormat isoDateFormat = new SimpleGMTDateFormat("yyyy-MM-dd");
                    mMinSelectableDate = isoDateFormat.parse(dateStr);
                }

                d = mMinSelectableDate;
            }
        }
        catch(Throwable e)
        {
            // A value that does not match yyyy-MM-dd lands here and falls back to the minimum
            // search date.
            d = getMinSearchDate();
        }

        return  d;
    }

    @Override
    public int getResultsPagingItemsCount() {

        int res = 0;

        // A non-numeric GSItemsPerPage makes parseInt throw, so the superclass page size is used.
        try{res = Integer.parseInt(App.get().getState().getP4PAppData().getParameters().optString("GSItemsPerPage"));}
        catch(Throwable ex) {res = super.getResultsPagingItemsCount();}

        return res;
    }

    @Override
    public String getSelectableDateRangeLimitParam() {

        try
        {
            return App.get().getState().getP4PAppData().getParameters().optString("GSRangeLimit");
        }
        catch (Throwable e)
        {
            return super.getSelectableDateRangeLimitParam();
        }
    }

    @Override
    public int getMinSearchPhraseLength()
    {
        if (mMinSearchPhraseLength < 0)
        {
            try
            {
                String limitStrs = App.get().getState().getP4PAppData().getParameters().optString("GSPhraseLimit");
                // Expects "min,max"; for example "3,40" gives a minimum of 3 here and a maximum of
                // 40 in getMaxSearchPhraseLength.
                String limitParts[] = limitStrs.split(",");
                mMinSearchPhraseLength = Integer.parseInt(limitParts[0]);
            }
            catch (Throwable tr) { mMinSearchPhraseLength = super.getMinSearchPhraseLength();   }
        }

        return mMinSearchPhraseLength;
    }

    @Override
    public int getMaxSearchPhraseLength()
    {
        if (mMaxSearchPhraseLength < 0)
        {
            try
            {
                String limitStrs = App.get().getState().getP4PAppData().getParameters().optString("GSPhraseLimit");
                String limitParts[] = limitStrs.split(",");
                // A value without a comma has no second part, so the index throws and the
                // superclass maximum is used.
                mMaxSearchPhraseLength = Integer.parseInt(limitParts[1]);
            }
            catch (Throwable tr) { mMaxSearchPhraseLength = super.getMaxSearchPhraseLength();   }
        }

        return mMaxSearchPhraseLength;
    }

    @Override
    public boolean isIssueAccessible(Issue iss)
    {
        return App.get().getAccessPolicy().hasDocAccess(iss);
    }

    @Override
    public String getSsoid() {
        return App.get().getUserIdPolicy().getUserId().p4pSsoId;
    }

    @Override
    public String getAppId() {
        return App.get().getUserIdPolicy().getUserId().appId;
    }
    @Override
    public String getFilterDateSetParam() {

        String filterSetParam = App.get().getState().getP4PAppData().getParameters().optString("GSDateSet");

        // An absent or empty GSDateSet falls back to the superclass date set.
        if (filterSetParam == null || filterSetParam.length() <= 0)
            filterSetParam = super.getFilterDateSetParam();

        return filterSetParam;
    }
    @Override
    public void loadImage(Fragment hostFragment, String url, String crop, ImageView target)
    {
        App.get().getImagesPolicy().loadImage(hostFragment.getActivity(), url, crop, target);
    }

    @Override
    public void loadImage(Activity hostActivity, String url, String crop, ImageView target)
    {
        App.get().getImagesPolicy().loadImage(hostActivity, url, crop, target);
    }
    @Override
    public boolean uiEvent(String id, Object data)
    {
        if (id.equals("evSsoStateChanged"))
        {
            // The topic monitor merge runs only when the SSO id changed and the user is now logged
            // in, and it is issued before the reload below.
            if (App.get().getUserIdPolicy().getUserId().hasSsoidChanged()
                    && App.get().getUserIdPolicy().getUserId().isLoggedInToSSO())
                TMGSManager.get().executeTopicMonitorMerge();

            //Load topic monitor.
            TMGSManager.get().loadTopicMonitorOnStart(true);

            return true;
        }
        else if (id.equals("evAppInitDone"))
        {
            //Clear cached values

            mMaxSearchPhraseLength = -1;
            // Resetting the caches makes the next getter calls read the parameters again.
            mMinSearchPhraseLength = -1;
            mMinSelectableDate = null;

            return true;
        }
        else
            return false;
    }

    @Override
    public String tmgsGetAPIBaseUrl()
    {
        // The null fallback makes an absent GSBaseURL return null instead of text.
        return App.get().getState().getP4PAppData().getParameters().optString("GSBaseURL", null);
    }
}

/*
 * Feeds the search filter controller by passing every request on to the app callback held by
 * TMGSManager. The minimum date it reports is the callback's selectable minimum, not its raw
 * minimum search date.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.model.Group;

import java.util.Date;
import java.util.List;

@SuppressWarnings("unchecked")
public class DefaultTMGSFilterControllerDataProvider implements TMGSFilterControllerDataProvider
{
    @Override
    public Date getMaxSearchDate() {
        return TMGSManager.get().getAppCallback().getMaxSearchDate();
    }

    @Override
    public Date getMinSearchDate() {
        return TMGSManager.get().getAppCallback().getMinSelectableDate();
    }

    @Override
    public List<Group> getSearchableGroups() {

        return TMGSManager.get().getAppCallback().getSearchableGroups();
    }

    @Override
    public String getSelectableDateRangeLimitParam() {
        return TMGSManager.get().getAppCallback().getSelectableDateRangeLimitParam();
    }
}

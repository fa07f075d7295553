/*
 * Creates the reader's list, filter and search fragments, one new instance per call. The
 * bookmarks, search and topic monitor screens are returned as the TMGSFragment base type. The
 * others are returned as their concrete type. Since neither the class nor its methods are final, a
 * subclass can substitute other fragments.
 */
package com.obnomex.p4p.tmgs;

public class TMGSFragmentFactory {

    public TMGSFragment createBookmarksFragment(){
        return new TMGSBookmarksFragment();
    }

    public TMGSFilterDatesFragment createFilterDatesFragment(){
        return new TMGSFilterDatesFragment();
    }

    public TMGSFilterGroupsFragment createFilterGroupsFragment(){
        return new TMGSFilterGroupsFragment();
    }

    public TMGSFilterOptionsFragment createFilterOptionsFragment(){
        return new TMGSFilterOptionsFragment();
    }

    public TMGSFragment createSearchFragment(){
        return new TMGSSearchFragment();
    }

    public TMGSSearchInfoDialogFragment createSearchInfoFragment(){
        return new TMGSSearchInfoDialogFragment();
    }

    public TMGSFragment createTopicMonitorFragment(){
        return new TMGSTopicMonitorFragment();
    }
}

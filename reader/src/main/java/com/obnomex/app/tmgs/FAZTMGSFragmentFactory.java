/*
 * Supplies the concrete fragment for each TMGS screen, and every method builds a new instance on
 * each call. Search and both topic-monitor screens are set up only through argument Bundles. The
 * two topic screens share TopicsFragment and differ only in the boolean stored under ARG_AUTHORS.
 */
package com.obnomex.app.tmgs;

import android.os.Bundle;

import com.obnomex.app.BookmarksFragment;
import com.obnomex.app.SearchFragment;
import com.obnomex.app.TopicsFragment;
import com.obnomex.p4p.tmgs.TMGSFilterGroupsFragment;
import com.obnomex.p4p.tmgs.TMGSFragment;
import com.obnomex.p4p.tmgs.TMGSFragmentFactory;

public class FAZTMGSFragmentFactory extends TMGSFragmentFactory {
    @Override
    public TMGSFragment createBookmarksFragment() {
        return new BookmarksFragment();
    }

    @Override
    public TMGSFilterGroupsFragment createFilterGroupsFragment() {
        return new FAZTMGSFilterGroupsFragment();
    }

    @Override
    public TMGSFragment createSearchFragment() {
        final SearchFragment result = new SearchFragment();
        final Bundle args = new Bundle();
        // Both flags are written explicitly as false, so the fragment always finds both keys in
        // its arguments.
        args.putBoolean("ARG_OPENED_FROM_READER", false);
        args.putBoolean("CALLED_TO_ADD_TOPIC", false);
        result.setArguments(args);
        return result;
    }

    public TMGSFragment createTopicMonitorAuthorsFragment() {
        final TopicsFragment result = new TopicsFragment();
        final Bundle args = new Bundle();
        // True selects the author variant, while createTopicMonitorFragment builds the same
        // fragment with false.
        args.putBoolean("ARG_AUTHORS", true);
        result.setArguments(args);
        return result;
    }

    @Override
    public TMGSFragment createTopicMonitorFragment() {
        final TopicsFragment result = new TopicsFragment();
        final Bundle args = new Bundle();
        args.putBoolean("ARG_AUTHORS", false);
        result.setArguments(args);
        return result;
    }
}

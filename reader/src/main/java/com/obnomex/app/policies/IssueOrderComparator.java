/*
 * Orders issues for the user list: issues released on the same day are ordered by GroupType
 * declaration order, and all others newest first by full release date.
 */
package com.obnomex.app.policies;

import com.obnomex.p4p.model.Issue;
import com.obnomex.util.DateUtils;

import java.util.Comparator;

final class IssueOrderComparator implements Comparator {

    @Override
    public int compare(final Object object1, final Object object2) {
        final Issue issue1 = (Issue) object1;
        final Issue issue2 = (Issue) object2;

        // Same-day issues sort by group kind, e.g. FAZGroup before FASGroup; an equal kind falls
        // through to the date comparison.
        if (DateUtils.isSameDay(issue1.getReleaseDateFull(), issue2.getReleaseDateFull())) {
            FAZUserIssuesPolicy.GroupType groupType1 = FAZUserIssuesPolicy.GroupType.fromGroup(issue1.getGroup());
            FAZUserIssuesPolicy.GroupType groupType2 = FAZUserIssuesPolicy.GroupType.fromGroup(issue2.getGroup());

            final int order = groupType1.ordinal() - groupType2.ordinal();

            if (order < 0)
                return -1;
            else if (order > 0)
                return 1;
        }

        // Arguments are swapped so later release dates come first.
        return issue2.getReleaseDateFull().compareTo(issue1.getReleaseDateFull()); // reverse chronological
    }

}

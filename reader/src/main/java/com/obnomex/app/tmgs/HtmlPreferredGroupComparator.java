/*
 * Sorts the HTML-preferred group list by ascending GroupType ordinal; groups of equal type compare
 * as 0, so the stable sort keeps their insertion order.
 */
package com.obnomex.app.tmgs;

import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.p4p.model.Group;

import java.util.Comparator;

final class HtmlPreferredGroupComparator implements Comparator {
    @Override
    public final int compare(Object object, Object object2) {
        Group g1 = (Group)object;
        Group g2 = (Group)object2;
        return FAZUserIssuesPolicy.GroupType.fromGroup(g1).ordinal() - FAZUserIssuesPolicy.GroupType.fromGroup(g2).ordinal();
    }
}

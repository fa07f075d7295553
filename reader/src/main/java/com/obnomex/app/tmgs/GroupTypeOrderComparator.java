/*
 * Orders groups by ascending FAZUserIssuesPolicy.GroupType ordinal for getAllGroups; equal types
 * give 0, and subtracting small non-negative ordinals cannot overflow.
 */
package com.obnomex.app.tmgs;

import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.p4p.model.Group;

import java.util.Comparator;

final class GroupTypeOrderComparator implements Comparator {
    @Override
    public final int compare(Object object, Object object2) {
        Group g1 = (Group)object;
        Group g2 = (Group)object2;
        return FAZUserIssuesPolicy.GroupType.fromGroup(g1).ordinal() - FAZUserIssuesPolicy.GroupType.fromGroup(g2).ordinal();
    }
}

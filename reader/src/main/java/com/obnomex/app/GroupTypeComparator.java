/*
 * Orders group filters by their group type's ordinal, ascending, by subtracting the two ordinals.
 */
package com.obnomex.app;

import java.util.Comparator;

final class GroupTypeComparator implements Comparator {

    @Override
    public final int compare(Object o1, Object o2) {
        return ((LibraryFragment.GroupFilter)o1).groupType.ordinal() - ((LibraryFragment.GroupFilter)o2).groupType.ordinal();
    }
}

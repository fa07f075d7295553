/*
 * Orders GroupSearch items for the result list: higher score first, then, between equal scores,
 * the group whose latest document has the later full release date, then names in the default
 * collator's order.
 */
package com.obnomex.p4p.model;

import com.obnomex.util.TextUtils;

import java.text.Collator;
import java.util.Comparator;

final class ItemSortComparator implements Comparator {
    @Override
    public final int compare(final Object a, final Object b) {
        GroupSearch.Item ga = (GroupSearch.Item)a;
        GroupSearch.Item gb = (GroupSearch.Item)b;
        int ret = 0;
        /** scores */
        ret = gb.score - ga.score;
        if(ret == 0){
            /* date - numerical */
            if(gb.group.getLatestDoc() != null &&
            		ga.group.getLatestDoc() != null){
                // gb is compared against ga so that the later release date sorts first.
                ret = gb.group.getLatestDoc().getReleaseDateFull()
                        .compareTo(ga.group.getLatestDoc().getReleaseDateFull());
                if(ret != 0)
                    return ret;
            }
            /* name - alphabetical */
            final Collator collator = TextUtils.getDefaultCollator();
            ret = collator.compare(ga.name, gb.name);
        }
        return ret;
    }
}

package com.obnomex.app.tmgs;

import static org.junit.Assert.assertEquals;

import com.obnomex.p4p.tmgs.TMGSFilter;
import com.obnomex.p4p.tmgs.TMGSItem;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.p4p.tmgs.TMGSQuery;

import host.AppStart;
import host.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rule of the search filter: groups and dates combine (both must hold), newest issue first. */
@RunWith(RobolectricTestRunner.class)
public class SearchFilterRuleTest extends WithContentServer {

    /** The filter's groups and dates both narrow the hits: the app sends them, the server applies them together. */
    @Test
    public void groupsAndDatesNarrowTheHitsTogether() throws Exception {
        AppStart.launchReturningUser();
        TMGSFilter all = TMGSManager.get().getAppCallback().getDefaultFilter();
        // a new install reads the F.A.S. as its html edition (group 5), whose articles hold no "Haushalt"
        assertEquals(List.of("1003-1-1", "1003-2-1", "1002-1-1"), hits("Haushalt", all));
        assertEquals(List.of("2002-1-1"), hits("Haushalt", new TMGSFilter.Builder(all).unselectAllPdfGroups().setGroupSelected(2, true).build()));
        assertEquals(List.of("1002-1-1"), hits("Haushalt", new TMGSFilter.Builder(all).unselectAllPdfGroups().setGroupSelected(1, true)
                .setStartDate(2026, 11, 15).setEndDate(2026, 11, 15).build()));
    }

    private static List<String> hits(String phrase, TMGSFilter filter) throws Exception {
        TMGSQuery q = TMGSManager.get().search(phrase, filter);
        q.loadNextSubset();
        AppStart.waitFor(10, () -> q.isSuccess());
        List<String> ids = new ArrayList<>();
        for (TMGSItem item : q.getReponse().getArticleItems())
            ids.add(item.getArticle().getArticleId());
        return ids;
    }

}

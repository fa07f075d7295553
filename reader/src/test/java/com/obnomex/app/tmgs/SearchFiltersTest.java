/*
 * Walks the search tab's filter bar in one test: a phrase is searched, then each popup is opened
 * by its button, a choice is tapped and the resulting hits are compared by their article ids.
 * After each change, waitForSearch waits until TMGSManager's last query is a different object that
 * has succeeded. Each step therefore passes in the previous step's query, and the steps must run
 * in this order. textView finds any TextView by exact text, whereas SearchTabTest.rowWithText
 * finds only rows of a shown list.
 */
package com.obnomex.app.tmgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.p4p.tmgs.TMGSItem;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.p4p.tmgs.TMGSQuery;

import host.AppStart;
import host.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The search tab's filter bar: the newspapers popup (a row per newspaper, in the edition the user reads),
 * the dates popup's choices, the compact-list switch and the options popup, each narrowing or showing the hits of the
 * search.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchFiltersTest extends WithContentServer {

    @Test
    public void theFilterPopupsNarrowTheHits() throws Exception {
        MainActivity activity = (MainActivity) AppStart.launchReturningUser();
        SearchTabTest.searchInTab(activity, "Winter");
        // Passing null as the previous query lets the first successful search count.
        TMGSQuery all = waitForSearch(null);
        assertEquals(List.of("1003-2-1", "1003-3-1", "1001-1-1", "3001-1-1"), ids(all));

        // the dates popup tapped open while the newspapers popup is still there: it shows too
        activity.findViewById(R.id.tmgsFilterBtnIssues).performClick();
        AppStart.runLooper(1);
        // getLatestDialog gives the most recently shown dialog, so it is read after each click to
        // tell the two popups apart.
        Dialog first = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.tmgsFilterBtnDates).performClick();
        AppStart.runLooper(1);
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(second != first && first.isShowing() && second.isShowing());
        assertNotNull(textView(second.getWindow().getDecorView(), "Heute"));
        // Both popups are cancelled and the looper is run, so the next button click opens a fresh
        // popup for getLatestDialog.
        second.cancel();
        first.cancel();
        AppStart.runLooper(1);

        // the newspapers popup: none, then the Magazin
        activity.findViewById(R.id.tmgsFilterBtnIssues).performClick();
        AppStart.runLooper(1);
        Dialog popup = ShadowDialog.getLatestDialog();
        List<String> rows = new ArrayList<>();
        SearchTabTest.collect(popup.getWindow().getDecorView(), rows);
        // collect gathers every visible text in view order, so the two selection buttons' labels
        // come before the newspaper rows.
        assertEquals(List.of("Alle auswählen", "Keine auswählen", "F.A.Z.", "F.A.S. Digital", "Magazin"), rows);
        popup.findViewById(R.id.tmgs_filter_unselect_all_issues).performClick();
        AppStart.runLooper(1);
        SearchTabTest.rowWithText(popup.getWindow().getDecorView(), "Magazin").performClick();
        popup.cancel();
        // Passing the first search's query makes this wait for the query that the new filter
        // brings.
        TMGSQuery magazin = waitForSearch(all);
        assertEquals(List.of("3001-1-1"), ids(magazin));
        assertTrue(activity.findViewById(R.id.tmgsFilterBtnIssues).isActivated());

        // all newspapers again, then the dates popup's "today" (the newest issue's day)
        activity.findViewById(R.id.tmgsFilterBtnIssues).performClick();
        AppStart.runLooper(1);
        popup = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.tmgs_filter_select_all_issues).performClick();
        popup.cancel();
        TMGSQuery again = waitForSearch(magazin);
        // Selecting all again gives back the first search's hits, in the same order.
        assertEquals(ids(all), ids(again));
        activity.findViewById(R.id.tmgsFilterBtnDates).performClick();
        AppStart.runLooper(1);
        // textView matches the choice anywhere under the popup's window, not only as a list row.
        textView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Heute").performClick();
        TMGSQuery today = waitForSearch(again);
        assertEquals(List.of("1003-2-1", "1003-3-1"), ids(today));
        assertTrue(activity.findViewById(R.id.tmgsFilterBtnDates).isActivated());

        // the compact list: the hits without their subtitles
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        View hit = SearchTabTest.rowWithText(recycler, "Energiepreise sinken im Winter");
        assertTrue(hit.findViewById(R.id.tmgs_item_subtitle).isShown());
        activity.findViewById(R.id.filter_expand_switch).performClick();
        AppStart.runLooper(1);
        hit = SearchTabTest.rowWithText(recycler, "Energiepreise sinken im Winter");
        // The result is null rather than hidden: the compact row holds no subtitle view at all.
        assertNull(hit.findViewById(R.id.tmgs_item_subtitle));

        // the options popup (no content type choice in this app): only downloaded issues, of which there are none
        activity.findViewById(R.id.tmgsFilterBtnOptions).performClick();
        AppStart.runLooper(1);
        popup = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, popup.findViewById(R.id.tmgs_filter_opt_issues_type_container).getVisibility());
        popup.findViewById(R.id.tmgs_filter_opt_downloaded_issues).performClick();
        // Only the wait is needed here; the empty answer shows as the no-results view.
        waitForSearch(today);
        assertTrue(activity.findViewById(R.id.no_search_info).isShown());
    }

    private static TMGSQuery waitForSearch(TMGSQuery before) throws Exception {
        // The comparison with before is by identity. The wait's result is not checked, so on a
        // timeout the current last query is returned.
        AppStart.waitFor(15, () -> TMGSManager.get().getLastSearchQuery() != before && TMGSManager.get().getLastSearchQuery().isSuccess());
        // One looper pass lets the answer reach the views before the caller inspects them.
        AppStart.runLooper(1);
        return TMGSManager.get().getLastSearchQuery();
    }

    private static View textView(View v, String text) {
        // Searches depth-first in child order and matches the whole text exactly; unlike collect,
        // it does not check visibility.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = textView(((ViewGroup) v).getChildAt(i), text);
            if (r != null)
                return r;
        }
        return null;
    }

    private static List<String> ids(TMGSQuery q) {
        // Ids keep the order of the answer's article items, so the comparisons also check the
        // order.
        List<String> ids = new ArrayList<>();
        for (TMGSItem item : q.getReponse().getArticleItems())
            ids.add(item.getArticle().getArticleId());
        return ids;
    }
}

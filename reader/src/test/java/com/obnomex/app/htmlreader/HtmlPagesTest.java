/*
 * Walks the HTML reader, opened from the kiosk, through its page overview and its ressort picker,
 * and checks where each tap leads. One reader and one overview RecyclerView are shared by all
 * three steps, so their order matters: first a page chosen in the overview, then a ressort chosen
 * in the picker, then an article teaser in the reopened overview. The pager's current adapter
 * tells where the reader is: page indices for pages, and an HtmlArticleAdapter once an article is
 * open.
 */
package com.obnomex.app.htmlreader;

import static com.obnomex.app.htmlreader.HtmlIssue.id;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import host.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The HTML reader's ways through its pages: the overview (pages and their articles) and the ressort picker. */
@RunWith(RobolectricTestRunner.class)
public class HtmlPagesTest extends HtmlIssue {

    @Test
    public void overviewAndRessortPickerLeadToPagesAndArticles() throws Exception {
        HtmlActivity reader = HtmlIssue.openFromKiosk();
        reader.findViewById(id("comp_htmlreader_overview_button")).performClick();
        RecyclerView overview = reader.findViewById(id("comp_htmlreader_overview"));
        AppStart.runLooper(1);
        // The overview shows 3 rows, while the pager also holds page 1's advert page, so overview
        // rows and pager indices differ after page 1.
        assertEquals("the overview lists the pages, not the advert", 3, overview.getAdapter().getItemCount());
        // Row 1 is page 2. Because the advert page sits after page 1, row 0 maps to pager index 0
        // and row 1 maps to pager index 2.
        overview.getChildAt(1).findViewById(id("comp_htmlreader_overview_item_hot")).performClick();
        AppStart.runLooper(1);
        assertEquals(View.GONE, overview.getVisibility());
        assertEquals("page 2 (after page 1 and its advert)", 2, reader.getCurrentHtmlPagerAdapter().getCurrPageIdx());

        reader.findViewById(id("comp_htmlreader_ressorts")).performClick();
        AppStart.runLooper(1);
        // The picker is found by its fragment tag; if the tag is missing, getView on null fails on
        // the next line.
        HtmlResortsListFragment picker = (HtmlResortsListFragment) reader.getSupportFragmentManager().findFragmentByTag("ressorts");
        RecyclerView ressorts = picker.getView().findViewById(id("rv_resorts_list"));
        assertEquals("Politik, Wirtschaft", label(ressorts, 0).getText() + ", " + label(ressorts, 1).getText());
        label(ressorts, 1).performClick();
        AppStart.runLooper(1);
        assertEquals("the Wirtschaft page", 3, reader.getCurrentHtmlPagerAdapter().getCurrPageIdx());

        // The same overview view from above is shown again, so it is reused rather than looked up
        // anew.
        reader.findViewById(id("comp_htmlreader_overview_button")).performClick();
        AppStart.runLooper(1);
        TextView teaser = overview.getChildAt(0).findViewById(id("comp_htmlreader_overview_item_teaser_text_2"));
        assertEquals("Politik: Artikel 2 der Seite 1", teaser.getText().toString());
        teaser.performClick();
        AppStart.runLooper(1);
        // The cast also checks that the teaser switched the pager from pages to articles.
        assertEquals("5002-1-2", ((HtmlArticleAdapter) reader.getCurrentHtmlPagerAdapter()).getCurrArticle().getId());
    }

    /**
     * getChildAt takes laid-out children, so this only reaches rows already on screen and throws
     * NullPointerException for a position with no child.
     */
    private static TextView label(RecyclerView list, int position) {
        return list.getChildAt(position).findViewById(id("tv_ressort_label"));
    }
}

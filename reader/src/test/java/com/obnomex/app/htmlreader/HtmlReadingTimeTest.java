/*
 * Checks that an HTML article's reading time goes to the tracker as "open_article" events. The
 * test accepts tracking in the kiosk's consent view, opens page 2's second article, swipes to the
 * next one and goes back to the pages. It then expects one event for each article, in order, with
 * the issue id, the ressort and a reading time in p6. The static helpers for finding a button and
 * reading the events are shared with HtmlReadingTimeOnceTest.
 */
package com.obnomex.app.htmlreader;

import static com.obnomex.app.htmlreader.HtmlIssue.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import host.AppStart;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.contentserver.ContentServer;

/** The reading time of HTML articles: reported to the P4PLife tracker when the next article is swiped to and when the pages are shown again. */
@RunWith(RobolectricTestRunner.class)
public class HtmlReadingTimeTest extends HtmlIssue {

    @Test
    public void readingTimeOfEachArticleIsTracked() throws Exception {
        HtmlActivity reader = HtmlIssue.openFromKiosk();
        // the user accepts the tracking in the consent view the kiosk shows
        button(HtmlIssue.main.getWindow().getDecorView(), "Alle akzeptieren").performClick();
        HtmlIssue.openPage2Article2(reader);
        // The article stays shown while the looper runs; the p6 check of at least 1000 below
        // relies on this.
        AppStart.runLooper(2);
        // swipe to the next article, then back to the pages
        ViewPager pager = reader.findViewById(id("htmlViewPager"));
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        AppStart.runLooper(1);
        assertEquals("5002-3-1", ((HtmlArticleAdapter) reader.getCurrentHtmlPagerAdapter()).getCurrArticle().getId());
        reader.onBackPressed();
        // The result of waitFor is not asserted, so if fewer than two events arrive, the
        // assertions below fail instead.
        AppStart.waitFor(30, () -> read().size() >= 2);
        List<Map<String, String>> read = read();
        // Events come in server order: the swiped-from article first, then the one left for the
        // pages.
        assertEquals("the articles' ids of the print edition", "pdf-5002-2-2, pdf-5002-3-1", read.stream().map(e -> e.get("p1")).collect(Collectors.joining(", ")));
        assertEquals("5002", read.get(0).get("p2"));
        assertEquals("POLITIK", read.get(0).get("p3"));
        assertTrue(read.get(0).toString(), Long.parseLong(read.get(0).get("p6")) >= 1000);
    }

    /**
     * Depth-first search that returns the first Button whose text equals the given text exactly,
     * or null if none matches.
     */
    static Button button(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(text))
            return (Button) v;
        // The instanceof test sits in the loop condition, so a leaf view ends the loop at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = button(((ViewGroup) v).getChildAt(i), text);
            if (b != null)
                return b;
        }
        return null;
    }

    /**
     * Keeps only tracked events whose "c" is "open_article", in the order the stub server recorded
     * them.
     */
    static List<Map<String, String>> read() {
        return ContentServer.trackedEvents().stream().filter(e -> "open_article".equals(e.get("c"))).collect(Collectors.toList());
    }
}

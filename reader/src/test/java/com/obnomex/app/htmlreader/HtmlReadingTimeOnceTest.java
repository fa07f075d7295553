package com.obnomex.app.htmlreader;

import static com.obnomex.app.htmlreader.HtmlIssue.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.html.HtmlReaderActivity;

import host.AppStart;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The reading time of HTML articles where the pager selects no page: the issue's first article, opened from its
 * link on page 1 (the pager's index 0), and an article left for the pages at index 0 are each reported once, with
 * the time they were shown.
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlReadingTimeOnceTest extends HtmlIssue {

    @Test
    public void eachArticleIsReportedOnceWithTheTimeItWasShown() throws Exception {
        HtmlActivity reader = HtmlIssue.openFromKiosk();
        HtmlReadingTimeTest.button(HtmlIssue.main.getWindow().getDecorView(), "Alle akzeptieren").performClick();
        File dir = new File(reader.getIntent().getStringExtra(HtmlReaderActivity.EXTRA_HTML_INDEX_FILE_PATH));
        assertTrue(tap(currentWebView(reader), "file://" + new File(dir, "articles/5002-1-1.html").getAbsolutePath()));
        AppStart.runLooper(3);
        // the next article, read 2 s, then back to the pages (page 1, index 0), 3 s there, then page 2
        ViewPager pager = reader.findViewById(id("htmlViewPager"));
        pager.setCurrentItem(1);
        AppStart.runLooper(2);
        assertEquals("5002-1-2", ((HtmlArticleAdapter) reader.getCurrentHtmlPagerAdapter()).getCurrArticle().getId());
        reader.onBackPressed();
        AppStart.runLooper(3);
        pager.setCurrentItem(2);
        AppStart.waitFor(30, () -> HtmlReadingTimeTest.read().size() >= 2);
        List<Map<String, String>> read = HtmlReadingTimeTest.read();
        assertEquals("pdf-5002-1-1, pdf-5002-1-2", read.stream().map(e -> e.get("p1")).collect(Collectors.joining(", ")));
        long first = Long.parseLong(read.get(0).get("p6")), second = Long.parseLong(read.get(1).get("p6"));
        assertTrue(read.toString(), first >= 2500 && first < 5000 && second >= 1500 && second < 4000);
    }
}

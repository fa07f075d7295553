/*
 * Checks read-aloud in the HTML reader from start to end: the audio list request made when the
 * issue opens, the read button hidden over the pages, and the button shown after an article link
 * in the page WebView is tapped. It then taps the button and waits until the media service's
 * player plays a playlist that begins at that article. Last, it swipes to the next article, which
 * the audio list does not name, and expects the button to hide again. Every step uses the same
 * reader and the same read view.
 */
package com.obnomex.app.htmlreader;

import static com.obnomex.app.htmlreader.HtmlIssue.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.html.HtmlReaderActivity;

import host.AppStart;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.contentserver.ContentServer;

/**
 * Read aloud in the HTML reader: the issue's audio list (sample data) names its first article and that of page 2;
 * the first article offers read-aloud, whose tap plays the issue's items from it through the media service; the
 * next article, not named, offers none.
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlReadAloudTest extends HtmlIssue {

    @Test
    public void anArticleTheAudioListNamesIsReadAloud() throws Exception {
        HtmlActivity reader = HtmlIssue.openFromKiosk();
        // The audio list for document 5002 is requested when the issue opens, before any article
        // is shown.
        assertTrue(ContentServer.requests().contains("GET /p4paudio/download/list_v2/net.faz.FAZAndroid/5002"));
        View read = reader.findViewById(id("comp_htmlreader_read"));
        assertEquals("none over the pages", View.GONE, read.getVisibility());

        File dir = new File(reader.getIntent().getStringExtra(HtmlReaderActivity.EXTRA_HTML_INDEX_FILE_PATH));
        assertTrue(tap(currentWebView(reader), "file://" + new File(dir, "articles/5002-1-1.html").getAbsolutePath()));
        assertTrue("read-aloud offered", AppStart.waitFor(15, read::isShown));
        AppStart.runLooper(1); // laid out
        // The button must have a size and lie fully inside the decor view's bounds; for example, x
        // plus width may not pass the root's width.
        int[] at = new int[2];
        read.getLocationOnScreen(at);
        View root = reader.getWindow().getDecorView();
        assertTrue("on screen", read.getWidth() > 0 && read.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
                && at[0] + read.getWidth() <= root.getWidth() && at[1] + read.getHeight() <= root.getHeight());
        read.performClick();
        // The player can be null until the service has set it up, so the check guards against null
        // before isPlaying.
        assertTrue("playing", AppStart.waitFor(15, () -> BaseMediaBrowserService.getPlayer() != null
                && BaseMediaBrowserService.getPlayer().isPlaying()));
        assertEquals("5002-1-1", BaseMediaBrowserService.getPlayer().getCurrentPlaylist().get(0).getGuid());
        // Two items, the articles the audio list names, with the tapped one first.
        assertEquals(2, BaseMediaBrowserService.getPlayer().getCurrentPlaylist().size());
        assertTrue(ContentServer.requests().stream().anyMatch(r -> r.startsWith("GET /p4paudio/files/5002-1.wav")));

        ((ViewPager) reader.findViewById(id("htmlViewPager"))).setCurrentItem(1);
        AppStart.runLooper(1);
        assertEquals("5002-1-2", ((HtmlArticleAdapter) reader.getCurrentHtmlPagerAdapter()).getCurrArticle().getId());
        // The same read view hides again for an article the audio list does not name.
        assertEquals("not in the audio list", View.GONE, read.getVisibility());
    }
}

package com.obnomex.app.htmlreader;

import static com.obnomex.app.htmlreader.HtmlIssue.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.app.htmlreader.model.FAZHtmlInterface;
import com.obnomex.app.htmlreader.model.FAZHtmlPage;
import com.obnomex.html.HtmlReaderActivity;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.contentserver.ContentServer;

/**
 * The HTML (digital) edition from the kiosk: the F.A.S. card shows its issue of file type html; a tap on the cover
 * downloads its zip and opens HtmlActivity on its first page, the pages built from the ToC content.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlReaderTest extends HtmlIssue {

    @Test
    public void htmlIssueOpensOnItsFirstPage() throws Exception {
        HtmlActivity reader = HtmlIssue.openFromKiosk();
        assertTrue(ContentServer.requests().stream()
                .anyMatch(r -> r.startsWith("GET /pdf/published/company/7/pdfplace/5/files/5002/5002.zip")));
        File dir = new File(reader.getIntent().getStringExtra(HtmlReaderActivity.EXTRA_HTML_INDEX_FILE_PATH));
        assertTrue("the zip is unpacked into the issue folder", new File(dir, "content.xml").isFile());

        assertEquals("F.A.S. 13.12.2026", ((TextView) reader.findViewById(id("comp_htmlreader_title"))).getText().toString());
        ViewPager pager = reader.findViewById(id("htmlViewPager"));
        assertTrue(pager.getAdapter() instanceof HtmlPageAdapter);
        // a new user has not consented to tracking: the page gets the ads' non-personalised flags
        assertEquals("file://" + new File(dir, "pages/page-1.html").getAbsolutePath() + "?npa=1&gdpr=dnt",
                shadowOf(HtmlIssue.currentWebView(reader)).getLastLoadedUrl());

        // the ToC's rules: pages in order with page 1's advert page after it, its article advert, articles per
        // page without the skipped one
        List<FAZHtmlPage> pages = ((HtmlPageAdapter) pager.getAdapter()).mPages;
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("page1", pages.get(1).getAdvertPositionID());
        assertEquals("article1", pages.get(0).getArticleAd1PostionID());
        assertEquals(Arrays.asList("Politik", "page1", "Politik", "Wirtschaft"),
                pages.stream().map(FAZHtmlPage::getTitle).collect(Collectors.toList()));
        assertEquals(Arrays.asList(2L, 0L, 2L, 2L), pages.stream()
                .map(p -> p.getArticles().stream().filter(a -> !a.isAdvertPage()).count()).collect(Collectors.toList()));

        // read aloud: the issue's articles are handed to the audio service
        Intent audio;
        while ((audio = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && !"net.faz.FAZAndroid.p4pmediabrowser.action.UPDATE_DOCUMENT".equals(audio.getAction())) {
        }
        assertNotNull(audio);
        assertEquals(5002, audio.getIntExtra("documentId", 0));
        assertEquals(6, ((FAZHtmlInterface) ((HtmlPageAdapter) pager.getAdapter()).getHtmlInterface()).getAudioContentResolver().getItems().size());
    }
}

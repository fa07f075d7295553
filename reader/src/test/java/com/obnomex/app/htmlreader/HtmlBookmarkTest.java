/*
 * Opens article 5002-2-2 of the free-mode issue and taps its bookmark link, then checks three
 * places in turn. First, the reader's adapter marks the current page as bookmarked. Second, the
 * content server's key-value store for the app id gains a key for the article. Third, after the
 * reader is closed, the Merkzettel tab shows the article's title, with the bookmarks POST already
 * sent.
 */
package com.obnomex.app.htmlreader;

import static com.obnomex.app.htmlreader.HtmlIssue.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.app.tmgs.SearchTabTest;
import com.obnomex.p4p.cloud.CloudManager;

import host.AppStart;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.contentserver.ContentServer;

/** The bookmark link of an HTML article: the article joins the cloud store and the "Merkzettel" tab lists it. */
@RunWith(RobolectricTestRunner.class)
public class HtmlBookmarkTest extends HtmlIssue {

    @Test
    public void bookmarkLinkAddsTheArticleToTheBookmarksTab() throws Exception {
        HtmlActivity reader = HtmlIssue.openFromKiosk();
        HtmlIssue.openPage2Article2(reader);
        AppStart.runLooper(1);
        assertTrue(tap(HtmlIssue.currentWebView(reader), "obnomex://article/bookmark"));
        AppStart.runLooper(1);
        // The flag is read for the adapter's current page index, the article just tapped.
        assertTrue(((HtmlArticleAdapter) reader.getCurrentHtmlPagerAdapter()).isBookmarked(reader.getCurrentHtmlPagerAdapter().getCurrPageIdx()));
        // the cloud store of the app id gets it
        AppStart.waitFor(15, () -> cloudStore().contains("avbm.5.5002.5002-2-2"));
        assertTrue(cloudStore().contains("avbm.5.5002.5002-2-2"));
        reader.finish();
        AppStart.runLooper(1);
        MainActivity main = (MainActivity) HtmlIssue.main;
        main.findViewById(R.id.navMerkzettel).performClick();
        AppStart.waitFor(15, () -> SearchTabTest.rowWithText(main.getWindow().getDecorView(), "Politik: Artikel 2 der Seite 2") != null);
        // The POST is checked only after the row appears, since the tab loads its list after the
        // request.
        assertTrue(ContentServer.requests().contains("POST /tmgs/7/bookmarks"));
        assertNotNull(SearchTabTest.rowWithText(main.getWindow().getDecorView(), "Politik: Artikel 2 der Seite 2"));
    }

    /** The values the server's cloud store keeps for the app's id. */
    private static String cloudStore() {
        // This reads the store straight from the content server over HTTP for the app id. Any
        // failure returns an empty string, so a polling condition stays false instead of throwing.
        try (InputStream in = new URL(ContentServer.baseUrl() + "/pitc/kvstore?appId=" + CloudManager.get().getAppId()).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}

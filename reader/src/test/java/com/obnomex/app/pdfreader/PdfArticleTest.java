package com.obnomex.app.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.p4p.core.App;

import host.AppStart;
import host.PrintableWebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.contentserver.ContentServer;

/**
 * Article view: the newest F.A.Z. (with media, free mode) opens from the kiosk; a tap on the second article box of
 * page 1 opens PdfArticleActivity on that article (the AV template of the app data filled with the article of the
 * issue's media.json), dark in the device's night mode; its read-aloud button, offered as the issue's audio list
 * names the article, plays the first article's audio through the media service; a swipe shows the next article
 * (page 2, its ressort), the bookmark button keeps it, the text-size button opens its popup, the share button sends
 * it printed to a PDF; the deeplink open/issue/1003/article/1003-2-2 opens that article.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-night", shadows = PrintableWebView.class)
public class PdfArticleTest extends OpenIssue {

    @Test
    public void anArticleTappedOnItsPageOrLinkedOpensItsText() throws Exception {
        PdfActivity pdf = OpenIssue.newestFaz();
        assertTrue(ContentServer.requests().contains("GET /static/company/7/files/avtemplate.zip"));

        PdfArticleActivity article = tapOnPage(pdf, 0.5f, 0.5f); // the second article box of page 1
        ViewPager pager = article.findViewById(OpenIssue.id("articlePager"));
        assertEquals(8, pager.getAdapter().getCount()); // two articles on each of the four pages
        assertEquals(1, pager.getCurrentItem());
        assertTrue(html(article).contains("<h1>Politik: Artikel 2 der Seite 1</h1>"));
        assertTrue(html(article).contains("Text von Artikel 2 der Seite 1 aus F.A.Z. 16.12.2026."));
        // in the device's night mode, dark (the app data's avDarkMode)
        assertEquals(WebSettings.FORCE_DARK_ON, ((WebView) pager.getChildAt(0).findViewById(OpenIssue.id("web"))).getSettings().getForceDark());

        // read aloud: the media service's audio list of the issue names this article, so its button is offered
        View read = article.findViewById(OpenIssue.id("readButton"));
        assertTrue("read-aloud offered", AppStart.waitFor(15, read::isShown));
        assertTrue(ContentServer.requests().contains("GET /p4paudio/download/list_v2/net.faz.FAZAndroid/1003"));
        // the first article of the page (first of the issue's audio list) plays from its button: its items are the
        // player's playlist (Robolectric's AudioTrack takes a whole item at once, so the first one ends at once and
        // the next plays on)
        pager.setCurrentItem(0, false);
        AppStart.runLooper(1);
        assertTrue("read-aloud offered", AppStart.waitFor(5, read::isShown));
        read.performClick();
        assertTrue("playing", AppStart.waitFor(15, () -> BaseMediaBrowserService.getPlayer() != null
                && BaseMediaBrowserService.getPlayer().isPlaying()));
        assertEquals("1003-1-1", BaseMediaBrowserService.getPlayer().getCurrentPlaylist().get(0).getGuid());
        assertEquals(2, BaseMediaBrowserService.getPlayer().getCurrentPlaylist().size());
        assertTrue(ContentServer.requests().stream().anyMatch(r -> r.startsWith("GET /p4paudio/files/1003-")));

        // swipe to the next article: the first of page 2, its ressort in the header
        pager.setCurrentItem(2, false);
        AppStart.runLooper(1);
        assertTrue(html(article).contains("<h1>Politik: Artikel 1 der Seite 2</h1>"));
        assertEquals("Politik", ((TextView) article.findViewById(OpenIssue.id("textPageNumber"))).getText().toString());

        View bookmark = article.findViewById(OpenIssue.id("buttonBookmark"));
        bookmark.performClick();
        assertTrue(bookmark.isActivated());
        assertTrue(App.get().getBookmarksPolicy().hasAvBookmark(1, 1003, "1003-2-1"));

        article.findViewById(OpenIssue.id("buttonTextSize")).performClick();
        AppStart.runLooper(1);
        assertNotNull(article.getSupportFragmentManager().findFragmentByTag("TextSizePopup"));

        // share: the article's WebView printed to a PDF in the shared files folder, sent with its subject
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        article.findViewById(OpenIssue.id("buttonShare")).performClick();
        AppStart.runLooper(1);
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the share intent", send);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Artikel aus der F.A.Z.: Politik: Artikel 1 der Seite 2", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String fileName = article.getString(com.obnomex.app.R.string.share_pdf_article_filename, "20261216", "F.A.Z.", "1003-2-1");
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/sharedFiles/" + fileName));
        File pdfFile = new File(App.get().getStoragePolicy().getSharedFilesCacheDir(), fileName);
        assertTrue(pdfFile + "", new String(Files.readAllBytes(pdfFile.toPath()), "ISO-8859-1").startsWith("%PDF-"));

        // the deeplink to an article of the downloaded issue
        System.setProperty("start.seconds", "3");
        Activity linked = AppStart.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("obnomex://open/issue/1003/article/1003-2-2"))
                .setClassName(RuntimeEnvironment.getApplication(), "com.obnomex.app.MainActivity"));
        assertTrue(linked instanceof PdfArticleActivity);
        assertEquals(3, ((ViewPager) linked.findViewById(OpenIssue.id("articlePager"))).getCurrentItem());
        assertTrue(html(linked).contains("<h1>Politik: Artikel 2 der Seite 2</h1>"));
    }

    /** Taps the page of the reader's current PdfView at a point given as parts of the page's width and height. */
    static PdfArticleActivity tapOnPage(PdfActivity pdf, float x, float y) throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        tap(pdf, x, y);
        return startedArticle();
    }

    static void tap(PdfActivity pdf, float x, float y) throws InterruptedException {
        ViewPager pages = pdf.findViewById(OpenIssue.id("viewpager"));
        View view = pages.getChildAt(pages.getCurrentItem());
        float pageH = view.getWidth() * 842f / 595f; // the sample's A4 pages fill the view's width
        float px = view.getWidth() * x, py = (view.getHeight() - pageH) / 2 + pageH * y;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, px, py, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the single tap is confirmed
        AppStart.runLooper(1);
    }

    public static PdfArticleActivity startedArticle() throws InterruptedException {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the article view started", next);
        assertEquals(PdfArticleActivity.class.getName(), next.getComponent().getClassName());
        PdfArticleActivity article = Robolectric.buildActivity(PdfArticleActivity.class, next).setup().visible().get();
        AppStart.runLooper(2);
        return article;
    }

    public static String html(Activity article) {
        ViewPager pager = article.findViewById(OpenIssue.id("articlePager"));
        for (int i = 0; i < pager.getChildCount(); i++) {
            WebView web = pager.getChildAt(i).findViewById(OpenIssue.id("web"));
            // the page of the current item: its fragment's view is the one the pager shows at the current scroll
            if (pager.getChildAt(i).getLeft() == pager.getScrollX())
                return shadowOf(web).getLastLoadDataWithBaseURL().data;
        }
        return "";
    }
}

package com.obnomex.app.htmlreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.html.HtmlReaderActivity;
import com.obnomex.html.WebViewBasePagerAdapter;

import host.AppStart;

import java.io.File;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;


/**
 * The start of the HTML reader's tests: the content server on a copy of the sample data whose app data sets the
 * free mode (aboFallback), so that the new user may read the digital edition, and the way to it from the kiosk;
 * the HTML reader's test classes extend it.
 */
abstract class HtmlIssue {

    /** The app's MainActivity the reader was opened from. */
    static Activity main;

    @BeforeClass
    public static void startContentServerInFreeMode() throws Exception {
        Path data = host.DataCopy.freeMode();
        System.setProperty("contentserver.data", data.toString());
        AppStart.startContentServer();
    }

    @AfterClass
    public static void stopContentServer() {
        AppStart.stopContentServer();
    }

    /** Kiosk, F.A.S. card (the digital edition preferred on a new install): cover tap, download, the reader. */
    static HtmlActivity openFromKiosk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        main = AppStart.launchReturningUser();
        View fas = main.findViewById(id("kiosk_fas"));
        // the card offers the download (no buy button) once the free mode of the app data is in
        AppStart.waitFor(30, () -> fas.findViewById(id("issue_btn_buy")).getVisibility() != View.VISIBLE);
        assertEquals(View.VISIBLE, fas.findViewById(id("issue_grouped_button_html")).getVisibility());
        fas.findViewById(id("issue_cover")).performClick();
        Intent[] started = new Intent[1];
        AppStart.waitFor(30, () -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && HtmlActivity.class.getName().equals(next.getComponent().getClassName()))
                started[0] = next;
            return started[0] != null;
        });
        assertNotNull("the reader is started once the download is done", started[0]);
        return (HtmlActivity) AppStart.launch(started[0]);
    }

    /** Swipes to page 2 and taps the link to its second article, 5002-2-2. */
    static void openPage2Article2(HtmlActivity reader) throws Exception {
        ((ViewPager) reader.findViewById(id("htmlViewPager"))).setCurrentItem(2);
        AppStart.runLooper(1);
        File dir = new File(reader.getIntent().getStringExtra(HtmlReaderActivity.EXTRA_HTML_INDEX_FILE_PATH));
        assertTrue(tap(currentWebView(reader), "file://" + new File(dir, "articles/5002-2-2.html").getAbsolutePath()));
    }

    /** The web view the reader's pager shows (a page or an article). */
    static WebView currentWebView(HtmlActivity reader) {
        return WebViewBasePagerAdapter.findWebView(((WebViewBasePagerAdapter) reader.getCurrentHtmlPagerAdapter()).getCurrentView());
    }

    /** A tap on a link of the web view: what its WebViewClient does with the url (true: handled by the app). */
    static boolean tap(WebView view, String url) {
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    static int id(String name) {
        Application app = RuntimeEnvironment.getApplication();
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }
}

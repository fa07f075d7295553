package com.obnomex.app.htmlreader;

import static com.obnomex.app.htmlreader.HtmlIssue.id;
import static com.obnomex.app.htmlreader.HtmlIssue.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.app.FAZApp;
import com.obnomex.html.HtmlReaderActivity;

import host.AppStart;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Articles of the HTML reader: opened from a page's link; dark in the device's night mode (issue 5002 supports it in
 * the app data) until the day comes; the text size and the share link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "night")
public class HtmlArticleTest extends HtmlIssue {

    @Test
    public void articleOpensFromItsPageIsDarkByNightTakesTheTextSizeAndShares() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HtmlActivity reader = HtmlIssue.openFromKiosk();
        File dir = new File(reader.getIntent().getStringExtra(HtmlReaderActivity.EXTRA_HTML_INDEX_FILE_PATH));
        // swipe to page 2 and tap the link to its second article
        ((ViewPager) reader.findViewById(id("htmlViewPager"))).setCurrentItem(2);
        AppStart.runLooper(1);
        WebView page = HtmlIssue.currentWebView(reader);
        assertEquals(WebSettings.FORCE_DARK_ON, page.getSettings().getForceDark());
        assertTrue(tap(page, "file://" + new File(dir, "articles/5002-2-2.html").getAbsolutePath()));
        AppStart.runLooper(1);
        HtmlArticleAdapter articles = (HtmlArticleAdapter) reader.getCurrentHtmlPagerAdapter();
        assertEquals("5002-2-2", articles.getCurrArticle().getId());
        WebView article = HtmlIssue.currentWebView(reader);
        assertEquals(articles.getCurrArticle().getUri(), shadowOf(article).getLastLoadedUrl());
        shadowOf(article).getWebViewClient().onPageFinished(article, articles.getCurrArticle().getUri());
        assertEquals(WebSettings.FORCE_DARK_ON, article.getSettings().getForceDark());
        // the day comes while the reader is open (it takes the ui mode's changes itself)
        Configuration day = new Configuration(reader.getResources().getConfiguration());
        day.uiMode = (day.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_NO;
        reader.onConfigurationChanged(day);
        assertEquals(WebSettings.FORCE_DARK_OFF, article.getSettings().getForceDark());
        assertEquals(WebSettings.FORCE_DARK_OFF, page.getSettings().getForceDark());

        // text size (as the text size popup sets it): the article's stylesheet is served with the new size
        FAZApp.get().setSettingTextSize(24);
        AppStart.runLooper(1);
        WebResourceResponse css = shadowOf(article).getWebViewClient()
                .shouldInterceptRequest(article, "file://" + new File(dir, "css/styles-app.min.css").getAbsolutePath());
        assertTrue(new String(css.getData().readAllBytes(), StandardCharsets.UTF_8)
                .endsWith(".edition-view { font-size: 24px !important; }\n"));

        assertTrue(tap(article, "obnomex://article/share/mail"));
        AppStart.runLooper(1);
        Intent mail = shadowOf(app).getNextStartedActivity();
        Intent send = Intent.ACTION_CHOOSER.equals(mail.getAction()) ? mail.getParcelableExtra(Intent.EXTRA_INTENT) : mail;
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).contains("Politik: Artikel 2 der Seite 2"));
    }
}

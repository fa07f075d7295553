package com.obnomex.app.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.pdf.PdfHTML5Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Media on a page: page 1 of the newest F.A.Z. (its media.json, free mode) holds a video box (the video file goes to
 * a player chooser), a link box (its deeplink to an article is viewed), an HTML5 box (PdfHTML5Activity shows the
 * box's unpacked index.html) and a go-to-page box (the reader turns to page 3).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class PdfMediaTest extends OpenIssue {

    @Test
    public void theMediaBoxesOfAPageActOnATap() throws Exception {
        PdfActivity pdf = OpenIssue.newestFaz();

        PdfArticleTest.tap(pdf, 0.17f, 0.82f); // the video box
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent video = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", video.getType());
        assertTrue(new File(video.getData().getPath()).isFile());
        assertTrue(video.getData().getPath().endsWith("/video-1.mp4"));

        PdfArticleTest.tap(pdf, 0.49f, 0.82f); // the link box
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("obnomex://open/issue/1003/article/1003-2-1"), link.getData());

        PdfArticleTest.tap(pdf, 0.8f, 0.82f); // the HTML5 box
        Intent html5 = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PdfHTML5Activity.class.getName(), html5.getComponent().getClassName());
        PdfHTML5Activity box = Robolectric.buildActivity(PdfHTML5Activity.class, html5).setup().get();
        String url = shadowOf((WebView) box.findViewById(OpenIssue.id("webView"))).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/html5-1_zip/index.html"));
        assertTrue(new File(Uri.parse(url).getPath()).isFile());

        PdfArticleTest.tap(pdf, 0.5f, 0.94f); // the go-to-page box
        assertEquals(2, ((ViewPager) pdf.findViewById(OpenIssue.id("viewpager"))).getCurrentItem());
        assertEquals(2, pdf.getCurrRawPageIdx()[0]);
    }
}

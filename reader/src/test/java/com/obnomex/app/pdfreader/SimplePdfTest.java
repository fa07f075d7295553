package com.obnomex.app.pdfreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.app.FAZApp;

import host.AppStart;
import host.WithContentServer;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.contentserver.ContentServer;

/**
 * A single PDF: a deeplink whose path ends in ".pdf" (the content server's beilage.pdf) downloads it into the online
 * PDFs cache and shows its two pages in SimplePdfActivity; the cache keeps the three newest PDFs (three older ones
 * were there, the oldest goes).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class SimplePdfTest extends WithContentServer {

    @Test
    public void aPdfDeeplinkDownloadsAndShowsThePdf() throws Exception {
        File cache = FAZApp.get().getOnlinePdfsCacheDir();
        for (int i = 1; i <= 3; i++) {
            File old = new File(cache, "old" + i);
            old.mkdirs();
            old.setLastModified(System.currentTimeMillis() - (10 - i) * 60_000L);
        }
        FAZApp.get().setOnboardingShown(); // a returning user: the onboarding is behind
        System.setProperty("start.seconds", "5");
        String url = ContentServer.baseUrl() + "/static/company/7/files/beilage.pdf";
        Activity top = AppStart.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .setClassName(RuntimeEnvironment.getApplication(), "com.obnomex.app.MainActivity"));

        assertTrue(String.valueOf(top), top instanceof SimplePdfActivity);
        assertTrue(ContentServer.requests().contains("GET /static/company/7/files/beilage.pdf"));
        ViewPager pager = top.findViewById(OpenIssue.id("pager"));
        assertTrue("pages shown", AppStart.waitFor(10, () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2));
        File pdf = new File(new File(cache, Integer.toString(url.hashCode(), Character.MAX_RADIX)), "beilage.pdf");
        assertTrue(pdf.isFile());

        String[] kept = cache.list();
        Arrays.sort(kept);
        String[] expected = {pdf.getParentFile().getName(), "old2", "old3"};
        Arrays.sort(expected);
        assertArrayEquals(expected, kept);
    }
}

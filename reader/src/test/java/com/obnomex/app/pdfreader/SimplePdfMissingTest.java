package com.obnomex.app.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.app.FAZApp;

import host.AppStart;
import host.DataCopy;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.contentserver.ContentServer;

/**
 * A single PDF the server doesn't have (404): the download fails, SimplePdfActivity's failure path closes it and
 * nothing is kept under the PDF's name; once the file is on the server, the same link downloads and shows it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class SimplePdfMissingTest {

    private static Path data;

    @BeforeClass
    public static void startContentServer() throws Exception {
        data = DataCopy.copySample();
        DataCopy.startContentServer(data);
    }

    @AfterClass
    public static void stopContentServer() {
        AppStart.stopContentServer();
    }

    @Test
    public void aMissingPdfFailsAndComesOnceItIsThere() throws Exception {
        FAZApp.get().setOnboardingShown(); // a returning user: the onboarding is behind
        System.setProperty("start.seconds", "5");
        String path = "/static/company/7/files/nachtrag.pdf";
        String url = ContentServer.baseUrl() + path;
        Activity top = open(url);
        assertTrue(String.valueOf(top), top instanceof SimplePdfActivity && top.isFinishing());
        assertEquals(1, ContentServer.requests().stream().filter(("GET " + path)::equals).count());
        File dir = new File(FAZApp.get().getOnlinePdfsCacheDir(), Integer.toString(url.hashCode(), Character.MAX_RADIX));
        // the reader's exit makes its interactive objects' folder there; no PDF is kept
        assertFalse("nothing kept under the PDF's name", new File(dir, "nachtrag.pdf").exists());

        Files.copy(data.resolve("company/7/static/files/beilage.pdf"), data.resolve("company/7/static/files/nachtrag.pdf"));
        Activity again = open(url);
        assertEquals(2, ContentServer.requests().stream().filter(("GET " + path)::equals).count());
        ViewPager pager = again.findViewById(OpenIssue.id("pager"));
        assertTrue("pages shown", AppStart.waitFor(10, () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2));
        assertTrue(new File(dir, "nachtrag.pdf").isFile());
    }

    private static Activity open(String url) throws Exception {
        return AppStart.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .setClassName(RuntimeEnvironment.getApplication(), "com.obnomex.app.MainActivity"));
    }
}

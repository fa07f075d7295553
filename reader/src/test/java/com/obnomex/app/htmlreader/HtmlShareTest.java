package com.obnomex.app.htmlreader;

import static com.obnomex.app.htmlreader.HtmlIssue.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;

import host.AppStart;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.contentserver.ContentServer;

/** The share links of an HTML article (its link answered by the server): WhatsApp, Twitter (its web page without the app) and the native share's pick. */
@RunWith(RobolectricTestRunner.class)
public class HtmlShareTest extends HtmlIssue {

    @Test
    public void shareLinksStartTheirIntents() throws Exception {
        // Registering a package named com.whatsapp in the shadow package manager makes the app
        // count as installed for the reader.
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsApp);
        HtmlActivity reader = HtmlIssue.openFromKiosk();
        HtmlIssue.openPage2Article2(reader);
        AppStart.runLooper(1);
        WebView article = HtmlIssue.currentWebView(reader);
        // Drains the activities started while opening, so the queue holds only the share intents.
        while (shadowOf(reader).getNextStartedActivity() != null) {
        }

        assertTrue(tap(article, "obnomex://article/share/whatsapp"));
        AppStart.runLooper(1);
        Intent send = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        // The expected link is built from the stub server's base URL, so it does not depend on the
        // port.
        String link = ContentServer.baseUrl() + "/share/7/share-5002-2-2?GEPC=s1";
        // The text is the article title, a space, the link, then " (F.A.S. Digital)".
        assertEquals("Politik: Artikel 2 der Seite 2 " + link + " (F.A.S. Digital)", send.getStringExtra(Intent.EXTRA_TEXT));
        // The link must resolve on the stub server to a page containing the article title.
        try (InputStream page = new URL(link).openStream()) {
            assertTrue("the link shows the article", new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Politik: Artikel 2 der Seite 2"));
        }

        assertTrue(tap(article, "obnomex://article/share/twitter"));
        AppStart.runLooper(1);
        Intent tweet = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        Uri web = tweet.getData();
        // Host and path joined give "twitter.com" plus "/intent/tweet".
        assertEquals("twitter.com/intent/tweet", web.getHost() + web.getPath());
        assertEquals("Politik: Artikel 2 der Seite 2", web.getQueryParameter("text"));

        // the native share: the system's app picker, then the app picked (a mail app) gets the article
        assertTrue(tap(article, "obnomex://article/share-native"));
        AppStart.runLooper(1);
        // The picker is started for a result because it must report back the app the user chose.
        Intent pick = shadowOf(reader).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.getAction());
        // The picker carries the real ACTION_SEND wrapped in EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // This simulates choosing the Gmail compose component; the reader must then start the send
        // for that package.
        shadowOf(reader).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setComponent(new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivity")));
        AppStart.runLooper(1);
        Intent mail = shadowOf(reader).getNextStartedActivity();
        assertEquals("com.google.android.gm", mail.getPackage());
        // Only containment is checked, so the subject may carry more than the title.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Politik: Artikel 2 der Seite 2"));
    }
}

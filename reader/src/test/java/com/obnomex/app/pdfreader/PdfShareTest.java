/*
 * Drives the reader's share button on the issue that OpenIssue.newestFaz opens. The test moves the
 * pager to item 1, presses share, and waits for the background rendering to start a chooser. It
 * then checks the chooser's title, the wrapped send intent's subject and content URI, and finally
 * decodes the cached JPEG itself.
 */
package com.obnomex.app.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import host.AppStart;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Share a page: the reader's share button renders the page shown to a JPEG and offers it to the apps that send. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class PdfShareTest extends OpenIssue {

    @Test
    public void theShareIntentCarriesThePageImage() throws Exception {
        PdfActivity pdf = OpenIssue.newestFaz();
        ((androidx.viewpager.widget.ViewPager) pdf.findViewById(OpenIssue.id("viewpager"))).setCurrentItem(1, false);
        AppStart.runLooper(1);
        // Clearing the queue of started activities first makes getNextStartedActivity return the
        // chooser rather than an activity queued while the issue was opening.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        pdf.findViewById(OpenIssue.id("btn_share")).performClick();
        // the page is rendered in the background, then the chooser comes
        AppStart.waitFor(15, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The waitFor result isn't asserted, so if no chooser ever comes, this returns null and
        // the assertNotNull below is the check that fails.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the share chooser", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Senden mit", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The chooser carries the actual send intent in EXTRA_INTENT, so every later check reads
        // that inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The subject is passed as the message, so a failure shows it, and only its prefix is
        // fixed.
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT), send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("F.A.Z. vom Mittwoch, 16. Dezember 2026"));
        Uri page = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The content scheme means the image goes out through a content provider URI, not a file
        // path.
        assertEquals("content", page.getScheme());
        assertTrue(page.toString(), page.getPath().endsWith("/sharedFiles/Seite_1.jpg"));
        // the file provider's file: the page as a JPEG, upright
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(
                new File(com.obnomex.p4p.core.App.get().getStoragePolicy().getSharedFilesCacheDir(), "Seite_1.jpg"));
        // ImageIO decodes the file on the test JVM, which proves it is a readable image; height
        // greater than width is the upright, portrait check.
        assertTrue(image.getWidth() + "x" + image.getHeight(), image.getWidth() > 0 && image.getHeight() > image.getWidth());
    }
}

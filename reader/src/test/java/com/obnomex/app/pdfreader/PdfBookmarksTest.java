/*
 * Drives the PDF reader's bookmarks as a user does. After OpenIssue.newestFaz has downloaded and
 * opened issue 1003, the test toggles the page bookmark, then starts three cut-outs with a long
 * press and ends each through a different overlay button. The cut-out's button menu is placed
 * against a page fitted into the PdfView at 595 by 842 units, the sample's A4 size. Last, the test
 * leaves the reader, opens the launcher's Merkzettel tab, and checks the entries shown there and
 * the content server's request log. The helpers build touch events and walk view trees by their
 * texts.
 */
package com.obnomex.app.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmarksManager;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.PdfViewPageFragment;

import host.AppStart;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.contentserver.ContentServer;

/**
 * Bookmarks in the PDF reader: the bookmark button adds and removes the page's bookmark; a long press on the page
 * starts the cut-out, whose buttons share its image, keep it as a bookmark or close it; both show in the "Merkzettel" tab.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class PdfBookmarksTest extends OpenIssue {

    @Test
    public void pageAndCutOutBookmarksShowInTheBookmarksTab() throws Exception {
        PdfActivity pdf = OpenIssue.newestFaz();
        // Three clicks turn the bookmark of issue 1003's page index 0 on, off and on again, so a
        // page bookmark is left for the tab to show.
        View bookmark = pdf.findViewById(OpenIssue.id("btn_bookmark"));
        bookmark.performClick();
        assertTrue(CloudBookmarksManager.get().hasBookmark(1003, 0));
        bookmark.performClick();
        assertFalse(CloudBookmarksManager.get().hasBookmark(1003, 0));
        bookmark.performClick();
        assertTrue(CloudBookmarksManager.get().hasBookmark(1003, 0));

        // a long press on the page starts the cut-out with its buttons; "Kopieren" shares its image
        PdfView page = ((PdfViewPageFragment) pdf.getAdapter().getCurrentPageFragment()).getPdfView();
        View overlay = pdf.findViewById(OpenIssue.id("pdfReaderCutModeOverlay"));
        // The long press lands in the view's centre, which is inside the page however it is
        // letterboxed.
        longPress(page);
        assertTrue(page.isCutModeActive());
        assertTrue(overlay.isShown());
        // its buttons stand centred below the cut-out (the middle three fifths of the page), and stay on the screen
        // when it is dragged to the page's bottom right corner
        float fit = Math.min(page.getWidth() / 595f, page.getHeight() / 842f);
        // The page is scaled to fit the view and centred vertically. For a view of 1000 by 2000
        // pixels, fit is min(1.68, 2.38) = 1.68, so the page is 1000 by 1415 pixels and starts 292
        // pixels down.
        float pageW = 595 * fit, pageH = 842 * fit, pageTop = (page.getHeight() - pageH) / 2;
        int[] pageAt = new int[2];
        page.getLocationOnScreen(pageAt);
        View menu = pdf.findViewById(OpenIssue.id("pdfCutFinalOptsContainer"));
        // The looper run after this tap lets the menu be laid out before its position is read.
        touch(page, MotionEvent.ACTION_DOWN, page.getWidth() / 2f, page.getHeight() / 2f); // a touch of the cut-out, once its buttons are shown
        touch(page, MotionEvent.ACTION_UP, page.getWidth() / 2f, page.getHeight() / 2f);
        AppStart.runLooper(1);
        int[] menuAt = new int[2];
        menu.getLocationOnScreen(menuAt);
        // The menu's top should sit one padding below the cut-out's bottom edge, at 0.8 of the
        // page height; in the example that is 292 + 1132 + padding, and both checks allow two
        // pixels of rounding.
        int padding = pdf.getResources().getDimensionPixelSize(com.obnomex.p4plib.R.dimen.pdfOverlayCutModeActionMenuPadding);
        assertEquals(pageAt[0] + page.getWidth() / 2f, menuAt[0] + menu.getWidth() / 2f, 2);
        assertEquals(pageAt[1] + pageTop + pageH * 0.8f + padding, menuAt[1], 2);
        // The drag starts at the cut-out's bottom right corner, which is the view centre plus 0.3
        // of the page width (800 for the example's 1000-pixel page) and the page's 0.8 line, and
        // it moves to the view's far corner.
        touch(page, MotionEvent.ACTION_DOWN, (page.getWidth() + pageW * 0.6f) / 2, pageTop + pageH * 0.8f);
        touch(page, MotionEvent.ACTION_MOVE, page.getWidth(), page.getHeight());
        touch(page, MotionEvent.ACTION_UP, page.getWidth(), page.getHeight());
        AppStart.runLooper(1);
        menu.getLocationOnScreen(menuAt);
        View screen = pdf.getWindow().getDecorView();
        // The menu must still lie inside the window's decor view on the left, right and bottom
        // edges.
        assertTrue(menuAt[0] + "," + menuAt[1], menuAt[0] >= 0 && menuAt[0] + menu.getWidth() <= screen.getWidth()
                && menuAt[1] + menu.getHeight() <= screen.getHeight());
        // Clearing earlier starts makes the next started activity the share chooser; its wrapped
        // EXTRA_INTENT carries the PNG.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        withText(overlay, "Kopieren").performClick();
        AppStart.runLooper(1);
        assertFalse(page.isCutModeActive());
        assertFalse(overlay.isShown());
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the share chooser", chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        File shared = new File(com.obnomex.p4p.core.App.get().getStoragePolicy().getSharedFilesCacheDir(), "shared_image.png");
        // The PNG is read from the shared files cache with the JDK's ImageIO to measure its pixel
        // size.
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(shared);
        // the first cut-out is the middle three fifths of the page shown
        assertTrue(image.getWidth() + "x" + image.getHeight(), image.getWidth() > 0 && image.getWidth() < page.getWidth()
                && image.getHeight() > 0 && image.getHeight() < page.getHeight());

        // "Schließen" ends the cut-out and takes its buttons off the screen
        longPress(page);
        withText(overlay, "Schließen").performClick();
        AppStart.runLooper(1);
        assertFalse(page.isCutModeActive());
        assertFalse(overlay.isShown());
        assertFalse(menu.isShown());

        // "Lesezeichen" keeps the cut-out as a bookmark
        longPress(page);
        withText(overlay, "Lesezeichen").performClick();
        // The test polls for up to 15 seconds for the confirmation dialog with this message, then
        // dismisses it so it does not stay over the next steps.
        assertTrue("bookmark added", AppStart.waitFor(15, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Das Lesezeichen wurde angelegt.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        pdf.findViewById(OpenIssue.id("btn_back")).performClick();
        AppStart.runLooper(1);
        // MainActivity is built afresh with the app's start intent to reach the tab.
        Activity main = Robolectric.buildActivity(Class.forName("com.obnomex.app.MainActivity").asSubclass(Activity.class),
                AppStart.startIntent()).setup().visible().get();
        AppStart.runLooper(2);
        main.findViewById(OpenIssue.id("navMerkzettel")).performClick();
        // Opening the tab leads to the bookmarks' POST to the cloud store, and the test waits for
        // that request before reading the list.
        AppStart.waitFor(15, () -> ContentServer.requests().contains("POST /tmgs/7/bookmarks"));
        // the page and the cut-out, both of page 1 of the F.A.Z. of 16.12.2026; the cut-out's image went to the cloud store
        assertTrue(AppStart.waitFor(10, () -> texts(main.getWindow().getDecorView()).contains("2 Einträge")));
        List<String> texts = texts(main.getWindow().getDecorView());
        // The page bookmark and the cut-out both name page 1, so exactly two shown texts equal
        // "Seite 1".
        assertEquals(texts.toString(), 2, texts.stream().filter("Seite 1"::equals).count());
        assertTrue(ContentServer.requests().contains("POST /pitc/add?appId=500001"));
    }

    /**
     * Down and up are separated by a run of the looper, and the up event carries the current
     * uptime, so the press lasts as long as that run.
     */
    private static void longPress(View v) throws Exception {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        AppStart.runLooper(1);
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        AppStart.runLooper(1);
    }

    /**
     * Each event takes the current uptime as both its down time and its event time, so a down,
     * move and up are sent as separate calls.
     */
    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /**
     * Searches depth first and returns the first TextView whose text equals the given one exactly,
     * or null when no view in the tree matches.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * The list holds the texts in tree order, so its counts reflect what the user sees.
     */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A view that is not shown prunes its whole subtree, so hidden tabs and dialogs add
        // nothing, and empty texts are skipped too.
        if (!v.isShown())
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }
}

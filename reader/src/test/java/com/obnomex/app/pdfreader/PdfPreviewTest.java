package com.obnomex.app.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.app.BuyFragment;
import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.IssueDir;

import host.AppStart;
import host.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.contentserver.ContentServer;

/**
 * Preview page limit. The kiosk offers a not-owned issue for sale only (its cover, like its buy button, opens the buy
 * page; nothing in the app downloads a preview), so this rule test hands the issue action policy its preview open
 * (the one the app's MissingIssueDownloadPopup makes for a preview dir): the group's pagesReview (1) pages of
 * {issue}.preview.zip in PdfActivity, and on its last page the preview dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class PdfPreviewTest extends WithContentServer {

    @Test
    public void previewShowsItsReviewPagesAndThePreviewDialog() throws Exception {
        MainActivity main = (MainActivity) AppStart.launchReturningUser();
        main.findViewById(R.id.kiosk_faz).findViewById(R.id.issue_cover).performClick();
        AppStart.runLooper(2);
        assertTrue("the not-owned cover opens the buy page", main.getSupportFragmentManager().findFragmentByTag("modal") instanceof BuyFragment);

        Issue faz = App.get().getState().getPdfPlaces().findGroupById(1).getLatestDoc();
        IssueDir previewDir = App.get().getStoragePolicy().getIssuePreviewDirForDoc(faz);
        previewDir.startDownload();
        assertTrue("preview zip in", AppStart.waitFor(30, () -> previewDir.getStatus() == 3));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        assertTrue(App.get().getIssueActionPolicy().openIssue(main, faz, -1, true, main, null));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("PDF_PREVIEW_MAX_PAGES", -1));

        PdfActivity pdf = Robolectric.buildActivity(PdfActivity.class, next).setup().visible().get();
        AppStart.runLooper(3);
        assertTrue(pdf.isPdfPreviewMode());
        assertEquals("the preview's one page", 1, ((ViewPager) pdf.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertTrue(ContentServer.requests().contains("GET /pdf/published/company/7/pdfplace/1/files/1003/1003.preview.zip"));
        assertFalse(ContentServer.requests().stream()
                .anyMatch(r -> r.startsWith("GET /pdf/published/company/7/pdfplace/1/files/1003/1003.zip")));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("the preview dialog on the preview's last page", dialog != null && dialog.isShowing());
        assertEquals(pdf.getString(com.obnomex.p4plib.R.string.pdf_preview_mode_message), shadowOf(dialog).getMessage().toString());
    }
}

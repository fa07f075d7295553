/*
 * Walks the kiosk's F.A.Z. group in free mode. The first card shows the newest issue, 16.12.2026,
 * with the same day's supplement beside it. A download shows cancel and progress, and cancelling
 * leaves a PARTIAL folder. The second download ends READY with 1003.pdf unpacked and the reader
 * started. The date popup then switches the group to 15.12.2026, whose second slot is hidden.
 */
package com.obnomex.app.issues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.p4p.policies.storage.download.zip.ZipDir;

import host.AppStart;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.contentserver.ContentServer;

/**
 * The kiosk's F.A.Z. card (free mode: every issue may be read): download with progress, cancel, download again
 * and the reader opens; the supplement (Magazin of the same day) beside it; the date button picks another issue.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskIssueDownloadTest extends FreeModeData {

    @Test
    public void downloadCancelDownloadAgainOpensTheIssueThenPickAnotherDate() throws Exception {
        MainActivity activity = (MainActivity) AppStart.launchReturningUser();
        View faz = activity.findViewById(R.id.kiosk_faz);
        View card = faz.findViewById(R.id.issue_grouped_issue1);
        assertEquals("F.A.Z. 16.12.2026", text(card, R.id.issue_title));
        // the supplement of the day beside it
        View magazine = faz.findViewById(R.id.issue_grouped_issue2);
        assertEquals(View.VISIBLE, magazine.getVisibility());
        assertEquals(View.VISIBLE, magazine.findViewById(R.id.issue_btn_download).getVisibility());

        Issue issue = App.get().getState().getPdfPlaces().findDocumentById(1003);
        card.findViewById(R.id.issue_btn_download).performClick();
        // Checked right after the click, before the looper runs, while the download is still
        // going, so the cancel click below stops it part way.
        assertEquals(View.VISIBLE, card.findViewById(R.id.issue_btn_cancel).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.issue_progress).getVisibility());
        card.findViewById(R.id.issue_btn_cancel).performClick();
        AppStart.runLooper(1);
        // Cancelling keeps what was already fetched: the status is PARTIAL rather than
        // NOT_PRESENT, and the card offers the download button again.
        assertEquals(IssueDir.PARTIAL, issue.getDir().getStatus());
        assertEquals(View.VISIBLE, card.findViewById(R.id.issue_btn_download).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.issue_btn_cancel).getVisibility());

        card.findViewById(R.id.issue_btn_download).performClick();
        assertTrue(AppStart.waitFor(20, () -> issue.getDir().getStatus() == IssueDir.READY));
        AppStart.runLooper(1);
        assertEquals(View.VISIBLE, card.findViewById(R.id.issue_btn_open).getVisibility());
        // The zip has been unpacked into the issue folder, giving 1003.pdf beside it.
        assertTrue(new File(issue.getDir().getDirFile(), "1003.pdf").isFile());
        assertTrue(ContentServer.requests().stream()
                .anyMatch(r -> r.startsWith("GET /pdf/published/company/7/pdfplace/1/files/1003/1003.zip")));
        // the finished download opens the issue in the reader
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The reader starts by itself when the download finishes; only the component class name is
        // checked, for containing "Pdf".
        assertNotNull("reader started", started);
        assertTrue(started.getComponent().getClassName(), started.getComponent().getClassName().contains("Pdf"));

        // the date button: another release date changes the card
        faz.findViewById(R.id.issue_grouped_date).performClick();
        AppStart.runLooper(1);
        androidx.fragment.app.DialogFragment popup = (androidx.fragment.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("KioskDatePopup");
        assertNotNull("date popup shown", popup);
        androidx.recyclerview.widget.RecyclerView dates = popup.getView().findViewById(R.id.group_filter_recyclerview);
        // The list is measured at exactly 1000 px wide and at most 2000 px tall, then laid out by
        // hand. This binds its rows, so getChildAt finds row views to read and click.
        dates.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        dates.layout(0, 0, 1000, 2000);
        // Three release dates are listed. Row 1, the second, is Tuesday 15.12.2026, the day before
        // the card's current issue.
        assertEquals(3, dates.getAdapter().getItemCount());
        View second = dates.getChildAt(1);
        assertEquals("Dienstag, 15.12.2026", text(second, R.id.textviewIssueDate));
        second.performClick();
        AppStart.runLooper(1);
        assertEquals("F.A.Z. 15.12.2026", text(faz, R.id.issue_title));
        // The group's title now names the 15th, and with no supplement on that day the second slot
        // is GONE.
        assertEquals(View.GONE, faz.findViewById(R.id.issue_grouped_issue2).getVisibility());
    }

    /**
     * A missing id gives null, and getText on it fails the test with a NullPointerException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}

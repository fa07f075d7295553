/*
 * Tests a page-by-page issue from the kiosk. The date popup's third row switches the F.A.Z. card
 * to 14.12.2026, issue 1001. Its download ends READY with only PagesMap.json and 1.pdf checked.
 * Opening it starts the reader, which the test builds by hand from the recorded intent. Pages 2
 * and 3 then arrive one by one. assertFetchedPageByPage checks the server's request log for every
 * page zip and against any whole-issue zip. The reader's broadcasts and its page progress bar show
 * that it was told of each later page.
 */
package com.obnomex.app.issues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.app.pdfreader.PdfActivity;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.IssueDir;

import host.AppStart;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.contentserver.ContentServer;

/**
 * A page-by-page issue (F.A.Z. 14.12.2026: "flagPageByPage", its group's "flagPageByPageDownload"), picked by the
 * kiosk's date button: its download brings page-1.zip (the pages map and page 1), the reader opens the issue folder
 * and PdfPPDService brings the other pages one by one, telling the reader of each (its page progress bar).
 */
@RunWith(RobolectricTestRunner.class)
public class PageByPageTest extends FreeModeData {

    @Test
    public void kioskOpensThePageByPageIssueAndItsPagesComeOneByOne() throws Exception {
        MainActivity activity = (MainActivity) AppStart.launchReturningUser();
        View faz = activity.findViewById(R.id.kiosk_faz);
        faz.findViewById(R.id.issue_grouped_date).performClick();
        AppStart.runLooper(1);
        DialogFragment popup = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("KioskDatePopup");
        RecyclerView dates = popup.getView().findViewById(R.id.group_filter_recyclerview);
        // The list is measured and laid out by hand, as in the kiosk download test, so its rows
        // exist as child views.
        dates.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        dates.layout(0, 0, 1000, 2000);
        // Row 2, the third release date, is 14.12.2026, the page-by-page issue.
        dates.getChildAt(2).performClick();
        AppStart.runLooper(1);
        assertEquals("F.A.Z. 14.12.2026", ((TextView) faz.findViewById(R.id.issue_title)).getText().toString());

        Issue issue = App.get().getState().getPdfPlaces().findDocumentById(1001);
        faz.findViewById(R.id.issue_btn_download).performClick();
        assertTrue(AppStart.waitFor(20, () -> issue.getDir().getStatus() == IssueDir.READY));
        File dir = issue.getDir().getDirFile();
        // The download counts as READY with the pages map and page 1 alone. Pages 2 and 3 are not
        // yet required here.
        assertTrue(new File(dir, "PagesMap.json").isFile());
        assertTrue(new File(dir, "1.pdf").isFile());
        AppStart.runLooper(1);
        // Drops the activities started so far, so the next one read is the start caused by the
        // open tap.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        faz.findViewById(R.id.issue_btn_open).performClick();
        AppStart.runLooper(1);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the reader started", next);
        // A template with the page number in %d, so page 2 is fetched from
        // .../files/1001/page-2.zip.
        assertTrue(next.getStringExtra("ppdUrlTemplate").endsWith("/files/1001/page-%d.zip"));
        // Robolectric only records the started intent, so the reader is built by hand from it to
        // run and receive the page broadcasts.
        PdfActivity pdf = Robolectric.buildActivity(PdfActivity.class, next).setup().visible().get();

        assertTrue("pages 2 and 3 come", AppStart.waitFor(20, () -> new File(dir, "3.pdf").isFile() && new File(dir, "2.pdf").isFile()));
        AppStart.runLooper(1);
        // Place 1, issue 1001, three pages: page-1.zip to page-3.zip were each asked for, and
        // 1001.zip never was.
        assertFetchedPageByPage(1, 1001, 3);
        // the reader was told of each page as it came (a page the reader asks for as current may be told twice)
        String action = RuntimeEnvironment.getApplication().getPackageName() + ".PPDaction." + dir.getName();
        // Broadcasts match only on the action built from the package name and the issue folder's
        // name. distinct folds the repeats a page may get into one.
        List<Integer> told = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction()) && i.hasExtra("ppdNewPageAvailable"))
                .map(i -> i.getIntExtra("ppdNewPageAvailable", -1)).distinct().collect(Collectors.toList());
        // Page 1 came with the download itself, so only pages 2 and 3 are announced, in arrival
        // order.
        assertEquals(List.of(2, 3), told);
        View progress = pdf.findViewById(R.id.ppd_progress_layout);
        assertEquals("Seite 3 von 3", ((TextView) progress.findViewById(R.id.page_progress_txt)).getText().toString());
        assertEquals("all pages in: the bar is gone", View.GONE, progress.getVisibility());
    }

    /** Asks that the issue's server answered each page's zip and was not asked for the whole issue's zip. */
    public static void assertFetchedPageByPage(int place, int issue, int pages) {
        // The prefix is matched with startsWith, so any query string after the zip name still
        // counts. For place 1, issue 1001, page 2 the request must start with GET
        // /pdf/published/company/7/pdfplace/1/files/1001/page-2.zip.
        List<String> requests = ContentServer.requests();
        String files = "GET /pdf/published/company/7/pdfplace/" + place + "/files/" + issue + "/";
        for (int page = 1; page <= pages; page++) {
            String zip = files + "page-" + page + ".zip";
            assertTrue(zip, requests.stream().anyMatch(r -> r.startsWith(zip)));
        }
        // The whole issue's zip is named after the issue id, so for issue 1001 no request may
        // start with .../files/1001/1001.zip.
        assertTrue("the whole issue's zip is not asked", requests.stream().noneMatch(r -> r.startsWith(files + issue + ".zip")));
    }
}

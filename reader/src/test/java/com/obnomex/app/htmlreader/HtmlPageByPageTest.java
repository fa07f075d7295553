/*
 * Picks the page-by-page issue 5001 through the kiosk's date popup and taps its cover. It waits
 * for HtmlActivity to be started, which happens once only content.xml and page 1 are unpacked. It
 * then opens the reader on a page whose file is still missing and checks that the page's spinner
 * shows. Once pages 2 and 3 arrive on disk, the reader is expected to load page 3 into the current
 * web view. The content server is shared with the HtmlIssue tests through its static setup.
 */
package com.obnomex.app.htmlreader;

import static com.obnomex.app.htmlreader.HtmlIssue.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.app.issues.PageByPageTest;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.IssueDir;

import host.AppStart;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The page-by-page html issue (F.A.S. 06.12.2026, 5001: "flagPageByPage", its group's "flagPageByPageHtmlDownload"),
 * picked by the F.A.S. card's date button: its download is page-1.zip (content.xml and page 1), the reader asks
 * PdfPPDService for the other pages; a page not there yet shows its spinner and is loaded once its zip is in.
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlPageByPageTest {

    /**
     * HtmlIssue's free-mode setup is called directly, because this class does not extend
     * HtmlIssue.
     */
    @BeforeClass
    public static void startContentServer() throws Exception {
        HtmlIssue.startContentServerInFreeMode();
    }

    @AfterClass
    public static void stopContentServer() {
        AppStart.stopContentServer();
    }

    @Test
    public void pagesOfThePageByPageIssueComeOneByOneAndTheCurrentPageLoadsWhenItsZipIsIn() throws Exception {
        android.app.Activity main = AppStart.launchReturningUser();
        View fas = main.findViewById(id("kiosk_fas"));
        // The buy button hides once the app data's free mode is in; only then does the card act on
        // the issue picked below.
        AppStart.waitFor(30, () -> fas.findViewById(id("issue_btn_buy")).getVisibility() != View.VISIBLE);
        fas.findViewById(id("issue_grouped_date")).performClick();
        AppStart.runLooper(1);
        DialogFragment popup = (DialogFragment) ((androidx.fragment.app.FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("KioskDatePopup");
        RecyclerView dates = popup.getView().findViewById(id("group_filter_recyclerview"));
        // The RecyclerView is measured and laid out by hand so that it creates its rows; without
        // this, getChildAt would find no child to click.
        dates.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        dates.layout(0, 0, 1000, 2000);
        // The second row is the 06.12.2026 issue, as the title check below confirms.
        dates.getChildAt(1).performClick();
        AppStart.runLooper(1);
        assertEquals("F.A.S. 06.12.2026", ((TextView) fas.findViewById(id("issue_title"))).getText().toString());

        Issue issue = App.get().getState().getPdfPlaces().findDocumentById(5001);
        // Activities started earlier are cleared, so the polling below sees only what the cover
        // tap starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        fas.findViewById(id("issue_cover")).performClick();
        Intent[] started = new Intent[1];
        // Once an intent is captured it is kept, and later passes only test its class name against
        // HtmlActivity.
        AppStart.waitFor(30, () -> (started[0] = started[0] != null ? started[0]
                : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && HtmlActivity.class.getName().equals(started[0].getComponent().getClassName()));
        assertNotNull("the reader is started once page 1 is in", started[0]);
        assertEquals(IssueDir.READY, issue.getDir().getStatus());
        // The template takes the page number: page 3 becomes /files/5001/page-3.zip.
        assertTrue(started[0].getStringExtra("ppdUrlTemplate").endsWith("/files/5001/page-%d.zip"));
        File dir = issue.getDir().getDirFile();
        assertTrue(new File(dir, "content.xml").isFile());
        // Page 3 must still be missing here, or the spinner check below would prove nothing.
        assertFalse(new File(dir, "pages/page-3.html").exists());

        // the reader opens on page 1; page 3 (after page 1's advert: position 3) is not there yet: its spinner
        HtmlActivity reader = Robolectric.buildActivity(HtmlActivity.class, started[0]).setup().visible().get();
        // This polls the main looper up to 100 times, 50 ms apart (about 5 s), until the reader
        // has built its pager adapter.
        for (int i = 0; i < 100 && reader.getCurrentHtmlPagerAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        ((ViewPager) reader.findViewById(id("htmlViewPager"))).setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        View page = ((com.obnomex.html.WebViewBasePagerAdapter) reader.getCurrentHtmlPagerAdapter()).getCurrentView();
        assertEquals(View.VISIBLE, page.findViewById(id("html_reader_def_item_loading")).getVisibility());

        // Both page files must exist; page 2 is checked too, since the fetch fills the pages in
        // around the current one.
        assertTrue("pages 2 and 3 come", AppStart.waitFor(20, () -> new File(dir, "pages/page-3.html").isFile() && new File(dir, "pages/page-2.html").isFile()));
        AppStart.runLooper(1);
        PageByPageTest.assertFetchedPageByPage(5, 5001, 3);
        WebView web = HtmlIssue.currentWebView(reader);
        // Only the part before the query string is matched, because the reader appends parameters
        // after "?".
        assertTrue("told of page 3, the reader loads it", shadowOf(web).getLastLoadedUrl().contains("/5001/pages/page-3.html?"));
    }
}

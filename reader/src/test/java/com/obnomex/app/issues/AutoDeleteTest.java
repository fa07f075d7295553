package com.obnomex.app.issues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.IssueDir;

import com.obnomex.app.FAZApp;

import host.AppStart;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.contentserver.SampleDataMaker;

/**
 * Auto delete (the 14-day rule): with it switched on in the download settings, the next update of the user's
 * issues deletes a downloaded issue released more than 14 days ago, keeps the one of last Sunday and an old one the
 * app id bookmarked. The library's edit mode then offers (on a phone's screen, in words) single issues, all, and
 * "older than 1 month" (not 3, 6, 12) for the oldest left, which deletes it (bookmarked or not) and keeps the recent one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AutoDeleteTest {

    @BeforeClass
    public static void startContentServer() throws Exception {
        FreeModeData.startServer();
        // the server lists an F.A.S. of October too, with its files
        FreeModeData.replace("company/7/pdfplaces.json", "{ \"id\": 2001,", "{ \"id\": 2000, \"name\": \"F.A.S. 25.10.2026\", "
                + "\"releaseDate\": \"2026-10-25 00:00:00\", \"parentId\": -1, \"filetype\": \"pdf\", \"fileVersion\": \"1\", "
                + "\"file\": \"2000.zip\", \"pagesCount\": 3, \"products\": [] },\n        { \"id\": 2001,");
        FreeModeData.replace("company/7/pdfplaces.json", "{ \"id\": 2000,", "{ \"id\": 1999, \"name\": \"F.A.S. 01.11.2026\", "
                + "\"releaseDate\": \"2026-11-01 00:00:00\", \"parentId\": -1, \"filetype\": \"pdf\", \"fileVersion\": \"1\", "
                + "\"file\": \"1999.zip\", \"pagesCount\": 2, \"products\": [] },\n        { \"id\": 2000,");
        SampleDataMaker.make(FreeModeData.dir);
    }

    @AfterClass
    public static void stopContentServer() {
        AppStart.stopContentServer();
    }

    @Test
    public void issuesOlderThan14DaysAreDeletedButBookmarkedThenEditModeDeletesOlderThanAMonth() throws Exception {
        // another install of the app id (the registry's next one) bookmarked an article of the F.A.S. of November
        String bookmark = new JSONObject().put("cbType", "av_bookmark").put("cbPdfId", 1999).put("cbArticleId", "1999-1")
                .put("cbPdfGroupId", 2).put("cbRawPageNo", 0).put("cbTimestamp", 1764547200000L)
                .put("cbReleaseDate", 1761955200000L).put("cbPlatform", "android").toString();
        AppStart.postToContentServer("/pitc/kvstore?appId=500001", "kv=" + URLEncoder.encode(new JSONArray().put(new JSONObject()
                .put("k", "avbm.2.1999.1999-1").put("v", bookmark)).toString(), "UTF-8"));
        FAZApp.get().setOnboardingShown(); // a returning user: the onboarding is behind
        // who reads the F.A.S. as its e-paper (the kiosk card's E-Paper choice), not its digital edition
        FAZApp.get().getFAZUserIssuesPolicy().setIssueType("pdf", FAZUserIssuesPolicy.GroupType.FASGroup);
        MainActivity activity = (MainActivity) AppStart.launch(AppStart.startIntent());
        Issue old = App.get().getState().getPdfPlaces().findDocumentById(2000);
        Issue recent = App.get().getState().getPdfPlaces().findDocumentById(2002);
        Issue bookmarked = App.get().getState().getPdfPlaces().findDocumentById(1999);
        activity.findViewById(R.id.navLibrary).performClick();
        AppStart.runLooper(2);
        ViewGroup tabs = activity.findViewById(R.id.mydownloads_categories_container);
        tabs.getChildAt(2).performClick(); // F.A.S.
        AppStart.runLooper(1);
        cell(activity, "F.A.S. 13.12.2026").findViewById(R.id.issue_btn_download).performClick();
        cell(activity, "F.A.S. 01.11.2026").findViewById(R.id.issue_btn_download).performClick();
        RecyclerView grid = activity.findViewById(R.id.issues_grid);
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        AppStart.runLooper(1);
        cell(activity, "F.A.S. 25.10.2026").findViewById(R.id.issue_btn_download).performClick();
        assertTrue(AppStart.waitFor(30, () -> old.getDir().getStatus() == IssueDir.READY && recent.getDir().getStatus() == IssueDir.READY
                && bookmarked.getDir().getStatus() == IssueDir.READY));
        assertTrue("the app id's bookmark is in", AppStart.waitFor(15, () -> CloudManager.isInitialized()
                && CloudManager.get().getValue("avbm.2.1999.1999-1") != null));

        activity.findViewById(R.id.mydownloads_btn_settings).performClick();
        AppStart.runLooper(2);
        activity.findViewById(R.id.prefs_auto_delete_description).performClick();
        App.get().getAppInitPolicy().onUserDataRefreshRequest();
        assertTrue("old issue deleted", AppStart.waitFor(20, () -> old.getDir().getStatus() == IssueDir.NOT_PRESENT));
        assertEquals(IssueDir.READY, recent.getDir().getStatus());
        assertEquals("bookmarked: kept", IssueDir.READY, bookmarked.getDir().getStatus());

        // back in the library, edit mode: the oldest issue left (01.11.) is older than 1 month, not 3, 6 or 12
        activity.onBackPressed();
        AppStart.runLooper(1);
        activity.findViewById(R.id.mydownloads_btn_edit).performClick();
        AppStart.runLooper(1);
        View edit = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("LibraryEditModePopup")).getView();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.editOlderThan1MonthButton).getVisibility());
        for (int id : new int[]{R.id.editOlderThan3MonthButton, R.id.editOlderThan6MonthButton, R.id.editOlderThan12MonthButton})
            assertEquals(View.GONE, edit.findViewById(id).getVisibility());
        List<String> words = new ArrayList<>();
        for (int id : new int[]{R.id.editSingleIssueButton, R.id.editAllIssuesButton, R.id.editOlderThan1MonthButton}) {
            AppStart.assertOnScreen(edit.findViewById(id));
            words.add(((TextView) edit.findViewById(id)).getText().toString());
        }
        assertEquals(List.of("Einzelne Ausgaben", "Alle Ausgaben", "Älter als 1 Monat"), words);
        edit.findViewById(R.id.editOlderThan1MonthButton).performClick();
        AppStart.runLooper(1);
        activity.findViewById(R.id.mydownloads_btn_edit_done).performClick();
        assertTrue(AppStart.waitFor(10, () -> bookmarked.getDir().getStatus() == IssueDir.NOT_PRESENT));
        assertEquals(IssueDir.READY, recent.getDir().getStatus());
    }

    private static View cell(MainActivity activity, String title) {
        RecyclerView grid = activity.findViewById(R.id.issues_grid);
        for (int i = 0; i < grid.getChildCount(); i++)
            if (title.equals(((TextView) grid.getChildAt(i).findViewById(R.id.issue_title)).getText().toString()))
                return grid.getChildAt(i);
        throw new AssertionError("no cell " + title);
    }
}

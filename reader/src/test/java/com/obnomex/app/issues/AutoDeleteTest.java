package com.obnomex.app.issues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.IssueDir;

import com.obnomex.app.FAZApp;

import host.AppStart;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.contentserver.SampleDataMaker;

/**
 * Auto delete (the 14-day rule): with it switched on in the download settings, the next update of the user's
 * issues deletes a downloaded issue released more than 14 days ago and keeps the one of last Sunday.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoDeleteTest {

    @BeforeClass
    public static void startContentServer() throws Exception {
        FreeModeData.startServer();
        // the server lists an F.A.S. of October too, with its files
        FreeModeData.replace("company/7/pdfplaces.json", "{ \"id\": 2001,", "{ \"id\": 2000, \"name\": \"F.A.S. 25.10.2026\", "
                + "\"releaseDate\": \"2026-10-25 00:00:00\", \"parentId\": -1, \"filetype\": \"pdf\", \"fileVersion\": \"1\", "
                + "\"file\": \"2000.zip\", \"pagesCount\": 3, \"products\": [] },\n        { \"id\": 2001,");
        SampleDataMaker.make(FreeModeData.dir);
    }

    @AfterClass
    public static void stopContentServer() {
        AppStart.stopContentServer();
    }

    @Test
    public void issuesOlderThan14DaysAreDeleted() throws Exception {
        FAZApp.get().setOnboardingShown(); // a returning user: the onboarding is behind
        // who reads the F.A.S. as its e-paper (the kiosk card's E-Paper choice), not its digital edition
        FAZApp.get().getFAZUserIssuesPolicy().setIssueType("pdf", FAZUserIssuesPolicy.GroupType.FASGroup);
        MainActivity activity = (MainActivity) AppStart.launch(AppStart.startIntent());
        Issue old = App.get().getState().getPdfPlaces().findDocumentById(2000);
        Issue recent = App.get().getState().getPdfPlaces().findDocumentById(2002);
        activity.findViewById(R.id.navLibrary).performClick();
        AppStart.runLooper(2);
        ViewGroup tabs = activity.findViewById(R.id.mydownloads_categories_container);
        tabs.getChildAt(2).performClick(); // F.A.S.
        AppStart.runLooper(1);
        cell(activity, "F.A.S. 25.10.2026").findViewById(R.id.issue_btn_download).performClick();
        cell(activity, "F.A.S. 13.12.2026").findViewById(R.id.issue_btn_download).performClick();
        assertTrue(AppStart.waitFor(30, () -> old.getDir().getStatus() == IssueDir.READY && recent.getDir().getStatus() == IssueDir.READY));

        activity.findViewById(R.id.mydownloads_btn_settings).performClick();
        AppStart.runLooper(2);
        activity.findViewById(R.id.prefs_auto_delete_description).performClick();
        App.get().getAppInitPolicy().onUserDataRefreshRequest();
        assertTrue("old issue deleted", AppStart.waitFor(20, () -> old.getDir().getStatus() == IssueDir.NOT_PRESENT));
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

/*
 * Tests the library tab after two kiosk downloads, F.A.Z. 1003 and F.A.S. 2002. Before launch it
 * adds an older F.A.S. of October to the server's list, marks the onboarding as shown and sets the
 * F.A.S. group to e-paper. The test then checks the group tabs, that a tab narrows the grid, and
 * that a cover opens the reader. It also checks the month filter, both narrowed and reset, and
 * single-issue edit mode deleting only the F.A.Z. The helpers read the grid's bound cells through
 * texts, which gathers the visible text of a view tree.
 */
package com.obnomex.app.issues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library tab "Meine Ausgaben" after two downloads from the kiosk: group tabs and cells, a tab narrows the
 * grid, a cell opens its issue, the date filter, and edit mode deleting one issue.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends FreeModeData {

    @Test
    public void tabsCellsOpenDateFilterAndEditMode() throws Exception {
        // the server lists an older F.A.S. too (of October)
        FreeModeData.replace("company/7/pdfplaces.json", "{ \"id\": 2001,", "{ \"id\": 2000, \"name\": \"F.A.S. 25.10.2026\", "
                + "\"releaseDate\": \"2026-10-25 00:00:00\", \"parentId\": -1, \"filetype\": \"pdf\", \"fileVersion\": \"1\", "
                + "\"file\": \"2000.zip\", \"pagesCount\": 3, \"products\": [] },\n        { \"id\": 2001,");
        FAZApp.get().setOnboardingShown(); // a returning user: the onboarding is behind
        // who reads the F.A.S. as its e-paper (the kiosk card's E-Paper choice), not its digital edition
        FAZApp.get().getFAZUserIssuesPolicy().setIssueType("pdf", FAZUserIssuesPolicy.GroupType.FASGroup);
        // Launched only after the onboarding flag and the F.A.S. issue type are set, so the F.A.S.
        // kiosk card offers its download button like the F.A.Z. card.
        MainActivity activity = (MainActivity) AppStart.launch(AppStart.startIntent());
        Issue faz = App.get().getState().getPdfPlaces().findDocumentById(1003);
        Issue fas = App.get().getState().getPdfPlaces().findDocumentById(2002);
        activity.findViewById(R.id.kiosk_faz).findViewById(R.id.issue_btn_download).performClick();
        activity.findViewById(R.id.kiosk_fas).findViewById(R.id.issue_btn_download).performClick();
        // Both downloads run at once, so a single wait of up to 30 s covers both reaching READY.
        assertTrue(AppStart.waitFor(30, () -> faz.getDir().getStatus() == IssueDir.READY && fas.getDir().getStatus() == IssueDir.READY));
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;

        // The loop above empties the queue of activities the finished downloads started, so the
        // check after the cover tap sees only that tap's start.
        activity.findViewById(R.id.navLibrary).performClick();
        AppStart.runLooper(3);
        ViewGroup tabs = activity.findViewById(R.id.mydownloads_categories_container);
        assertNotNull("library shown", tabs);
        List<String> tabNames = texts(tabs);
        // The first tab is the catch-all "Alle". Its index 0 is used below to widen the grid
        // again.
        assertEquals("Alle", tabNames.get(0));
        assertTrue(tabNames.contains("F.A.Z.") && tabNames.contains("F.A.S."));
        assertTrue(texts(grid(activity)).contains("F.A.Z. 16.12.2026"));

        // a tab narrows the grid to its group
        tabs.getChildAt(tabNames.indexOf("F.A.S.")).performClick();
        AppStart.runLooper(1);
        // With the F.A.S. tab chosen, the grid holds the F.A.S. issue and no F.A.Z.
        assertTrue(texts(grid(activity)).contains("F.A.S. 13.12.2026"));
        assertTrue(!texts(grid(activity)).contains("F.A.Z. 16.12.2026"));
        // Back to "Alle" before looking up the F.A.Z. cell, which cell would not find while the
        // F.A.S. tab hides it.
        tabs.getChildAt(0).performClick();
        AppStart.runLooper(1);

        // a cell opens its issue
        cell(activity, "F.A.Z. 16.12.2026").findViewById(R.id.issue_cover).performClick();
        AppStart.runLooper(1);
        assertNotNull("reader started", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // the date filter: its months, one chosen
        activity.findViewById(R.id.mydownloads_btn_date).performClick();
        AppStart.runLooper(1);
        androidx.fragment.app.DialogFragment dates = (androidx.fragment.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("LibraryDatePopup");
        RecyclerView months = dates.getView().findViewById(R.id.dateFilterRecyclerView);
        // After "Alle Ausgaben" come the months, newest first. October exists only through the
        // F.A.S. 2000 added to pdfplaces.json at the start.
        assertEquals(List.of("Alle Ausgaben", "Dezember 2026", "Oktober 2026"), texts(months));
        // all months are chosen: a tap on December leaves October
        months.getChildAt(1).findViewById(R.id.dateLabelTextView).performClick();
        AppStart.runLooper(1);
        // With not every month chosen, the date button's label changes to say that a period is
        // chosen.
        assertEquals("Zeitraum gewählt", ((TextView) activity.findViewById(R.id.mydownloads_btn_date)).getText().toString());
        // December's issues leave the grid, and only the October F.A.S. stays.
        assertEquals(List.of("F.A.S. 25.10.2026"), titles(activity));
        activity.findViewById(R.id.mydownloads_btn_date).performClick();
        AppStart.runLooper(1);
        // Looked up by tag again, since the button click shows the popup anew. Row 0, "Alle
        // Ausgaben", chooses every month again, so the December F.A.Z. comes back.
        dates = (androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("LibraryDatePopup");
        ((RecyclerView) dates.getView().findViewById(R.id.dateFilterRecyclerView)).getChildAt(0)
                .findViewById(R.id.dateLabelTextView).performClick();
        AppStart.runLooper(1);
        assertTrue(titles(activity).contains("F.A.Z. 16.12.2026"));

        // edit mode: one issue marked and deleted
        activity.findViewById(R.id.mydownloads_btn_edit).performClick();
        AppStart.runLooper(1);
        androidx.fragment.app.DialogFragment edit = (androidx.fragment.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("LibraryEditModePopup");
        // Single-issue edit mode shows the done button. The test only checks it as enabled once a
        // cell has been marked.
        edit.getView().findViewById(R.id.editSingleIssueButton).performClick();
        AppStart.runLooper(1);
        View done = activity.findViewById(R.id.mydownloads_btn_edit_done);
        assertEquals(View.VISIBLE, done.getVisibility());
        // In edit mode the same cover tap that opened the reader before marks the cell.
        cell(activity, "F.A.Z. 16.12.2026").findViewById(R.id.issue_cover).performClick();
        AppStart.runLooper(1);
        assertTrue(done.isEnabled());
        done.performClick();
        // Deleting runs in the background. Only the marked F.A.Z. folder becomes NOT_PRESENT,
        // while the F.A.S. stays READY.
        assertTrue(AppStart.waitFor(10, () -> faz.getDir().getStatus() == IssueDir.NOT_PRESENT));
        assertEquals(IssueDir.READY, fas.getDir().getStatus());
        // Edit mode has ended once the edit button is visible again.
        assertTrue("edit mode ended", AppStart.waitFor(5, () -> activity.findViewById(R.id.mydownloads_btn_edit).getVisibility() == View.VISIBLE));
    }

    /**
     * Reads the title of each cell the grid has laid out as a child, in child order. Cells not
     * bound are not counted.
     */
    private static List<String> titles(MainActivity activity) {
        List<String> out = new ArrayList<>();
        RecyclerView grid = grid(activity);
        for (int i = 0; i < grid.getChildCount(); i++)
            out.add(((TextView) grid.getChildAt(i).findViewById(R.id.issue_title)).getText().toString());
        return out;
    }

    private static RecyclerView grid(MainActivity activity) {
        return activity.findViewById(R.id.issues_grid);
    }

    /**
     * Returns the first laid-out cell with a visible text view whose text equals the title, since
     * contains on the list compares whole strings. If none matches it throws an AssertionError.
     */
    private static View cell(MainActivity activity, String title) {
        RecyclerView grid = grid(activity);
        for (int i = 0; i < grid.getChildCount(); i++)
            if (texts(grid.getChildAt(i)).contains(title))
                return grid.getChildAt(i);
        throw new AssertionError("no cell " + title);
    }

    /** The texts of the visible text views under the view. */
    private static List<String> texts(View v) {
        // Walks the tree depth first. Any view not VISIBLE, whether INVISIBLE or GONE, is skipped
        // with all its children. A TextView that is also a ViewGroup would have its own text added
        // before its children's.
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE)
            return out;
        if (v instanceof TextView)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}

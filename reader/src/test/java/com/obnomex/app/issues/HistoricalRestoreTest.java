package com.obnomex.app.issues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.p4p.core.App;

import host.AppStart;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.contentserver.ContentServer;

/**
 * The download settings' historical restore (app parameter HR): first nothing to restore; once the server holds an
 * earlier purchase of the app id (the F.A.Z. of 02.11.2026, no longer listed), the restore brings that issue (not the
 * archive's F.A.S., which it did not buy), and "Zum Archiv" shows it in the library.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoricalRestoreTest extends FreeModeData {

    @Test
    public void restoreBringsThePurchasedArchivedIssueIntoTheLibrary() throws Exception {
        MainActivity activity = (MainActivity) AppStart.launchReturningUser();
        activity.findViewById(R.id.kiosk_settings).performClick();
        AppStart.runLooper(1);
        activity.findViewById(R.id.settings_restore).performClick(); // the settings' restore row: the download settings
        AppStart.runLooper(2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.prefs_historical_restore_layout).getVisibility());

        // the new app id bought nothing
        View restore = activity.findViewById(R.id.button_historical_restore);
        restore.performClick();
        assertTrue(AppStart.waitFor(10, () -> restore.isEnabled()));
        assertEquals(activity.getString(R.string.restore_no_results), message());

        // the server now holds an earlier purchase of this app id
        String appId = App.get().getUserIdPolicy().getUserId().appId;
        FreeModeData.replace("registry.json", "\"apps\": [", "\"apps\": [\n    { \"appId\": \"" + appId + "\", \"payments\": [ { "
                + "\"productId\": \"faz.single.1000\", \"groupId\": 1, \"docId\": 1000, \"type\": \"single\", \"dStart\": \"2026-11-02 06:00:00\" } ] },");
        int asked = ContentServer.requests().size();
        restore.performClick();
        assertTrue(AppStart.waitFor(10, () -> restore.isEnabled()));
        List<String> requests = new ArrayList<>(ContentServer.requests().subList(asked, ContentServer.requests().size()));
        assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.startsWith("GET /p4p/company/7/historicalrestore?pdf_place_ids=1,2,5&")
                && r.contains("appId=" + appId)));
        assertEquals(activity.getString(R.string.restore_exclamation), message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.runLooper(2);
        // the library's date filter: all months are chosen, a tap on December leaves November (the restored issue)
        activity.findViewById(R.id.mydownloads_btn_date).performClick();
        AppStart.runLooper(1);
        DialogFragment dates = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("LibraryDatePopup");
        RecyclerView months = dates.getView().findViewById(R.id.dateFilterRecyclerView);
        months.getChildAt(1).findViewById(R.id.dateLabelTextView).performClick();
        AppStart.runLooper(1);
        RecyclerView grid = activity.findViewById(R.id.issues_grid);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.issue_title)).getText().toString());
        assertEquals(List.of("F.A.Z. 02.11.2026"), titles);
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}

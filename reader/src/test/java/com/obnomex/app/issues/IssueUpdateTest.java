/*
 * Checks that a downloaded issue whose file version changes on the server is offered an update
 * that downloads it again. The test downloads issue 1003 from the first F.A.Z. card and raises its
 * fileVersion from "1" to "2" in the shared data folder through FreeModeData.replace. It then has
 * the app reload its data and drives the card's update buttons. zipRequests counts the server's
 * hits on the issue's zip, so the second download can be told from the first, and dir reads the
 * issue's storage state straight from the app's model.
 */
package com.obnomex.app.issues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.p4p.policies.storage.download.zip.ZipDir;

import host.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.contentserver.ContentServer;

/**
 * Update detection: a downloaded issue whose file version the server changed shows the update mark once the app
 * data is refreshed; its update button purges the copy and downloads the new version.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueUpdateTest extends FreeModeData {

    @Test
    public void changedServerCopyOffersTheUpdateWhichDownloadsAgain() throws Exception {
        MainActivity activity = (MainActivity) AppStart.launchReturningUser();
        View card = activity.findViewById(R.id.kiosk_faz).findViewById(R.id.issue_grouped_issue1);
        card.findViewById(R.id.issue_btn_download).performClick();
        assertTrue(AppStart.waitFor(20, () -> dir().getStatus() == IssueDir.READY));
        assertEquals(View.INVISIBLE, card.findViewById(R.id.issue_update_mark).getVisibility());
        // Counted after the first download, so the later comparison shows a fresh fetch of the zip
        // and not only the first one.
        long zipRequests = zipRequests();

        // Only the version changes and the file name stays 1003.zip, so the update asks for the
        // same URL that zipRequests counts. If the quoted text is not in the file, replace throws.
        FreeModeData.replace("company/7/pdfplaces.json", "\"fileVersion\": \"1\", \"file\": \"1003.zip\"",
                "\"fileVersion\": \"2\", \"file\": \"1003.zip\"");
        // The server answers from the changed file at once, but the card only learns of the new
        // version once this refresh reloads the app data.
        App.get().getAppInitPolicy().onUserDataRefreshRequest();
        View mark = card.findViewById(R.id.issue_update_mark);
        assertTrue("update offered", AppStart.waitFor(20, () -> mark.getVisibility() == View.VISIBLE));

        card.findViewById(R.id.update_btn).performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.update_buttons).getVisibility());
        card.findViewById(R.id.issue_btn_update_download).performClick();
        assertTrue(AppStart.waitFor(20, () -> dir().getStatus() == IssueDir.READY));
        assertEquals("2", dir().getVersion());
        assertTrue("downloaded again", zipRequests() > zipRequests);
        AppStart.runLooper(1);
        assertEquals(View.INVISIBLE, mark.getVisibility());
    }

    private static long zipRequests() {
        return ContentServer.requests().stream()
                .filter(r -> r.startsWith("GET /pdf/published/company/7/pdfplace/1/files/1003/1003.zip")).count();
    }

    private static ZipDir dir() {
        return (ZipDir) App.get().getState().getPdfPlaces().findDocumentById(1003).getDir();
    }
}

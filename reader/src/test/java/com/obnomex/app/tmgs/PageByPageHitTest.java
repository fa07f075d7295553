/*
 * Drives a search hit of issue 1001 from the tab to its article. SearchTabTest.searchInTab sends
 * the phrase, and the hit's click raises a download prompt whose positive button is pressed. The
 * test then waits for the issue's directory to be ready before
 * SearchHitOpensTest.assertArticleOpened checks the started article view.
 */
package com.obnomex.app.tmgs;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.app.issues.FreeModeData;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.IssueDir;

import host.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.contentserver.ContentServer;

/**
 * A search hit of the page-by-page issue (F.A.Z. 14.12.2026, free mode in the test's own data): the prompt's "Laden"
 * downloads its page-1.zip, which brings the issue's article data, and the article view opens on the hit's article.
 */
@RunWith(RobolectricTestRunner.class)
public class PageByPageHitTest extends FreeModeData {

    @Test
    public void aHitOfAPageByPageIssueOpensItsArticle() throws Exception {
        MainActivity activity = (MainActivity) AppStart.launchReturningUser();
        SearchTabTest.searchInTab(activity, "Entlastung");
        RecyclerView hits = activity.findViewById(R.id.recycler);
        AppStart.waitFor(15, () -> SearchTabTest.rowWithText(hits, "Energiepreise bleiben Thema") != null);
        SearchTabTest.rowWithText(hits, "Energiepreise bleiben Thema").performClick();
        // One looper pass lets the click show the prompt, so ShadowDialog.getLatestDialog below
        // returns it.
        AppStart.runLooper(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Issue issue = App.get().getState().getPdfPlaces().findDocumentById(1001);
        // Polled for up to 30 seconds; the wait covers the download that the prompt's button
        // started.
        assertTrue(AppStart.waitFor(30, () -> issue.getDir().getStatus() == IssueDir.READY));
        assertTrue(ContentServer.requests().stream().anyMatch(r -> r.contains("/1001/page-1.zip")));
        // Two passes let the article view start before its intent is peeked.
        AppStart.runLooper(2);
        SearchHitOpensTest.assertArticleOpened(1001, "1001-1-1", "Politik: Artikel 1 der Seite 1");
    }
}

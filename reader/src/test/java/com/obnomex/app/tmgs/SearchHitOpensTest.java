package com.obnomex.app.tmgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.app.pdfreader.PdfArticleActivity;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.IssueDir;

import host.AppStart;
import host.DataCopy;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.contentserver.ContentServer;

/**
 * A search hit of an issue the user may read (free mode in the test's own data): not downloaded, the hit asks to
 * download the issue and the prompt's "Laden" downloads it; downloaded, the hit opens the issue at the article.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SearchHitOpensTest {

    @BeforeClass
    public static void startContentServer() throws Exception {
        DataCopy.startContentServer(DataCopy.freeMode());
    }

    @AfterClass
    public static void stopContentServer() {
        AppStart.stopContentServer();
    }

    @Test
    public void aHitAsksToDownloadThenOpensTheArticle() throws Exception {
        MainActivity activity = (MainActivity) AppStart.launchReturningUser();
        SearchTabTest.searchInTab(activity, "Energiepreise");
        RecyclerView hits = activity.findViewById(R.id.recycler);
        AppStart.waitFor(15, () -> SearchTabTest.rowWithText(hits, "Energiepreise sinken im Winter") != null);

        SearchTabTest.rowWithText(hits, "Energiepreise sinken im Winter").performClick();
        AppStart.runLooper(1);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("Die Ausgabe ist nicht vollständig geladen. Jetzt laden?",
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Issue issue = App.get().getState().getPdfPlaces().findDocumentById(1003);
        assertTrue(AppStart.waitFor(30, () -> issue.getDir().getStatus() == IssueDir.READY));
        assertTrue(ContentServer.requests().stream().anyMatch(r -> r.contains("/1003.zip")));
        AppStart.runLooper(2);
        assertArticleOpened(); // the prompt's missing-issue popup opens it once the issue is in

        SearchTabTest.rowWithText(hits, "Energiepreise sinken im Winter").performClick();
        AppStart.runLooper(2);
        assertArticleOpened();
    }

    private static void assertArticleOpened() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PdfArticleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1003, next.getIntExtra("PDF_ISSUE_ID", 0));
        assertEquals("1003-2", next.getStringExtra("articleId"));
    }
}

package com.obnomex.app.tmgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.obnomex.app.issues.FreeModeData;
import com.obnomex.app.pdfreader.PdfArticleActivity;
import com.obnomex.app.pdfreader.PdfArticleTest;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.IssueDir;

import host.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.contentserver.ContentServer;

/**
 * A search hit of an issue the user may read (free mode in the test's own data): not downloaded, the hit asks to
 * download the issue and the prompt's "Laden" downloads it; downloaded, the hit opens the issue at the article: the
 * article view shows the hit's own article.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SearchHitOpensTest extends FreeModeData {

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
        assertArticleOpened(1003, "1003-2-1", "Politik: Artikel 1 der Seite 2"); // the popup opens it once the issue is in

        SearchTabTest.rowWithText(hits, "Energiepreise sinken im Winter").performClick();
        AppStart.runLooper(2);
        assertArticleOpened(1003, "1003-2-1", "Politik: Artikel 1 der Seite 2");
    }

    /** The article view started for the hit opens on the hit's own article (its id in the issue's article data). */
    static void assertArticleOpened(int issue, String articleId, String title) throws Exception {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(issue, next.getIntExtra("PDF_ISSUE_ID", 0));
        assertEquals(articleId, next.getStringExtra("articleId"));
        PdfArticleActivity article = PdfArticleTest.startedArticle();
        assertFalse("the article view stays", article.isFinishing());
        String html = PdfArticleTest.html(article);
        assertTrue(html, html.contains("<h1>" + title + "</h1>"));
    }
}

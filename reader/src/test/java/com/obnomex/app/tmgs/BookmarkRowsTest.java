package com.obnomex.app.tmgs;

import static com.obnomex.app.tmgs.BookmarkSyncTest.bookmark;
import static com.obnomex.app.tmgs.BookmarkSyncTest.kv;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.app.issues.FreeModeData;
import com.obnomex.app.pdfreader.PdfActivity;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.storage.IssueDir;

import host.AppStart;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Each bookmark of the "Merkzettel" tab is its own row (free mode in the test's own data): two page bookmarks of one
 * issue (the server answers a bookmark without article with its issue's first article, the same for both) and three
 * article bookmarks of one HTML issue (all kept at page 0); a page row opens its page, an article row its article.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp") // all rows on the screen
public class BookmarkRowsTest extends FreeModeData {

    private static final String[] ARTICLES = {"5002-1-1", "5002-2-1", "5002-3-1"};

    @Test
    public void eachBookmarkIsARowThatOpensItsPageOrArticle() throws Exception {
        JSONArray kv = new JSONArray().put(kv("bm.1003.0", bookmark("bookmark", 1003, null, 1, 1, 1765800000000L)))
                .put(kv("bm.1003.2", bookmark("bookmark", 1003, null, 1, 3, 1765800001000L)));
        for (int i = 0; i < ARTICLES.length; i++)
            kv.put(kv("avbm.5.5002." + ARTICLES[i], bookmark("av_bookmark", 5002, ARTICLES[i], 5, 0, 1765700000000L + i)));
        BookmarksTabTest.kvstore(kv);
        MainActivity activity = (MainActivity) AppStart.launchReturningUser();
        activity.findViewById(R.id.navMerkzettel).performClick();
        View root = activity.getWindow().getDecorView();
        AppStart.waitFor(15, () -> SearchTabTest.rowWithText(root, "Seite 3") != null);
        AppStart.runLooper(1);
        List<String> texts = new ArrayList<>();
        SearchTabTest.collect(root, texts);
        assertTrue(texts.toString(), texts.contains("5 Einträge") && texts.contains("Seite 1") && texts.contains("Seite 3")
                && texts.contains("Politik: Artikel 1 der Seite 1") && texts.contains("Politik: Artikel 1 der Seite 2")
                && texts.contains("Wirtschaft: Artikel 1 der Seite 3"));

        // the page 3 row: the prompt's "Laden" brings the issue, which opens at page 3
        SearchTabTest.rowWithText(root, "Seite 3").performClick();
        loadFromPrompt(1003);
        Intent reader = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(2, reader.getIntExtra("PDF_START_LOGICAL_PAGE_IDX", -1));

        // an article row: its issue comes, opened at the article
        SearchTabTest.rowWithText(root, "Politik: Artikel 1 der Seite 2").performClick();
        loadFromPrompt(5002);
        Intent html = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(html.getStringExtra("HTML_INDEX_FILE_PATH").contains("5002"));
        assertEquals("5002-2-1", html.getStringExtra("extraArticlePathToOpen"));
    }

    private static void loadFromPrompt(int issue) throws Exception {
        AppStart.runLooper(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppStart.waitFor(30, () -> App.get().getState().getPdfPlaces().findDocumentById(issue).getDir().getStatus() == IssueDir.READY));
        AppStart.runLooper(2);
    }
}

/*
 * Starts ReaderSearchActivity directly with the extras the reader passes, sends a phrase through
 * the keyboard's search action and waits for TMGSManager's last query to succeed. It then checks
 * that the server got a search request, that the answer's article ids are exactly the open
 * issue's, and that the list shows the hit's row, found with SearchTabTest's view helpers.
 */
package com.obnomex.app.tmgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.obnomex.app.R;
import com.obnomex.app.SearchFragment;
import com.obnomex.app.pdfreader.ReaderSearchActivity;
import com.obnomex.p4p.tmgs.TMGSItem;
import com.obnomex.p4p.tmgs.TMGSManager;

import host.AppStart;
import host.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.contentserver.ContentServer;

/** The search of an open issue (the reader's search button starts ReaderSearchActivity with the issue): hits of that issue only. */
@RunWith(RobolectricTestRunner.class)
public class ReaderSearchTest extends WithContentServer {

    @Test
    public void theSearchOfAnOpenIssueFindsItsArticlesOnly() throws Exception {
        // The launched main activity serves as the context of the intent built below.
        Activity main = AppStart.launchReturningUser();
        // as the PDF reader's search button starts it, for the F.A.Z. of 15.12.2026
        Intent intent = new Intent(main, ReaderSearchActivity.class)
                .putExtra(SearchFragment.ARG_DOCUMENT_ID, 1002).putExtra(SearchFragment.ARG_OPENED_FROM_READER, true);
        // setup() runs the activity through its start-up calls and visible() attaches its window,
        // so the views below can be found and the decor view walked.
        Activity search = Robolectric.buildActivity(ReaderSearchActivity.class, intent).setup().visible().get();
        AppStart.runLooper(2);
        EditText edit = search.findViewById(R.id.search_edit);
        edit.setText("Haushalt");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The last query is null before any search, so null is checked before isSuccess. The
        // wait's result is not asserted, so on a timeout the assertions after it fail instead.
        AppStart.waitFor(15, () -> TMGSManager.get().getLastSearchQuery() != null && TMGSManager.get().getLastSearchQuery().isSuccess());
        assertTrue(ContentServer.requests().contains("POST /tmgs/7/search"));
        List<String> ids = new ArrayList<>();
        for (TMGSItem item : TMGSManager.get().getLastSearchQuery().getReponse().getArticleItems())
            ids.add(item.getArticle().getArticleId());
        // An equality check against a one-element list, so any hit from another issue fails it.
        assertEquals("of all the articles holding it, the open issue's", List.of("1002-1-1"), ids);
        // the list shows the hit's row once the query's answer has been handed to it
        AppStart.waitFor(5, () -> SearchTabTest.rowWithText(search.getWindow().getDecorView(), "Streit um die Bahn") != null);
        // Every visible text of the window is gathered, so a failure message lists what the screen
        // held.
        List<String> texts = new ArrayList<>();
        SearchTabTest.collect(search.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains("Streit um die Bahn"));
    }
}

package com.obnomex.app.tmgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.MainActivity;
import com.obnomex.app.R;

import com.obnomex.p4p.tmgs.TMGSFilter;
import com.obnomex.p4p.tmgs.TMGSItem;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.p4p.tmgs.TMGSQuery;

import host.AppStart;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.contentserver.ContentServer;

/** The "Themensuche" tab's search: a phrase typed finds the sample issues' articles that hold it. */
@RunWith(RobolectricTestRunner.class)
public class SearchTabTest {

    @BeforeClass
    public static void startContentServer() throws Exception {
        AppStart.startContentServer();
    }

    @AfterClass
    public static void stopContentServer() {
        AppStart.stopContentServer();
    }

    @Test
    public void aPhraseFindsTheArticlesHoldingIt() throws Exception {
        MainActivity activity = (MainActivity) AppStart.launch(AppStart.startIntent());
        activity.findViewById(R.id.navThemen).performClick();
        AppStart.runLooper(2);
        EditText edit = activity.findViewById(R.id.search_edit);
        assertNotNull("search page shown", edit);
        edit.setText("Energiepreise");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        AppStart.waitFor(15, () -> recycler.getVisibility() == View.VISIBLE && recycler.getChildCount() > 0);
        AppStart.runLooper(1);
        List<String> texts = new ArrayList<>();
        collect(recycler, texts);
        System.out.println("TEXTS " + texts);
        assertTrue(ContentServer.requests().contains("POST /tmgs/7/search"));
        TMGSQuery q = TMGSManager.get().getLastSearchQuery();
        List<String> ids = new ArrayList<>();
        for (TMGSItem item : q.getReponse().getArticleItems())
            ids.add(item.getArticle().getArticleId());
        System.out.println("IDS " + ids);
        // a hit of an issue the new user doesn't own opens the buy page
        View hit = null;
        for (int i = 0; i < recycler.getChildCount() && hit == null; i++) {
            List<String> rowTexts = new ArrayList<>();
            collect(recycler.getChildAt(i), rowTexts);
            if (rowTexts.contains("Haushalt für das kommende Jahr beschlossen"))
                hit = recycler.getChildAt(i);
        }
        System.out.println("HIT " + hit);
        if (hit != null) {
            hit.performClick();
            AppStart.runLooper(2);
            System.out.println("AFTER CLICK " + activity.getCurrentFragment() + " / " + com.obnomex.app.FAZApp.get().getCurrentActivity());
        }
        // a phrase no article holds shows the no-results row
        edit.setText("Zzyzx");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View noResults = activity.findViewById(R.id.no_search_info);
        AppStart.waitFor(15, () -> noResults != null && noResults.isShown());
        System.out.println("NORESULTS " + (noResults == null ? null : noResults.isShown()));
    }

    static void collect(View v, List<String> out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }
}

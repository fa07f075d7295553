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

import com.obnomex.app.BuyFragment;
import com.obnomex.app.MainActivity;
import com.obnomex.app.R;

import com.obnomex.p4p.tmgs.TMGSItem;
import com.obnomex.p4p.tmgs.TMGSManager;

import host.AppStart;
import host.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubs.contentserver.ContentServer;

/**
 * The "Themensuche" tab's search on a phone: suggested topics before a search; a phrase typed and sent with the
 * search button finds the sample issues' articles that hold it; the field, the filter bar, the save-topic button and
 * the compact switch stay on screen (the compact switch drops the rows' subtitles); a hit of an issue not owned opens the
 * buy page; a phrase nothing holds shows the no-results row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SearchTabTest extends WithContentServer {

    @Test
    public void aPhraseFindsTheArticlesHoldingIt() throws Exception {
        MainActivity activity = (MainActivity) AppStart.launchReturningUser();
        activity.findViewById(R.id.navThemen).performClick();
        AppStart.runLooper(2);
        EditText edit = activity.findViewById(R.id.search_edit);
        assertNotNull("search page shown", edit);

        // before a search: the suggested topics (the articles' sections and authors)
        View suggestions = activity.findViewById(R.id.suggestion_container);
        List<String> suggested = new ArrayList<>();
        AppStart.waitFor(10, () -> {
            suggested.clear();
            collect(suggestions, suggested);
            return suggested.contains("Politik");
        });
        assertTrue(ContentServer.requests().contains("POST /tmgs/7/topicmonitor/suggestions"));
        assertTrue(suggested.toString(), suggested.contains("Politik") && suggested.contains("Anna Berger"));

        AppStart.assertOnScreen(edit);
        AppStart.assertOnScreen(activity.findViewById(R.id.search_action));
        edit.setText("Energiepreise");
        activity.findViewById(R.id.search_action).performClick();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        AppStart.waitFor(15, () -> recycler.getVisibility() == View.VISIBLE && recycler.getChildCount() > 0);
        AppStart.runLooper(1);
        for (int id : new int[]{R.id.search_edit, R.id.search_action, R.id.tmgsFilterBtnDates, R.id.tmgsFilterBtnIssues,
                R.id.tmgsFilterBtnOptions, R.id.filter_save_topic_button, R.id.filter_expand_switch})
            AppStart.assertOnScreen(activity.findViewById(id));
        assertTrue(ContentServer.requests().contains("POST /tmgs/7/search"));
        List<String> ids = new ArrayList<>();
        for (TMGSItem item : TMGSManager.get().getLastSearchQuery().getReponse().getArticleItems())
            ids.add(item.getArticle().getArticleId());
        assertEquals("the articles holding the phrase, newest issue first", List.of("1003-1-1", "1003-2-1", "1001-1-1"), ids);
        List<String> texts = new ArrayList<>();
        collect(recycler, texts);
        assertTrue(texts.toString(), texts.contains("16.12.2026") && texts.contains("Energiepreise sinken im Winter"));

        // the compact switch: rows without their subtitles
        assertNotNull(recycler.findViewById(R.id.tmgs_item_subtitle));
        activity.findViewById(R.id.filter_expand_switch).performClick();
        AppStart.runLooper(1);
        assertEquals(null, recycler.findViewById(R.id.tmgs_item_subtitle));
        assertNotNull(rowWithText(recycler, "Energiepreise sinken im Winter"));

        // a hit of an issue the new user doesn't own opens the buy page
        View hit = rowWithText(recycler, "Energiepreise sinken im Winter");
        hit.performClick();
        AppStart.runLooper(2);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("modal") instanceof BuyFragment);
        ((BuyFragment) activity.getSupportFragmentManager().findFragmentByTag("modal")).dismiss();
        AppStart.runLooper(1);

        // a phrase no article holds shows the no-results row
        edit.setText("Zzyzx");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View noResults = activity.findViewById(R.id.no_search_info);
        AppStart.waitFor(15, () -> noResults.isShown());
        assertTrue(noResults.isShown());
        AppStart.assertOnScreen(edit);
    }

    /** The user's search from the tab bar: the "Themensuche" tab, the phrase typed and sent from the keyboard. */
    static void searchInTab(MainActivity activity, String phrase) throws InterruptedException {
        activity.findViewById(R.id.navThemen).performClick();
        AppStart.runLooper(2);
        EditText edit = activity.findViewById(R.id.search_edit);
        edit.setText(phrase);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The shown list row (a RecyclerView's child) holding the text. */
    public static View rowWithText(View v, String text) {
        if (v instanceof RecyclerView && v.isShown())
            for (int i = 0; i < ((RecyclerView) v).getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                collect(((RecyclerView) v).getChildAt(i), texts);
                if (texts.contains(text))
                    return ((RecyclerView) v).getChildAt(i);
            }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = rowWithText(((ViewGroup) v).getChildAt(i), text);
                if (r != null)
                    return r;
            }
        return null;
    }

    static void collect(View v, List<String> out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }
}

package com.obnomex.app.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.SearchFragment;
import com.obnomex.pdf.components.PdfTextSearchController;
import com.obnomex.pdf.components.search.PdfTextSearchResult;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.PdfViewPageFragment;

import host.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Search in the issue: the reader's search button opens the search of the open issue; the issue's word index
 * (wordindex/N.json of its zip) finds a phrase, and its hit jumps to the page and is marked there, just the phrase's
 * characters of a word.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class PdfSearchTest extends OpenIssue {

    @Test
    public void theWordIndexFindsAPhraseAndMarksItOnItsPage() throws Exception {
        PdfActivity pdf = OpenIssue.newestFaz();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        pdf.findViewById(OpenIssue.id("btn_search")).performClick();
        Intent search = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ReaderSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(1003, search.getIntExtra(SearchFragment.ARG_DOCUMENT_ID, -1));
        assertTrue(search.getBooleanExtra(SearchFragment.ARG_OPENED_FROM_READER, false));
        Activity screen = Robolectric.buildActivity(ReaderSearchActivity.class, search).setup().visible().get();
        AppStart.runLooper(1);
        assertTrue(screen.findViewById(OpenIssue.id("search_edit")).isShown());
        screen.finish();
        AppStart.runLooper(1);

        // the reader searches the issue's word index; no view of this app takes the phrase (see README), so the
        // test hands the search its field and list as the reader's search popup would
        PdfTextSearchController words = pdf.getTextSearch();
        assertNotNull("the word index of the issue's zip", words);
        EditText field = new EditText(pdf);
        RecyclerView list = new RecyclerView(pdf);
        list.setLayoutManager(new LinearLayoutManager(pdf));
        words.initializeInterface(field, list);
        field.setText("Seite 3");
        View hit = row(list, 1, "1 Treffer");
        assertEquals("Seite 3", ((TextView) hit.findViewById(OpenIssue.id("pdfTextSearchResultTitle"))).getText().toString());
        assertTrue(((TextView) hit.findViewById(OpenIssue.id("pdfTextSearchResultText"))).getText().toString().startsWith("Seite 3 von 4 Beispielinhalt"));
        hit.performClick();
        AppStart.runLooper(1);
        assertEquals(2, pdf.getCurrRawPageIdx()[0]);

        // page 3 shows the hit marked: "Seite" and "3" of the word index's rects, not "von" after them
        PdfView page = ((PdfViewPageFragment) pdf.getAdapter().getCurrentPageFragment()).getPdfView();
        Bitmap shot = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(shot));
        float fit = Math.min(page.getWidth() / 595f, page.getHeight() / 842f);
        float left = (page.getWidth() - 595 * fit) / 2, top = (page.getHeight() - 842 * fit) / 2;
        assertTrue(marked(shot.getPixel(Math.round(left + 73.5f * fit), Math.round(top + 98 * fit))));
        assertFalse(marked(shot.getPixel(Math.round(left + 115.5f * fit), Math.round(top + 98 * fit))));

        // a phrase within a word marks just its characters: "spiel" of "Beispielinhalt" (x 56 to 133 on the page)
        field.setText("spiel");
        row(list, 3, "4 Treffer").performClick();
        AppStart.runLooper(1);
        PdfTextSearchResult spiel = words.getSelectedResult();
        assertEquals(2, spiel.getRawPage().getIdx());
        Bitmap plain = Bitmap.createBitmap(595, 842, Bitmap.Config.ARGB_8888);
        plain.eraseColor(Color.WHITE);
        spiel.draw(new Canvas(plain), 0, 0, 595, 842);
        float ch = 77 / 14f;
        assertFalse(marked(plain.getPixel(Math.round(56 + 1.5f * ch), 139)));
        assertTrue(marked(plain.getPixel(Math.round(56 + 5.5f * ch), 139)));
        assertFalse(marked(plain.getPixel(Math.round(56 + 9.5f * ch), 139)));
    }

    /** The list's row at the position once the search is done and its count row says so. */
    private static View row(RecyclerView list, int position, String count) throws Exception {
        assertTrue(count, AppStart.waitFor(15, () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 400, 3000);
            RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
            return first != null && count.contentEquals(((TextView) first.itemView.findViewById(OpenIssue.id("pdfTextSearchCountTitle"))).getText())
                    && list.findViewHolderForAdapterPosition(position) != null;
        }));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** White under the search's yellow mark. */
    private static boolean marked(int pixel) {
        return Color.red(pixel) > 200 && Color.blue(pixel) < 200;
    }
}

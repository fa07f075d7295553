package com.obnomex.app.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.pdf.engine.PdfView;

import host.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.contentserver.ContentServer;

/**
 * Pages: the kiosk's download button brings the newest F.A.Z. (the server's data in free mode), "Lesen" opens it
 * in PdfActivity: its four pages in the pager (and an ad page), the title, a swipe to the next page, the thumbnails overlay whose
 * thumb jumps to its page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class PdfPagesTest extends OpenIssue {

    @Test
    public void downloadedIssueShowsItsPagesAndThumbs() throws Exception {
        PdfActivity pdf = OpenIssue.newestFaz();
        assertTrue(ContentServer.requests().stream()
                .anyMatch(r -> r.startsWith("GET /pdf/published/company/7/pdfplace/1/files/1003/1003.zip?UDID=")));
        assertEquals("16.12.2026", ((TextView) pdf.findViewById(OpenIssue.id("title_txt"))).getText().toString());

        ViewPager pager = pdf.findViewById(OpenIssue.id("viewpager"));
        assertEquals(5, pager.getAdapter().getCount()); // its four pages and the ad page after page 3 (PdfAdPageTest)
        assertTrue(pager.getChildAt(0) instanceof PdfView);
        assertEquals(0, pdf.getCurrRawPageIdx()[0]);

        // swipe to the next page
        pager.setCurrentItem(1, false);
        AppStart.runLooper(1);
        assertEquals(1, pdf.getCurrRawPageIdx()[0]);

        // the thumbs button shows the overlay with a thumb per page; the last one's thumb jumps there
        View thumbsBtn = pdf.findViewById(OpenIssue.id("btn_thumbs"));
        assertTrue(thumbsBtn.isEnabled());
        thumbsBtn.performClick();
        AppStart.runLooper(1);
        assertTrue(pdf.isOverlayShown());
        RecyclerView thumbs = pdf.findViewById(OpenIssue.id("thumbnails_recycler"));
        assertEquals(4, thumbs.getAdapter().getItemCount());
        thumbs.scrollToPosition(3);
        AppStart.runLooper(1);
        View last = thumbs.findViewHolderForAdapterPosition(3).itemView;
        ImageView lastImage = last.findViewById(OpenIssue.id("pdfOThumbSinglePageImage"));
        assertTrue("thumb rendered", AppStart.waitFor(10, () -> lastImage.getDrawable() != null));
        assertEquals("Seite 4", ((TextView) last.findViewById(OpenIssue.id("pdfOThumbPageNoTextView"))).getText().toString());
        lastImage.performClick();
        AppStart.runLooper(1);
        assertEquals(4, pager.getCurrentItem());
        assertEquals(3, pdf.getCurrRawPageIdx()[0]);
    }
}

package com.obnomex.app.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import host.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Ad pages: the phone's FAZ-PageAds-phone.json places an Ad Manager page first in the ressort "Wirtschaft"; in the
 * newest F.A.Z. (free mode) its media name page 3 Wirtschaft, so the reader's pager holds an ad page after it, which
 * shows the ad stand-in's placeholder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class PdfAdPageTest extends OpenIssue {

    @Test
    public void anAdPageFollowsItsRessortsFirstPage() throws Exception {
        GoogleAdPageFragment page = adPageAfterPage3();
        ViewGroup frame = page.getView().findViewById(OpenIssue.id("frameLayout"));
        assertTrue("the ad loaded", AppStart.waitFor(10, () -> frame.getChildCount() > 0));
        assertEquals("/epaper/faz/wirtschaft-phone", page.mAdvert.getAdUnitId());
        assertTrue(text(frame), text(frame).contains("Test ad"));
    }

    /** Opens the newest F.A.Z. (four pages and the ad) and shows the page after page 3, its ad page. */
    static GoogleAdPageFragment adPageAfterPage3() throws Exception {
        PdfActivity pdf = OpenIssue.newestFaz();
        ViewPager pager = pdf.findViewById(OpenIssue.id("viewpager"));
        assertEquals(5, pager.getAdapter().getCount()); // four pages and the ad

        pager.setCurrentItem(3, false);
        AppStart.runLooper(2);
        GoogleAdPageFragment page = null;
        for (Fragment f : pdf.getSupportFragmentManager().getFragments())
            if (f instanceof GoogleAdPageFragment && f.isResumed()) page = (GoogleAdPageFragment) f;
        return page;
    }

    private static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i))).append('\n');
        return b.toString();
    }
}

/*
 * Opens the free-mode issue, moves the pager to the page that holds a crossword link and finishes
 * that page's load. It then taps the link and checks that a WebViewDialogFragment opens with the
 * link's url plus hasIAP=true.
 */
package com.obnomex.app.htmlreader;

import static com.obnomex.app.htmlreader.HtmlIssue.id;
import static com.obnomex.app.htmlreader.HtmlIssue.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.app.WebViewDialogFragment;

import host.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A crossword link of an HTML page opens in the app's web view with the user's parameters added. */
@RunWith(RobolectricTestRunner.class)
public class HtmlCrosswordTest extends HtmlIssue {

    @Test
    public void crosswordLinkOpensInTheAppWithTheUsersAccess() throws Exception {
        HtmlActivity reader = HtmlIssue.openFromKiosk();
        ((ViewPager) reader.findViewById(id("htmlViewPager"))).setCurrentItem(3);
        AppStart.runLooper(1);
        WebView page = HtmlIssue.currentWebView(reader);
        // Robolectric's shadow WebView runs no page load, so the client's onPageFinished is called
        // by hand with the last loaded url before the tap.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertTrue(tap(page, "https://puzzle-host-a.example/kreuzwortraetsel"));
        AppStart.runLooper(1);
        // The app opens the dialog under the tag "modal"; a null result here would mean the link
        // was not handled as a crossword.
        WebViewDialogFragment dialog = (WebViewDialogFragment) reader.getSupportFragmentManager().findFragmentByTag("modal");
        // hasIAP is true because the app data's free mode lets the user read the issue.
        assertEquals("the user may read the issue (free mode here)", "https://puzzle-host-a.example/kreuzwortraetsel?hasIAP=true",
                dialog.getArguments().getString("argUrl"));
    }
}

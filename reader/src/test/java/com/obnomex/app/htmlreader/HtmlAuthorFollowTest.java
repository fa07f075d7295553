/*
 * Opens issue 5002 from the kiosk, goes to article 5002-2-2 and taps its author link. It then
 * waits until the server has received the topic-monitor POST and FAZTMGSManager knows a topic for
 * author-2. After closing the reader, it opens the Themensuche tab's third section. It then walks
 * the fragment tree until a TopicsFragment marked as authors shows a row for "Bernd Muster".
 */
package com.obnomex.app.htmlreader;

import static com.obnomex.app.htmlreader.HtmlIssue.tap;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.app.TopicsFragment;
import com.obnomex.app.tmgs.FAZTMGSManager;
import com.obnomex.app.tmgs.SearchTabTest;

import host.AppStart;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.contentserver.ContentServer;

/** The author link of an HTML article follows the author: a topic the Themensuche tab's authors page lists. */
@RunWith(RobolectricTestRunner.class)
public class HtmlAuthorFollowTest extends HtmlIssue {

    @Test
    public void authorLinkFollowsTheAuthorAsTopic() throws Exception {
        HtmlActivity reader = HtmlIssue.openFromKiosk();
        HtmlIssue.openPage2Article2(reader);
        AppStart.runLooper(1);
        // The app handles the author-follower url itself, so the client returns true instead of
        // letting the web view load it.
        assertTrue(tap(HtmlIssue.currentWebView(reader), "obnomex://author-follower/author-2/toggle"));
        // Both conditions are needed, because the server request and the manager's local topic can
        // arrive in either order. The wait's result is ignored; the assertion below gives the
        // failure.
        AppStart.waitFor(15, () -> ContentServer.requests().contains("POST /tmgs/7/topicmonitor/add")
                && FAZTMGSManager.get().authorTopicForAuthorId("author-2") != null);
        assertNotNull(FAZTMGSManager.get().authorTopicForAuthorId("author-2"));
        // Finishing the reader brings MainActivity back, whose tabs are used next.
        reader.finish();
        AppStart.runLooper(1);

        // the Themensuche tab's authors page lists the author
        MainActivity main = (MainActivity) HtmlIssue.main;
        main.findViewById(R.id.navThemen).performClick();
        AppStart.runLooper(2);
        ((ViewGroup) main.findViewById(R.id.themeSuche_sectionsLayout)).getChildAt(2).performClick();
        AppStart.waitFor(15, () -> authorsPage(main) != null && SearchTabTest.rowWithText(authorsPage(main), "Bernd Muster") != null);
        assertNotNull(SearchTabTest.rowWithText(authorsPage(main), "Bernd Muster"));
    }

    /** The view of the Themensuche tab's authors page (a TopicsFragment with ARG_AUTHORS). */
    private static View authorsPage(MainActivity main) {
        return authorsPage(main.getSupportFragmentManager().getFragments());
    }

    /**
     * Depth-first search: each fragment is tested first, then its child fragments, but only for
     * added fragments. It returns null on an empty list or when no authors TopicsFragment is
     * found.
     */
    private static View authorsPage(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            if (f instanceof TopicsFragment && ((TopicsFragment) f).isAuthors())
                return f.getView();
            View v = f.isAdded() ? authorsPage(f.getChildFragmentManager().getFragments()) : null;
            if (v != null)
                return v;
        }
        return null;
    }
}

package com.obnomex.app.tmgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.BuyFragment;
import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.p4p.cloud.CloudManager;

import com.obnomex.app.FAZApp;

import host.AppStart;
import host.WithContentServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import stubs.contentserver.ContentServer;

/**
 * The "Merkzettel" tab: a fresh install gets the bookmarks its app id keeps on the server; a hit bookmarked in the
 * search joins them (merged both ways); the list shows both, newest first, and a bookmark of an issue not owned opens
 * the buy page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class BookmarksTabTest extends WithContentServer {

    /** The app id the registry gives the first new device. */
    private static final String APP_ID = "500001";
    private static final String FAS_KEY = "avbm.2.2002.2002-1-1";
    private static final String FAZ_KEY = "avbm.1.1003.1003-2-1";

    @Test
    public void bookmarksSyncWithTheServerAndListInTheTab() throws Exception {
        // another install with the same app id bookmarked an article of the F.A.S.
        JSONObject fas = new JSONObject().put("cbType", "av_bookmark").put("cbPdfId", 2002).put("cbArticleId", "2002-1-1")
                .put("cbPdfGroupId", 2).put("cbRawPageNo", 0).put("cbTimestamp", 1765584000000L)
                .put("cbReleaseDate", 1765584000000L).put("cbPlatform", "android");
        kvstore(new JSONArray().put(new JSONObject().put("k", FAS_KEY).put("v", fas.toString())));

        FAZApp.get().setOnboardingShown(); // a returning user: the onboarding is behind

        MainActivity activity = (MainActivity) AppStart.launch(AppStart.startIntent());
        AppStart.waitFor(15, () -> CloudManager.isInitialized() && CloudManager.get().getValue(FAS_KEY) != null);
        assertTrue("the fresh install has the app id's bookmark", CloudManager.get().getValue(FAS_KEY) != null);

        // bookmark a hit of the search
        SearchTabTest.searchInTab(activity, "Energiepreise");
        RecyclerView hits = activity.findViewById(R.id.recycler);
        AppStart.waitFor(15, () -> SearchTabTest.rowWithText(hits, "Energiepreise sinken im Winter") != null);
        SearchTabTest.rowWithText(hits, "Energiepreise sinken im Winter").findViewById(R.id.tmgs_item_bookmark_btn).performClick();
        AppStart.waitFor(15, () -> {
            try {
                return kvstore(new JSONArray()).contains(FAZ_KEY);
            } catch (Exception e) {
                return false;
            }
        });
        String onServer = kvstore(new JSONArray());
        assertTrue(onServer, onServer.contains(FAZ_KEY) && onServer.contains(FAS_KEY));

        // the tab lists both, newest bookmark first
        activity.findViewById(R.id.navMerkzettel).performClick();
        AppStart.waitFor(15, () -> ContentServer.requests().contains("POST /tmgs/7/bookmarks")
                && SearchTabTest.rowWithText(activity.getWindow().getDecorView(), "Energiepreise sinken im Winter") != null);
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        SearchTabTest.collect(root, texts);
        assertTrue(texts.toString(), texts.contains("2 Einträge") && texts.indexOf("16.12.2026") < texts.indexOf("Energiepreise sinken im Winter"));
        View bookmark = SearchTabTest.rowWithText(root, "Energiepreise sinken im Winter");
        RecyclerView list = (RecyclerView) bookmark.getParent();
        assertEquals("two date rows, two bookmarks", 4, list.getAdapter().getItemCount());

        // a bookmark of an issue not owned opens the buy page
        bookmark.performClick();
        AppStart.runLooper(2);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("modal") instanceof BuyFragment);
    }

    /** Posts the values to the server's store of the app id, as an install does; returns the store's answer. */
    static String kvstore(JSONArray kv) throws Exception {
        return AppStart.postToContentServer("/pitc/kvstore?appId=" + APP_ID, "kv=" + URLEncoder.encode(kv.toString(), "UTF-8"));
    }
}

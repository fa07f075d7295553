package com.obnomex.app.tmgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.app.issues.FreeModeData;
import com.obnomex.app.pdfreader.PdfActivity;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.storage.IssueDir;

import host.AppStart;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The "Merkzettel" tab against the server's store of the app id (issues readable: free mode in the test's own
 * data): a page bookmark opens through the issue action policy (download prompt, then the issue at its page); a
 * bookmark deleted in the tab leaves the server's store; the next sync takes what another install of the app id
 * added and drops what it removed.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkSyncTest extends FreeModeData {

    private static final String PAGE_KEY = "bm.1003.0";
    private static final String FAS_KEY = "avbm.2.2002.2002-1-1";
    private static final String FAZ_KEY = "avbm.1.1003.1003-2-1";

    @Test
    public void bookmarksOpenDeleteAndMergeWithTheServer() throws Exception {
        BookmarksTabTest.kvstore(new JSONArray().put(kv(PAGE_KEY, bookmark("bookmark", 1003, null, 1, 1, 1765800000000L)))
                .put(kv(FAS_KEY, bookmark("av_bookmark", 2002, "2002-1-1", 2, 0, 1765584000000L))));
        MainActivity activity = (MainActivity) AppStart.launchReturningUser();
        activity.findViewById(R.id.navMerkzettel).performClick();
        View root = activity.getWindow().getDecorView();
        AppStart.waitFor(15, () -> SearchTabTest.rowWithText(root, "Die Woche in Berlin") != null);
        List<String> texts = new ArrayList<>();
        SearchTabTest.collect(root, texts);
        assertTrue(texts.toString(), texts.contains("2 Einträge") && texts.contains("Seite 1"));
        // the cloud manager is set up again for the same user (as on a new user id): the live one stays in use
        CloudManager.init();
        assertTrue(CloudManager.get().isActive());

        // the page bookmark: its issue isn't downloaded, the prompt's "Laden" brings it and opens it at the page
        View page = SearchTabTest.rowWithText(root, "Seite 1");
        page.performClick();
        AppStart.runLooper(1);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("Die Ausgabe zu diesem Merkzettel-Eintrag jetzt laden?",
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppStart.waitFor(30, () -> App.get().getState().getPdfPlaces().findDocumentById(1003).getDir().getStatus() == IssueDir.READY));
        AppStart.runLooper(2);
        Intent reader = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(1003, reader.getIntExtra("PDF_ISSUE_ID", 0));

        // delete the F.A.S. bookmark in the tab
        SearchTabTest.rowWithText(root, "Die Woche in Berlin").findViewById(R.id.tmgs_item_bookmark_btn).performClick();
        assertTrue("the deletion reached the server", AppStart.waitFor(15, () -> !storeHolds(FAS_KEY)));
        assertTrue(storeHolds(PAGE_KEY));

        // another install of the app id adds an article and removes the page bookmark; the tab's next sync follows
        BookmarksTabTest.kvstore(new JSONArray().put(kv(FAZ_KEY, bookmark("av_bookmark", 1003, "1003-2-1", 1, 0, 1765900000000L)))
                .put(new JSONObject().put("k", PAGE_KEY).put("d", true)));
        activity.findViewById(R.id.navKiosk).performClick();
        AppStart.runLooper(1);
        activity.findViewById(R.id.navMerkzettel).performClick();
        assertTrue(AppStart.waitFor(15, () -> SearchTabTest.rowWithText(root, "Energiepreise sinken im Winter") != null));
        AppStart.runLooper(1);
        texts.clear();
        SearchTabTest.collect(root, texts);
        assertFalse(texts.toString(), texts.contains("Seite 1") || texts.contains("Die Woche in Berlin"));
        assertEquals(Set.of(FAZ_KEY), CloudManager.get().getValuesByName().keySet());
    }

    private static boolean storeHolds(String key) {
        try {
            return BookmarksTabTest.kvstore(new JSONArray()).contains(key);
        } catch (Exception e) {
            return true;
        }
    }

    static JSONObject kv(String key, JSONObject value) throws Exception {
        return new JSONObject().put("k", key).put("v", value.toString());
    }

    static JSONObject bookmark(String type, int issue, String article, int group, int rawPageNo, long time) throws Exception {
        return new JSONObject().put("cbType", type).put("cbPdfId", issue).putOpt("cbArticleId", article)
                .put("cbPdfGroupId", group).put("cbRawPageNo", rawPageNo).put("cbTimestamp", time)
                .put("cbReleaseDate", time).put("cbPlatform", "android");
    }
}

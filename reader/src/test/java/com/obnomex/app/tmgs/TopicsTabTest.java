package com.obnomex.app.tmgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.MainActivity;
import com.obnomex.app.R;

import com.obnomex.p4p.tmgs.TMGSManager;

import host.AppStart;
import host.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.contentserver.ContentServer;

/**
 * The "Themensuche" tab's topics on a phone: a search saved as a topic (its button on screen, on after the tap) lists
 * with its unread hits (on the tab's bubble too); opening it marks them read; its push button switches push on; its
 * delete button deletes it after its confirm dialog; the list header's settings button shows the push settings' info.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class TopicsTabTest extends WithContentServer {

    @Test
    public void aSavedSearchListsAsTopicWithItsUnreadHits() throws Exception {
        MainActivity activity = (MainActivity) AppStart.launchReturningUser();
        SearchTabTest.searchInTab(activity, "Haushalt");
        View save = activity.findViewById(R.id.filter_save_topic_button);
        AppStart.waitFor(15, () -> ContentServer.requests().contains("POST /tmgs/7/search") && save.isShown());
        AppStart.assertOnScreen(save);
        save.performClick();
        assertTrue("saved: on", save.isActivated());
        View bubble = activity.findViewById(R.id.navThemenShape);
        TextView count = activity.findViewById(R.id.navThemenBedge);
        AppStart.waitFor(15, () -> bubble.getVisibility() == View.VISIBLE && "3".contentEquals(count.getText()));
        assertTrue(ContentServer.requests().contains("POST /tmgs/7/topicmonitor/add"));

        // the F.A.S. is read as its html edition on a new install (group 5), whose articles hold no "Haushalt"
        assertEquals("3", count.getText().toString());

        // the topics page lists it with its 3 unread hits
        ViewGroup sections = activity.findViewById(R.id.themeSuche_sectionsLayout);
        sections.getChildAt(1).performClick();
        AppStart.waitFor(10, () -> row(activity.getWindow().getDecorView(), "Haushalt") != null && ((TextView) row(activity
                .getWindow().getDecorView(), "Haushalt").findViewById(R.id.tmgs_item_subtitle)).getText().length() > 0);
        View row = row(activity.getWindow().getDecorView(), "Haushalt");
        assertNotNull("topic listed", row);
        assertEquals("3", ((TextView) row.findViewById(R.id.tmgs_item_subtitle)).getText().toString());

        // opening it marks its hits read: the bubble goes
        row.performClick();
        AppStart.waitFor(10, () -> bubble.getVisibility() != View.VISIBLE);
        assertTrue(ContentServer.requests().contains("POST /tmgs/7/count/reset"));
        assertEquals(View.INVISIBLE, bubble.getVisibility());

        // push on for it
        View push = row.findViewById(R.id.btn_topic_push);
        AppStart.assertOnScreen(push);
        assertTrue(!push.isActivated());
        push.performClick();
        AppStart.waitFor(10, () -> ContentServer.requests().contains("POST /tmgs/7/push/subscribe"));
        assertTrue(TMGSManager.get().hasPushSubscription("Haushalt"));
        assertTrue("push shown on", push.isActivated());

        // the header's settings button: the push settings' info
        View settings = ((View) row.getParent()).findViewById(R.id.btn_settings);
        AppStart.assertOnScreen(settings);
        settings.performClick();
        AppStart.runLooper(1);
        assertTrue(((View) row.getParent().getParent()).findViewById(R.id.topics_info_header).isShown());

        // delete it, confirmed in its dialog
        AppStart.assertOnScreen(row.findViewById(R.id.btn_delete_topic));
        row.findViewById(R.id.btn_delete_topic).performClick();
        AppStart.runLooper(1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.waitFor(10, () -> ContentServer.requests().contains("POST /tmgs/7/topicmonitor/delete")
                && TMGSManager.get().getTopicFolders().isEmpty());
        AppStart.runLooper(1);
        assertTrue(TMGSManager.get().getTopicFolders().isEmpty());
        assertEquals(null, row(activity.getWindow().getDecorView(), "Haushalt"));
    }

    /** The shown list row whose title is the text. */
    static View row(View v, String title) {
        if (v instanceof RecyclerView && v.isShown())
            for (int i = 0; i < ((RecyclerView) v).getChildCount(); i++) {
                TextView t = ((RecyclerView) v).getChildAt(i).findViewById(R.id.tmgs_item_title);
                if (t != null && title.contentEquals(t.getText()))
                    return ((RecyclerView) v).getChildAt(i);
            }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = row(((ViewGroup) v).getChildAt(i), title);
                if (r != null)
                    return r;
            }
        return null;
    }
}

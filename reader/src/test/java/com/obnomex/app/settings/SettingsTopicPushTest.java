package com.obnomex.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.app.tmgs.FAZTMGSManager;

import host.AppStart;
import host.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.contentserver.ContentServer;

/**
 * The push page's topics: a topic the app id saved (on another install) lists with its switch off; on, the topic's
 * push subscription reaches the search server; off again, it leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTopicPushTest extends WithContentServer {

    /** The app id the registry gives the first new device. */
    private static final String APP_ID = "500001";

    @Test
    public void aTopicsPushSwitchSubscribesAndUnsubscribes() throws Exception {
        tmgs("topicmonitor/add", "appId=" + APP_ID + "&phrase=Energiepreise");
        MainActivity activity = (MainActivity) AppStart.launchReturningUser();
        assertTrue(AppStart.waitFor(15, () -> FAZTMGSManager.get().getTopicFolders() != null
                && !FAZTMGSManager.get().getTopicFolders().isEmpty()));
        activity.findViewById(R.id.kiosk_settings).performClick();
        AppStart.runLooper(1);
        activity.findViewById(R.id.settings_push_button).performClick();
        AppStart.runLooper(1);

        RecyclerView topics = activity.findViewById(R.id.topics_recycler_view);
        assertTrue(topics.isShown());
        assertEquals(1, topics.getChildCount());
        SwitchCompat topic = topics.getChildAt(0).findViewById(R.id.channel_switch);
        assertEquals("Energiepreise", topic.getText().toString());
        assertFalse(topic.isChecked());

        topic.performClick();
        assertTrue(AppStart.waitFor(10, () -> pushedPhrases().contains("\"Energiepreise\"")));
        assertTrue(ContentServer.requests().contains("POST /tmgs/7/push/subscribe"));
        assertTrue(FAZTMGSManager.get().hasPushSubscription("Energiepreise"));

        topic.performClick();
        assertTrue(AppStart.waitFor(10, () -> !pushedPhrases().contains("\"Energiepreise\"")));
        assertFalse(FAZTMGSManager.get().hasPushSubscription("Energiepreise"));
    }

    /** The app id's pushed topics, as the server answers an unsubscribe of a phrase it has none of. */
    private static String pushedPhrases() {
        try {
            return tmgs("push/unsubscribe", "appId=" + APP_ID + "&phrase=-");
        } catch (Exception e) {
            return "";
        }
    }

    private static String tmgs(String op, String form) throws Exception {
        return AppStart.postToContentServer("/tmgs/7/" + op, form);
    }
}

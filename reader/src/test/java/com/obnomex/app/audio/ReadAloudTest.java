package com.obnomex.app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.media.session.MediaControllerCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obnomex.audio.content.P4PAudioItem;
import com.obnomex.audio.content.P4PAudioItemContentResolver;
import com.obnomex.audio.content.P4PAudioItemContentResolver.P4PAudioItemContent;
import com.obnomex.audio.content.P4PMediaBrowserService;
import com.obnomex.audio.media.BaseMediaBrowserService;

import host.AppStart;
import host.WithContentServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.contentserver.ContentServer;

/**
 * Read aloud: an issue's reader hands the media service its articles (a content resolver) with the issue id; the
 * service's P4PAudioContentManager loads the audio list from the app data's "p4pAudio" address, broadcasts
 * the items (CONTENT_RECEIVED), and the reader's read-aloud button plays one of them through the media controller.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest extends WithContentServer {

    @Test
    public void anArticlesAudioIsListedByTheServerAndPlays() throws Exception {
        System.setProperty("start.seconds", "3");
        Activity activity = AppStart.launchReturningUser();
        AppStart.waitFor(15, () -> MediaControllerCompat.getMediaController(activity) != null);
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        Application app = RuntimeEnvironment.getApplication();

        List<String> content = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                content.add(intent.getStringExtra("p4paudio.content"));
            }
        }, new IntentFilter("net.faz.FAZAndroid.p4paudio.CONTENT_RECEIVED"));

        // as the HTML reader does for its issue (FAZHtmlInterface): its articles, then UPDATE_DOCUMENT
        List<P4PAudioItemContent> articles = new ArrayList<>();
        articles.add(new P4PAudioItemContent("1001-a1", "Der Haushalt steht", null, null, "Politik", null));
        articles.add(new P4PAudioItemContent("1001-a2", "Winter im Museum", null, null, "Feuilleton", null));
        String resolverId = P4PMediaBrowserService.loadContentResolver(new P4PAudioItemContentResolver(articles, "html_1001"));
        app.startService(new Intent(app, FAZMediaBrowserService.class)
                .setAction("net.faz.FAZAndroid.p4pmediabrowser.action.UPDATE_DOCUMENT")
                .putExtra("documentId", 1001).putExtra("contentResolverId", resolverId));

        assertTrue("items received", AppStart.waitFor(15, () -> !content.isEmpty()));
        assertTrue(ContentServer.requests().contains("GET /p4paudio/download/list_v2/net.faz.FAZAndroid/1001"));
        JSONArray json = new JSONArray(content.get(0));
        assertEquals(2, json.length());
        List<P4PAudioItem> items = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) items.add(new P4PAudioItem(json.getJSONObject(i), null));
        assertEquals("1001-a1", items.get(0).getGuid());

        // the read-aloud button (PdfArticleActivity): the items, the tapped one from its stored position
        controller.getTransportControls().playFromMediaId("1001-a1", BaseMediaBrowserService.createPlaybackBundle(items, -2L));
        // the player's own state: the activity's controller hears of the session's states only as timing allows
        assertTrue("playing", AppStart.waitFor(15, () -> BaseMediaBrowserService.getPlayer() != null
                && BaseMediaBrowserService.getPlayer().isPlaying()));
        // the tapped item first, then the other items (Robolectric's AudioTrack takes a whole item at once)
        assertEquals("1001-a1", BaseMediaBrowserService.getPlayer().getCurrentPlaylist().get(0).getGuid());
        assertEquals(2, BaseMediaBrowserService.getPlayer().getCurrentPlaylist().size());
        // played: the position has left the start, or the next item is on (the position goes by the frames the
        // AudioTrack took, and Robolectric's takes a whole item at once: both items may be at their end already)
        assertTrue("position moves", AppStart.waitFor(15, () -> BaseMediaBrowserService.getPlayer().getPosition() > 0
                || !"1001-a1".equals(BaseMediaBrowserService.getPlayer().getCurrentItem().getGuid())));
        assertTrue(ContentServer.requests().stream().anyMatch(r -> r.startsWith("GET /p4paudio/files/1001-1.wav")));
    }
}

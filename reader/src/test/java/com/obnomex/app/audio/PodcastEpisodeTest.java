package com.obnomex.app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obnomex.audio.media.AudioPlayer;
import com.obnomex.audio.media.BaseMediaBrowserService;

import host.AppStart;
import host.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.contentserver.ContentServer;

/**
 * Podcast episodes: an episode asked for by its id that the service doesn't know yet (no audio url) is fetched
 * from the app data's "fazAudio" address (episode/&lt;id&gt;/) with its chapters, subscriptions and playlist, then
 * plays; the player's previous / next go from chapter to chapter.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastEpisodeTest extends WithContentServer {

    @Test
    public void anUnknownEpisodeIsRefreshedFromTheServerThenPlaysAndSkipsByChapters() throws Exception {
        System.setProperty("start.seconds", "3");
        Activity activity = AppStart.launchReturningUser();
        AppStart.waitFor(15, () -> MediaControllerCompat.getMediaController(activity) != null);
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);

        // as the player's episode list does (AudioPlayerFragment)
        controller.getTransportControls().playFromMediaId("4711", null);
        assertTrue("playing", AppStart.waitFor(15, () -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING));
        assertTrue(ContentServer.requests().stream().anyMatch(r -> r.startsWith("GET /fazaudio/episode/4711/")));
        assertTrue(ContentServer.requests().stream().anyMatch(r -> r.startsWith("GET /fazaudio/files/4711.mp3")));

        AudioPlayer player = BaseMediaBrowserService.getPlayer();
        FAZAudioItem episode = (FAZAudioItem) player.getCurrentItem();
        assertEquals("Der Tag: Haushalt und Winter", episode.getTitle().toString());
        assertEquals(3, episode.getChapters().size());
        assertEquals(1, episode.getSubscriptions().size());
        assertEquals(2, episode.getPlaylist().size());

        // next chapter (the notification's and the full player's button): Wirtschaft, from 10 s
        controller.getTransportControls().skipToNext();
        assertTrue("in the second chapter", AppStart.waitFor(5, () -> player.getPosition() >= 10000 && player.getPosition() < 20000));
        controller.getTransportControls().skipToPrevious();
        assertTrue("back in the first chapter", AppStart.waitFor(5, () -> player.getPosition() < 10000));
    }
}

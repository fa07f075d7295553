/*
 * Starts the app as a returning user, waits for MainActivity's media controller, plays episode
 * 4711 and then drives the player through the notification that playback posts. The notification
 * is read once while playing, so its five action indices follow the playing layout: previous
 * chapter, rewind, pause, forward, next chapter. The forward and previous-chapter buttons are
 * fired as their pending intents, then a becoming-noisy broadcast is sent, and last the delete
 * intent. Each step is checked by polling the player or the controller with AppStart.waitFor,
 * because the service acts on these intents only after the call returns.
 */
package com.obnomex.app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obnomex.audio.media.AudioPlayer;
import com.obnomex.audio.media.BaseMediaBrowserService;

import host.AppStart;
import host.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The media notification of a playing episode: its item and its buttons (chapter, rewind, pause, forward), which act
 * on the player through the media button receiver; dismissing it stops playback; headphones unplugged pause it.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaNotificationTest extends WithContentServer {

    @Test
    public void theNotificationShowsTheEpisodeItsButtonsActAndDismissingStops() throws Exception {
        System.setProperty("start.seconds", "3");
        Activity activity = AppStart.launchReturningUser();
        // The result of this wait is not asserted: if no controller comes, the next line yields
        // null and the first transport call throws.
        AppStart.waitFor(15, () -> MediaControllerCompat.getMediaController(activity) != null);
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        controller.getTransportControls().playFromMediaId("4711", null);
        // The notification appears only once playback of the episode has begun, so this wait also
        // covers the fetch of the unknown episode.
        assertTrue("notification", AppStart.waitFor(15, () -> !shadowOf(nm).getAllNotifications().isEmpty()));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Der Tag: Haushalt und Winter", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // playing, with chapters: previous chapter, rewind, pause, forward, next chapter
        assertEquals(5, n.actions.length);

        // The position is taken before the button is pressed, so the check is relative: from 1200
        // ms, forward must reach at least 16200 ms.
        AudioPlayer player = BaseMediaBrowserService.getPlayer();
        long position = player.getPosition();
        // Index 3 is forward in the playing layout; with pause shown instead of play, index 2 is
        // the pause button.
        n.actions[3].actionIntent.send();
        assertTrue("forward 15 s", AppStart.waitFor(5, () -> player.getPosition() >= position + 15000));
        // 12 s lies inside the second chapter, which starts at 10 s, so the window 12000 to 20000
        // confirms the seek before the chapter button is tried.
        controller.getTransportControls().seekTo(12000);
        assertTrue("in the second chapter", AppStart.waitFor(5, () -> player.getPosition() >= 12000 && player.getPosition() < 20000));
        // Index 0 is previous chapter: from 12 s it must land before 10 s, in the first chapter.
        n.actions[0].actionIntent.send();
        assertTrue("previous chapter", AppStart.waitFor(5, () -> player.getPosition() < 10000));

        // This is the system broadcast for audio output becoming noisy, such as unplugged
        // headphones; the service must pause on it.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertTrue("headphones unplugged: paused", AppStart.waitFor(5, () -> !player.isPlaying()));
        // Playback is resumed so that the dismissal below is shown to stop a playing player, not
        // one already paused.
        controller.getTransportControls().play();
        assertTrue(AppStart.waitFor(5, () -> player.isPlaying()));

        assertNotNull(n.deleteIntent);
        // The delete intent is what Android sends when the user swipes the notification away;
        // sending it here stands in for that swipe.
        n.deleteIntent.send();
        assertTrue("dismissed: stopped", AppStart.waitFor(5, () -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_STOPPED));
    }
}

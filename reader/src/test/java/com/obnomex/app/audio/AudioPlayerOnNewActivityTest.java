/*
 * Checks that a second MainActivity, launched while an episode plays, shows its player fragment at
 * once with the episode's title and a pause button that lies fully inside the window. The first
 * activity's media controller starts the episode by media id, and playback is confirmed through
 * the static player of BaseMediaBrowserService. Both activities' controllers must report the same
 * session token, so the new activity has attached to the running media session rather than a new
 * one.
 */
package com.obnomex.app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obnomex.audio.media.BaseMediaBrowserService;

import host.AppStart;
import host.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A MainActivity launched while an episode plays shows the player (AudioPlayerFragment) with the episode at once:
 * its media controller, connected to the app's one media service, gets the session's current metadata.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerOnNewActivityTest extends WithContentServer {

    @Test
    public void aMainActivityLaunchedWhileAnEpisodePlaysShowsThePlayer() throws Exception {
        System.setProperty("start.seconds", "3");
        Activity first = AppStart.launchReturningUser();
        // The media controller is attached asynchronously, so the test waits for it before sending
        // commands.
        AppStart.waitFor(15, () -> MediaControllerCompat.getMediaController(first) != null);
        MediaControllerCompat.getMediaController(first).getTransportControls().playFromMediaId("4711", null);
        assertTrue("playing", AppStart.waitFor(15, () -> BaseMediaBrowserService.getPlayer() != null
                && BaseMediaBrowserService.getPlayer().isPlaying()));

        // A second launch with the start intent creates a new MainActivity while the episode keeps
        // playing.
        Activity activity = AppStart.launch(AppStart.startIntent());
        View player = ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(id(activity, "audioPlayerFragment")).getView();
        assertTrue("player shown", AppStart.waitFor(15, player::isShown));
        assertEquals("Der Tag: Haushalt und Winter", ((TextView) player.findViewById(id(activity, "audio_titleTextView"))).getText().toString());
        View pause = player.findViewById(id(activity, "audio_miniPlayer_pauseButton"));
        // The pause button's screen position and size must fit within the decor view, so a button
        // laid out off the window fails; for example x 380 with width 48 passes only if the root
        // is at least 428 wide.
        int[] at = new int[2];
        pause.getLocationOnScreen(at);
        View root = activity.getWindow().getDecorView();
        assertTrue("its pause button on screen", pause.isShown() && pause.getWidth() > 0 && pause.getHeight() > 0
                && at[0] >= 0 && at[1] >= 0 && at[0] + pause.getWidth() <= root.getWidth() && at[1] + pause.getHeight() <= root.getHeight());
        assertEquals("one media session", MediaControllerCompat.getMediaController(first).getSessionToken(),
                MediaControllerCompat.getMediaController(activity).getSessionToken());
    }

    /**
     * Looks up view ids by resource name at runtime in the activity's package.
     */
    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}

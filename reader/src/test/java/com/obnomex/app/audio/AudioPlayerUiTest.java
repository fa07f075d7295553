/*
 * Exercises the player fragment of MainActivity through a full run: hidden until anything plays,
 * then shown with the title and duration once an episode starts by media id. Pause and play are
 * checked against the media controller's playback state, the maximized player's one list is
 * switched between chapters, episodes and subscriptions, the speed dialog's bar sets the player's
 * rate, and minimize and close follow. Views are found by resource name, and each click runs the
 * main looper once so its effects are posted before the next check.
 */
package com.obnomex.app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.audio.media.BaseMediaBrowserService;

import host.AppStart;
import host.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The player on MainActivity (AudioPlayerFragment above the tab bar): it shows itself with the playing episode's
 * title and duration, pauses and plays, maximizes to the full player with the episode's chapters, episodes and
 * subscriptions, changes the speed in its speed dialog, minimizes, and its close button stops playback and hides it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerUiTest extends WithContentServer {

    @Test
    public void thePlayerShowsTheEpisodeAndItsButtonsWork() throws Exception {
        System.setProperty("start.seconds", "3");
        Activity activity = AppStart.launchReturningUser();
        // The controller connects asynchronously, so the test waits for it before keeping a
        // reference.
        AppStart.waitFor(15, () -> MediaControllerCompat.getMediaController(activity) != null);
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        View player = ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(id(activity, "audioPlayerFragment")).getView();
        assertEquals("no player before anything plays", View.GONE, player.getVisibility());

        controller.getTransportControls().playFromMediaId("4711", null);
        // The player turns visible only once playback has begun, so the test polls for up to 15
        // seconds.
        assertTrue("player shown", AppStart.waitFor(15, () -> player.getVisibility() == View.VISIBLE));
        assertEquals("Der Tag: Haushalt und Winter", text(player, "audio_titleTextView"));
        // Only a non-empty duration is required, not a format.
        assertTrue("duration shown", text(player, "audio_durationTextView").length() > 0);

        // Playback state changes come back through the media session, so each is awaited rather
        // than read right after the click.
        click(player, "audio_miniPlayer_pauseButton");
        assertTrue("paused", AppStart.waitFor(5, () -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED));
        click(player, "audio_miniPlayer_playButton");
        assertTrue("playing", AppStart.waitFor(5, () -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING));

        click(player, "audio_maximizeButton");
        assertEquals(View.VISIBLE, player.findViewById(id(activity, "audio_fullPlayer")).getVisibility());
        // The full player reuses one RecyclerView for three lists; each button swaps its adapter
        // content, counted from the served data.
        RecyclerView items = player.findViewById(id(activity, "audio_fullPlayer_itemsRecyclerView"));
        click(player, "audio_fullPlayer_chaptersButton");
        assertEquals("chapters", 3, items.getAdapter().getItemCount());
        click(player, "audio_fullPlayer_episodesButton");
        assertEquals("episodes", 2, items.getAdapter().getItemCount());
        click(player, "audio_fullPlayer_subscriptionsButton");
        assertEquals("subscriptions", 1, items.getAdapter().getItemCount());

        click(player, "audio_playbackRateButton");
        AppStart.runLooper(1);
        // The speed dialog is a fragment found by its tag after the looper has run.
        androidx.fragment.app.Fragment speed = ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag("playerSpeedDialog");
        assertNotNull("speed dialog", speed);
        // the speed bar steps through p4p_audio_player_speed (0.75, 1, 1.25, 1.5, 2); the player takes the step let go on (the activity's controller sees the session's speed only when a later state comes, as timing allows)
        SeekBar bar = speed.getView().findViewById(id(activity, "p4p_audio_playerSpeed_seekBar"));
        // Progress 1 is the second step, 1x.
        assertEquals("1x at first", 1, bar.getProgress());
        // Progress 3 is the fourth step, 1.5.
        bar.setProgress(3);
        // setProgress does not call onStopTrackingTouch, and the player takes the speed only on
        // release, so the listener is called directly.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        AppStart.runLooper(1);
        // The rate is read from the service's player itself, exactly, with zero tolerance.
        assertEquals(1.5f, BaseMediaBrowserService.getPlayer().getPlaybackRate(), 0f);

        // Minimizing shows the mini player again.
        click(player, "audio_minimizeButton");
        assertEquals(View.VISIBLE, player.findViewById(id(activity, "audio_miniPlayer")).getVisibility());
        click(player, "audio_closeButton");
        // Close must bring the controller's state to stopped within 5 seconds.
        assertTrue("stopped", AppStart.waitFor(5, () -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_STOPPED));
    }

    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /**
     * The root's context is cast to Activity, which holds for views inflated in the activity.
     */
    private static String text(View root, String name) {
        return ((TextView) root.findViewById(id((Activity) root.getContext(), name))).getText().toString();
    }

    /**
     * Finds the view by name through the root's own resources and package, clicks it, and runs the
     * looper once so the click's posted work is done.
     */
    private static void click(View root, String name) throws Exception {
        root.findViewById(root.getResources().getIdentifier(name, "id", root.getContext().getPackageName())).performClick();
        AppStart.runLooper(1);
    }
}

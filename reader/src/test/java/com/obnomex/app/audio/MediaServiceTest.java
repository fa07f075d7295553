package com.obnomex.app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.session.MediaButtonReceiver;

import host.AppStart;
import host.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's media service: MainActivity's media browser connects to FAZMediaBrowserService at start, and the
 * receivers its notification names (media buttons, dismissal) are there.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaServiceTest extends WithContentServer {

    @Test
    public void mainActivityConnectsToTheMediaServiceAndItsReceiversAreDeclared() throws Exception {
        System.setProperty("start.seconds", "3");
        Activity activity = AppStart.launchReturningUser();
        // the service's binder holds it only weakly: a collection must not end the bound service
        System.gc();
        AppStart.waitFor(15, () -> MediaControllerCompat.getMediaController(activity) != null);
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        assertNotNull("media controller of MainActivity", controller);
        assertEquals(PlaybackStateCompat.STATE_NONE, controller.getPlaybackState().getState());

        Application app = RuntimeEnvironment.getApplication();
        assertNotNull("one media button receiver",
                MediaButtonReceiver.buildMediaButtonPendingIntent(app, PlaybackStateCompat.ACTION_PLAY_PAUSE));
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(
                new Intent(app, FAZNotificationDismissedReceiver.class), 0).size());
    }
}

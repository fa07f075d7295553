package com.obnomex.app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.obnomex.app.FAZMessagingService;
import com.obnomex.app.KioskFragment;
import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.app.ThemeSucheNavigationFragment;
import com.obnomex.p4p.core.App;

import host.AppStart;
import host.WithContentServer;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.contentserver.ContentServer;
import stubs.contentserver.PushServer;

/**
 * Push from the app's start: the messaging service registers its token with the chosen channels, a message posts
 * its notification whose tap opens MainActivity where it says, and an auto download push goes to the download
 * policy instead.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends WithContentServer {

    /** Hands the app's messaging service an intent, as the messaging SDK does. */
    private static void deliver(Intent intent) {
        Robolectric.buildService(FAZMessagingService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void tokenRegistersAndAPushIsShownAndTappedOrDownloads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = (MainActivity) AppStart.launchReturningUser();
        assertTrue(AppStart.waitFor(30, () -> activity.getCurrentFragment() instanceof KioskFragment));

        // a new token: registered at the push server, and the app data's group channels (on at the first start,
        // as notifications are on) sent with it
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "token-1"));
        String udid = App.get().p4pInstanceParams().getUDID();
        assertTrue(AppStart.waitFor(10, () -> PushServer.subscription(udid) != null));
        assertEquals("token-1", PushServer.registeredToken("net.faz.FAZAndroid"));
        Map<String, Object> subscription = PushServer.subscription(udid);
        assertEquals("token-1", subscription.get("token"));
        assertTrue(((List<?>) subscription.get("channels")).containsAll(List.of("100", "200")));

        // a topic-monitor push: one notification with the app's icon and sound
        deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("title", "Neuer Treffer")
                .putExtra("body", "Ein Artikel zu Ihrem Thema").putExtra("sound", "push.mp3").putExtra("tmgs_push", "1")
                .putExtra("action", "{\"trackId\":\"track-7\"}"));
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        assertTrue(AppStart.waitFor(10, () -> notifications.size() == 1));
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("Neuer Treffer", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.new_icon, n.getSmallIcon().getResId());
        assertTrue(app.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()).getSound().toString()
                .endsWith("/" + R.raw.pushsound));

        // its tap opens MainActivity on the topics page
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().visible().get();
        assertTrue(AppStart.waitFor(10, () -> opened.getCurrentFragment() instanceof ThemeSucheNavigationFragment));

        // an auto download push goes to the download policy, which takes it (auto download is off for a new user,
        // so it starts nothing): no notification
        deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("apps", "{\"content-available\":1}")
                .putExtra("title", "Neue Ausgabe").putExtra("action", "{\"download\":{\"pdfDocumentIds\":[1003]}}"));
        // and the marketing SDK's own (uninstall tracking) push is taken by the marketing stand-in first
        deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("title", "Hallo")
                .putExtra("localyticsUninstallTrackingPush", "true"));
        AppStart.runLooper(3);
        assertEquals(1, notifications.size());
    }
}

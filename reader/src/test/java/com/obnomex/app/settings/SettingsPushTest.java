package com.obnomex.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.obnomex.app.FAZApp;
import com.obnomex.app.FAZMessagingService;
import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.app.policies.FAZPushMessagesPolicy;
import com.obnomex.p4p.core.App;

import java.util.List;

import host.AppStart;
import host.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.contentserver.ContentServer;
import stubs.contentserver.PushServer;

/**
 * The push page, against the sample app data with its two group channels (parameter "pushGroupChannel"): at the start the app asks
 * the push server (pushServerUrl, https) for its push state and subscribes the groups' channels as notifications are
 * on; the page lists the groups with their switches, a switch turned off unsubscribes its channel, and push "off"
 * opens the system's notification settings of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPushTest extends WithContentServer {

    @Test
    public void pushPageListsTheGroupChannelsAndSwitchesThem() throws Exception {
        MainActivity activity = (MainActivity) AppStart.launchReturningUser();
        String appId = App.get().getAppConsts().APPLICATION_ID();
        assertTrue(ContentServer.requests().stream()
                .anyMatch(r -> r.startsWith("GET /p4p/push?opcode=getpushstate&appid=" + appId + "&newsstand=0&")));

        // the messaging service hands the app the device's token
        Robolectric.buildService(FAZMessagingService.class, new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                .putExtra("token", "token-1")).create().startCommand(0, 1);
        AppStart.runLooper(2);

        activity.findViewById(R.id.kiosk_settings).performClick();
        AppStart.runLooper(1);
        activity.findViewById(R.id.settings_push_button).performClick();
        AppStart.runLooper(1);

        RecyclerView groups = activity.findViewById(R.id.groups_recycler_view);
        assertEquals(2, groups.getChildCount());
        SwitchCompat fas = groups.getChildAt(1).findViewById(R.id.channel_switch);
        assertEquals("F.A.S.", fas.getText().toString());
        assertTrue("subscribed at the start", fas.isChecked());
        fas.performClick();
        AppStart.runLooper(1);
        FAZPushMessagesPolicy policy = (FAZPushMessagesPolicy) FAZApp.get().getPushMessagesPolicy();
        assertFalse(policy.getGroupPushState("200"));
        assertTrue(policy.getGroupPushState("100"));

        // the choice reaches the push server with the device's token
        String udid = App.get().p4pInstanceParams().getUDID();
        assertTrue(AppStart.waitFor(10, () -> PushServer.subscription(udid) != null
                && List.of("100").equals(PushServer.subscription(udid).get("channels"))));
        assertEquals("token-1", PushServer.subscription(udid).get("token"));
        assertEquals("token-1", PushServer.registeredToken(appId));

        ((TextView) activity.findViewById(R.id.view_left)).performClick();
        Intent system = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", system.getAction());
        assertEquals(activity.getPackageName(), system.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}

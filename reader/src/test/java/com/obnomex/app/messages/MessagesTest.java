package com.obnomex.app.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.obnomex.app.KioskFragment;
import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.app.WebViewDialogFragment;
import com.obnomex.p4p.core.App;

import host.AppStart;
import host.DataCopy;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.contentserver.ContentServer;
import stubs.contentserver.PushServer;

/**
 * After the init the app asks for the notification permission; once the app data turn them on, the hello and update
 * messages and the P4PLife in-app messages show in the in-app web view at the next start of a session, and an in-app
 * message shown is confirmed at the server. Only data from the cache bring the offline message.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    private static Path sData;

    @BeforeClass
    public static void startContentServer() throws Exception {
        sData = DataCopy.copySample();
        DataCopy.startContentServer(sData);
    }

    @AfterClass
    public static void stopContentServer() {
        AppStart.stopContentServer();
    }

    /** The web views shown (tag "modal"), newest last. */
    private static List<WebViewDialogFragment> webViews(MainActivity activity) {
        List<WebViewDialogFragment> shown = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof WebViewDialogFragment)
                shown.add((WebViewDialogFragment) f);
        return shown;
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()));
        } catch (java.io.IOException e) {
            return "";
        }
    }

    private static void closeAll(MainActivity activity) throws Exception {
        for (WebViewDialogFragment f : webViews(activity))
            f.dismiss();
        AppStart.runLooper(2); // the in-app messages wait a second between two
    }

    /** The user leaves the app and comes back: a new session, whose init loads the app data anew. */
    private static void leaveAndReturn(MainActivity activity) throws Exception {
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(activity);
        in.callActivityOnStop(activity);
        AppStart.runLooper(4); // the session ends 3 s after the last screen
        in.callActivityOnRestart(activity);
        in.callActivityOnStart(activity);
        in.callActivityOnResume(activity);
        ReflectionHelpers.callInstanceMethod(activity, "onPostResume"); // the fragments resume
    }

    @Test
    public void helloAndInappMessagesShowAfterTheInitAndAreConfirmed() throws Exception {
        Locale.setDefault(Locale.GERMANY); // the messages are in German
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false); // not allowed yet
        MainActivity activity = (MainActivity) AppStart.launchReturningUser();
        assertTrue(AppStart.waitFor(20, () -> activity.getCurrentFragment() instanceof KioskFragment));
        String udid = App.get().getUserIdPolicy().getUserId().udid;
        // the app asks for the notification permission once its data are in
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // the app data turn the messages on; the user comes back to the app
        Path appJson = sData.resolve("company/7/app.json");
        Files.writeString(appJson, Files.readString(appJson).replace("\"messageActive\": 0", "\"messageActive\": 1")
                .replace("\"inAppMsg\": false", "\"inAppMsg\": true"));
        leaveAndReturn(activity);
        assertTrue(AppStart.waitFor(20, () -> webViews(activity).size() == 2));

        // the hello message comes before the update message; the first in-app message (HTML) shows its own page
        WebViewDialogFragment hello = webViews(activity).stream().filter(f -> f.getArguments().containsKey("argContent")).findFirst().get();
        WebViewDialogFragment inapp = webViews(activity).stream().filter(f -> f.getArguments().containsKey("argUrl")).findFirst().get();
        assertTrue(hello.getArguments().getString("argContent").contains("(hello)"));
        assertEquals(activity.getString(R.string.mod_helloMsgHead), hello.getArguments().getString("argScreenName"));
        String file = inapp.getArguments().getString("argUrl");
        assertTrue(AppStart.waitFor(10, () -> read(new File(file.substring(7))).contains("(inappmsg-11)")));
        assertTrue(ContentServer.requests().stream().anyMatch(r -> r.startsWith("POST /p4plife/api/msg/inappmsg/get")));
        assertTrue(AppStart.waitFor(10, () -> PushServer.confirmedInappMessages(udid).equals(List.of("11"))));
        closeAll(activity);

        // the settings offer the hello message again (the update message counts as shown with it) and the next
        // in-app message (plain text)
        activity.findViewById(R.id.kiosk_settings).performClick();
        AppStart.runLooper(1);
        assertEquals(View.GONE, activity.findViewById(R.id.settings_update_msg).getVisibility());
        activity.findViewById(R.id.settings_hello_msg).performClick();
        AppStart.runLooper(1);
        assertTrue(webViews(activity).get(0).getArguments().getString("argContent").contains("(hello)"));
        closeAll(activity);
        activity.findViewById(R.id.settings_inapp_msg).performClick();
        AppStart.runLooper(1);
        assertTrue(webViews(activity).get(0).getArguments().getString("argContent").contains("Tablet"));
        assertTrue(AppStart.waitFor(10, () -> PushServer.confirmedInappMessages(udid).equals(List.of("11", "12"))));
        closeAll(activity);

        // the data came from the server: no word of offline data; left and reopened with no server, they come
        // from the cache and the app says so
        String offline = activity.getString(R.string.appLoadedFromCache);
        assertFalse(shown(offline));
        AppStart.stopContentServer();
        leaveAndReturn(activity);
        assertTrue(AppStart.waitFor(20, () -> shown(offline)));
    }

    private static boolean shown(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView text = d.findViewById(android.R.id.message);
            if (d.isShowing() && text != null && text.getText().toString().equals(message))
                return true;
        }
        return false;
    }
}

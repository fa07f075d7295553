package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.p4p.core.App;

import host.AppStart;
import host.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.contentserver.ContentServer;

/**
 * The app's start: the manifest's launcher, started with the content server running, boots FAZApp and shows
 * MainActivity with its splash first; once the app data, a user id and the access model are there (from the
 * server) the splash gives way to the kiosk.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends WithContentServer {

    @Test
    public void launcherBootsFAZAppAndShowsMainActivityWithSplashFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.obnomex.app.FAZApp", app.getClass().getName());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        assertEquals("com.obnomex.app.MainActivity", launch.getComponent().getClassName());

        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        AppStart.bindMediaBrowserServices();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).create();
        Activity activity = controller.get();
        View splash = activity.findViewById(app.getResources().getIdentifier("splashRoot", "id", app.getPackageName()));
        assertEquals("splash shown first", View.VISIBLE, splash.getVisibility());
        controller.start().postCreate(null).resume().visible();

        // the app data, user id and access model come from the server on background threads
        AppStart.waitFor(30, () -> splash.getVisibility() != View.VISIBLE);
        assertEquals("splash hidden once the app is set up", View.INVISIBLE, splash.getVisibility());

        // the kiosk tab shows the newest issue of each group the server lists, with its cover and buttons
        assertKioskGroup(activity, "kiosk_faz", "F.A.Z. 16.12.2026");
        assertKioskGroup(activity, "kiosk_fas", "F.A.S. 13.12.2026");

        // every source came from the server, the https-only bundle products too: no offline message
        assertTrue(ContentServer.requests().stream().anyMatch(r -> r.startsWith("GET /p4p/company/7/products.json")));
        assertFalse(App.get().getAppInitPolicy().isLoadedFromCache());
    }

    private static void assertKioskGroup(Activity activity, String groupId, String newestIssue) throws Exception {
        View group = activity.findViewById(id(groupId));
        assertEquals(View.VISIBLE, group.getVisibility());
        assertEquals(newestIssue, ((TextView) group.findViewById(id("issue_title"))).getText().toString());
        assertEquals(View.VISIBLE, group.findViewById(id("issue_grouped_button_pdf")).getVisibility());
        assertEquals(View.VISIBLE, group.findViewById(id("issue_btn_buy")).getVisibility());
        ImageView cover = group.findViewById(id("issue_cover"));
        AppStart.waitFor(10, () -> cover.getDrawable() != null);
        assertNotNull("cover loaded from the server", cover.getDrawable());
    }

    private static int id(String name) {
        Application app = RuntimeEnvironment.getApplication();
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }
}

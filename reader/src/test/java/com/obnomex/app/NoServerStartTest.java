/*
 * Checks the first start when no content server can be reached. Before any test, the base URL is
 * pointed at a local port with nothing listening. MainActivity is then built from the launcher
 * intent, and the test waits for an AlertDialog with the no-network message. Pressing that
 * dialog's positive button must leave the activity finishing.
 */
package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import host.AppStart;

import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The first start with no content server to reach and nothing cached: the app says it can't load its data, and its
 * button ends the session.
 */
@RunWith(RobolectricTestRunner.class)
public class NoServerStartTest {

    @BeforeClass
    public static void pointAtAPortNobodyListensOn() throws Exception {
        // ServerSocket(0) takes any free port, and closing it at the end of the try block frees
        // the port again, so unless another process binds it meanwhile, connections to it are
        // refused.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The property is set before the activity is built in the test, so the app's start already
        // sees this address.
        System.setProperty("reader.base.url", "http://127.0.0.1:" + port);
    }

    @Test
    public void firstStartWithoutServerSaysSoAndEndsTheSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.bindMediaBrowserServices();
        Activity activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // The error dialog shows only after the background load has failed, so the test polls for
        // up to 20 seconds before reading it.
        AppStart.waitFor(20, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.errorLoadingAppNoNetwork),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the looper once lets the click's posted work finish before the activity's
        // finishing state is checked.
        AppStart.runLooper(1);
        assertTrue(activity.isFinishing());
    }
}

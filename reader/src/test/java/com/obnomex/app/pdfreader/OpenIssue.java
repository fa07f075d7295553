package com.obnomex.app.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import host.AppStart;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


/**
 * The way of the PDF reader's tests into an issue, as a user goes it: the app's launcher shows the kiosk, the
 * newest F.A.Z.'s download button brings its zip from the content server, "Lesen" opens it in PdfActivity.
 */
abstract class OpenIssue {

    /**
     * Starts the content server on a copy of the sample data whose app data turns on the app's free mode
     * (parameter "aboFallback", FAZAboFallback), so that the new user may read the issues.
     */
    @BeforeClass
    public static void startServerInFreeMode() throws Exception {
        Path dir = host.DataCopy.freeMode();
        System.setProperty("contentserver.data", dir.toString());
        AppStart.startContentServer();
    }

    @AfterClass
    public static void stopContentServer() {
        AppStart.stopContentServer();
    }

    /** From the launcher: downloads the newest F.A.Z. in the kiosk and opens it; returns the PdfActivity. */
    static PdfActivity newestFaz() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        AppStart.bindMediaBrowserServices();
        com.obnomex.app.FAZApp.get().setOnboardingShown(); // a returning user: the onboarding is behind
        Activity main = Robolectric.buildActivity(Class.forName("com.obnomex.app.MainActivity").asSubclass(Activity.class),
                AppStart.startIntent()).setup().visible().get();
        View faz = main.findViewById(id("kiosk_faz"));
        View download = faz.findViewById(id("issue_btn_download"));
        assertTrue("download offered", AppStart.waitFor(30, download::isShown));
        download.performClick();
        View open = faz.findViewById(id("issue_btn_open"));
        assertTrue("\"Lesen\" once the zip is in", AppStart.waitFor(30, open::isShown));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        open.performClick();
        AppStart.runLooper(1);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the reader started", next);
        assertEquals(PdfActivity.class.getName(), next.getComponent().getClassName());
        PdfActivity pdf = Robolectric.buildActivity(PdfActivity.class, next).setup().visible().get();
        AppStart.runLooper(3);
        return pdf;
    }

    static int id(String name) {
        Application app = RuntimeEnvironment.getApplication();
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }
}

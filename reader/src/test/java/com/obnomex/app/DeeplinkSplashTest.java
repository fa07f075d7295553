package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import host.AppStart;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A start by a deeplink that is handled without a screen of its own ends its splash with the kiosk. */
@RunWith(RobolectricTestRunner.class)
public class DeeplinkSplashTest {

    @BeforeClass
    public static void startContentServer() throws Exception {
        AppStart.startContentServer();
    }

    @AfterClass
    public static void stopContentServer() {
        AppStart.stopContentServer();
    }

    @Test
    public void idfaDialogueDeeplinkReachesTheKiosk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("obnomex://IDFAdialogue")).setClass(app, MainActivity.class);
        FAZApp.get().setOnboardingShown(); // a returning user: the onboarding is behind
        MainActivity activity = (MainActivity) AppStart.launch(intent);
        assertTrue(AppStart.waitFor(20, () -> activity.getCurrentFragment() instanceof KioskFragment));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.splashRoot).getVisibility());
    }
}

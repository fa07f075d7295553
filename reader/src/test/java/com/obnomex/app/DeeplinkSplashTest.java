/*
 * Launches MainActivity with a VIEW intent carrying a deeplink, after marking the onboarding as
 * shown, and checks where the start ends once the splash is hidden. A link with no screen of its
 * own must end on the KioskFragment, and the bookmarks link on BookmarksNavigationFragment with
 * BookmarksFragment as its root child. Both tests run against the content server that
 * WithContentServer provides.
 */
package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import host.AppStart;
import host.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A start by a deeplink: one handled without a screen of its own ends its splash with the kiosk, the bookmarks link with its tab. */
@RunWith(RobolectricTestRunner.class)
public class DeeplinkSplashTest extends WithContentServer {

    @Test
    public void idfaDialogueDeeplinkReachesTheKiosk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setClass addresses MainActivity directly, without resolving the link through the package
        // manager.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("obnomex://IDFAdialogue")).setClass(app, MainActivity.class);
        FAZApp.get().setOnboardingShown(); // a returning user: the onboarding is behind
        MainActivity activity = (MainActivity) AppStart.launch(intent);
        // It waits for the kiosk first and then expects the splash to be hidden already.
        assertTrue(AppStart.waitFor(20, () -> activity.getCurrentFragment() instanceof KioskFragment));
        // The splash root must be exactly INVISIBLE; GONE would fail this check.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.splashRoot).getVisibility());
    }

    @Test
    public void bookmarksDeeplinkStartsTheAppOnTheBookmarks() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("obnomex://bookmarks")).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        FAZApp.get().setOnboardingShown();
        MainActivity activity = (MainActivity) AppStart.launch(intent);
        // The order is the reverse of the first test: it waits for the splash to hide, then
        // expects the bookmarks screen to be in place already.
        assertTrue(AppStart.waitFor(20, () -> activity.findViewById(R.id.splashRoot).getVisibility() == View.INVISIBLE));
        assertTrue(activity.getCurrentFragment() instanceof BookmarksNavigationFragment);
        // The bookmarks screen is a navigation container whose root child is found under the tag
        // "navigationRoot".
        assertTrue(activity.getCurrentFragment().getChildFragmentManager().findFragmentByTag("navigationRoot") instanceof BookmarksFragment);
    }
}

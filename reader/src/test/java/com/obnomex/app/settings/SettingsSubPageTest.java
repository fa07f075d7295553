/*
 * Checks that the kiosk's settings button opens the settings navigation and that tapping the app
 * id row shows the app id page as a visible child fragment of it.
 */
package com.obnomex.app.settings;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.obnomex.app.MainActivity;
import com.obnomex.app.R;

import host.AppStart;
import host.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** From the kiosk's settings button, a row of the settings root pushes its sub-page (with the push animations). */
@RunWith(RobolectricTestRunner.class)
public class SettingsSubPageTest extends WithContentServer {

    @Test
    public void settingsRootPushesTheAppIdPage() throws Exception {
        MainActivity activity = (MainActivity) AppStart.launchReturningUser();
        View settingsButton = activity.findViewById(R.id.kiosk_settings);
        assertNotNull("kiosk shown", settingsButton);
        settingsButton.performClick();
        AppStart.runLooper(1);
        assertTrue(activity.getCurrentFragment() instanceof SettingsNavigationFragment);

        activity.findViewById(R.id.settings_appid).performClick();
        AppStart.runLooper(1);
        // The sub-page lives in the navigation fragment's child fragment manager, tagged with its
        // class name, not in the activity's own manager.
        Fragment page = activity.getCurrentFragment().getChildFragmentManager()
                .findFragmentByTag(SettingsAppIdFragment.class.getName());
        assertNotNull("app id page pushed", page);
        assertTrue(page.isVisible());
    }
}

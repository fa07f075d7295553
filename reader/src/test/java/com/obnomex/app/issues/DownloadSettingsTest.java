/*
 * Opens the library of a returning user, taps its settings button and expects a visible
 * SettingsIssueDownloadFragment among the child fragments of the current fragment. It then taps
 * the auto-download and auto-delete description rows and checks that each switch goes from off to
 * on. For auto download, both the download policy and the push messages policy must report it.
 */
package com.obnomex.app.issues;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnomex.app.FAZApp;
import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.app.settings.SettingsIssueDownloadFragment;

import host.AppStart;
import host.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library's settings button opens the download settings; auto download and auto delete are switched on there. */
@RunWith(RobolectricTestRunner.class)
public class DownloadSettingsTest extends WithContentServer {

    @Test
    public void librarySettingsButtonOpensDownloadSettingsWhichSwitchAutoDownloadAndDelete() throws Exception {
        MainActivity activity = (MainActivity) AppStart.launchReturningUser();
        activity.findViewById(R.id.navLibrary).performClick();
        AppStart.runLooper(2);
        activity.findViewById(R.id.mydownloads_btn_settings).performClick();
        AppStart.runLooper(2);
        // The settings fragment is nested as a child of the current fragment; isVisible rules out
        // one that is only added.
        assertTrue(activity.getCurrentFragment().getChildFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof SettingsIssueDownloadFragment && f.isVisible()));

        // Both switches start off for this user, so each tap is checked as a change from false to
        // true.
        assertFalse(FAZApp.get().getDownloadPolicy().isAutoDownloadEnabled());
        activity.findViewById(R.id.prefs_auto_download_description).performClick();
        assertTrue(FAZApp.get().getDownloadPolicy().isAutoDownloadEnabled());
        // Turning on auto download must also set the push messages policy's auto-download state.
        assertTrue(FAZApp.get().getPushMessagesPolicy().getAutoDownloadState(activity));

        assertFalse(FAZApp.get().getDeleteObsoleteIssuesPolicy().oldIssuesAutoDeleteEnabled());
        activity.findViewById(R.id.prefs_auto_delete_description).performClick();
        assertTrue(FAZApp.get().getDeleteObsoleteIssuesPolicy().oldIssuesAutoDeleteEnabled());
    }
}

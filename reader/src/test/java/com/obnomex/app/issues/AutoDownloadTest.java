package com.obnomex.app.issues;

import static org.junit.Assert.assertTrue;

import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.IssueDir;

import host.AppStart;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.contentserver.ContentServer;

/**
 * Auto download: switched on in the download settings, an auto-download push (handed to the download policy as the
 * push policy hands it) refreshes the app data and starts AutoDownloadWorker through WorkManager, which downloads
 * the newest F.A.Z.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoDownloadTest extends FreeModeData {

    @Test
    public void pushDownloadsTheNewestIssueInTheBackground() throws Exception {
        MainActivity activity = (MainActivity) AppStart.launchReturningUser();
        activity.findViewById(R.id.navLibrary).performClick();
        AppStart.runLooper(2);
        activity.findViewById(R.id.mydownloads_btn_settings).performClick();
        AppStart.runLooper(2);
        activity.findViewById(R.id.prefs_auto_download_description).performClick();

        App.get().getDownloadPolicy().setMobileNetworkAllowed(true);
        // the device's network is up and validated (what WorkManager's network constraint reads)
        android.net.ConnectivityManager cm = App.get().getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        org.robolectric.Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        org.robolectric.Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        org.robolectric.Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        assertTrue(App.get().getDownloadPolicy().processPush("{\"download\":{\"pdfPlaceIds\":[1]}}", new HashMap<>()));
        Issue newest = App.get().getState().getPdfPlaces().findDocumentById(1003);
        assertTrue("downloaded by the worker", AppStart.waitFor(40, () -> newest.getDir().getStatus() == IssueDir.READY));
        assertTrue(ContentServer.requests().stream()
                .anyMatch(r -> r.startsWith("GET /pdf/published/company/7/pdfplace/1/files/1003/1003.zip")));
    }
}

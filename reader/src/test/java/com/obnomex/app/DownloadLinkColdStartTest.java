package com.obnomex.app;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.p4p.policies.userid.UserIdPolicy;

import host.AppStart;
import host.OwnData;
import host.WithContentServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A download link that starts the app (obnomex://download/faz/latest/epaper) comes before the issue list is loaded:
 * it is kept and processed once the app's start is done (the list, the app id and the access are in). The user
 * redeemed a coupon of the F.A.Z. on its app id (the registry's next one) before this start, so the newest F.A.Z. is
 * downloaded and the kiosk shows "Lesen".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class DownloadLinkColdStartTest extends WithContentServer {

    @BeforeClass // in place of WithContentServer's: the sample data with this test's coupon
    public static void startContentServer() throws Exception {
        OwnData.use("accounts.json", "{\"coupons\": [{\"code\": \"FAZGUT123\", \"payment\": {\"productId\": \"COUPON-FAZGUT12\","
                + " \"groupId\": 1, \"type\": \"abo\", \"days\": 30, \"dStart\": \"2026-12-01\", \"dEnd\": \"2027-12-31\"}}]}");
        AppStart.startContentServer();
    }

    @Test
    public void coldStartByTheLinkDownloadsTheNewestFAZ() throws Exception {
        AppStart.postToContentServer("/account/coupon", "coupon=FAZGUT123&udid=" + UserIdPolicy.getUdid() + "&appId=500001");
        FAZApp.get().setOnboardingShown();
        MainActivity activity = (MainActivity) AppStart.launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("obnomex://download/faz/latest/epaper")).setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
        Issue faz = App.get().getState().getPdfPlaces().findGroupById(1).getLatestDoc();
        assertTrue("downloaded", AppStart.waitFor(20, () -> faz.getDir().getStatus() == IssueDir.READY));
        AppStart.runLooper(1);
        AppStart.assertOnScreen(activity.findViewById(R.id.kiosk_faz).findViewById(R.id.issue_grouped_issue1).findViewById(R.id.issue_btn_open));
    }
}

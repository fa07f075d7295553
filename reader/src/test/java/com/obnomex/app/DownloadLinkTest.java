package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.obnomex.app.account.CouponTest;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.p4p.policies.storage.IssueDirEvent;

import host.AppStart;
import host.OwnData;
import host.WithContentServer;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.contentserver.ContentServer;

/**
 * The download link of the newest F.A.S. (obnomex://download/fas/latest/epaper): a new user owns nothing, so the
 * server answers the app's secure download (its app id sent along) with 204 and the app's download ends in its
 * error: no issue on disk, no "Lesen" in the kiosk. Once a coupon of this test's own data covers the F.A.S., the
 * same link downloads the issue and "Lesen" opens it; the digital edition's link of that day passes too.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadLinkTest extends WithContentServer {

    private static final String LINK = "obnomex://download/fas/latest/epaper";
    private final List<IssueDirEvent> mErrors = new CopyOnWriteArrayList<>();
    private final EvReceiver mDirEvents = (ev, o) -> !(o instanceof IssueDirEvent && ((IssueDirEvent) o).isError())
            || mErrors.add((IssueDirEvent) o);

    @BeforeClass // in place of WithContentServer's: the sample data with this test's own accounts
    public static void startContentServer() throws Exception {
        OwnData.use("accounts.json", "{\"coupons\": [{\"code\": \"FASGUT123\", \"payment\": {\"productId\": \"COUPON-FASGUT12\","
                + " \"groupId\": 2, \"type\": \"abo\", \"days\": 30, \"dStart\": \"2026-12-01\", \"dEnd\": \"2026-12-31\"}}]}");
        AppStart.startContentServer();
    }

    @Test
    public void linkIsRefusedToANewUserAndPassesWithACoupon() throws Exception {
        MainActivity activity = (MainActivity) AppStart.launchReturningUser();
        Issue fas = App.get().getState().getPdfPlaces().findGroupById(2).getLatestDoc();
        assertEquals(2002, fas.getId());
        DeeplinkTest.open(activity, "obnomex://profile/format/fas/epaper"); // the kiosk's F.A.S. card shows the e-paper
        View card = activity.findViewById(R.id.kiosk_fas).findViewById(R.id.issue_grouped_issue1);
        String appId = App.get().getUserIdPolicy().getUserId().appId;
        EV.register("evIssueDirUpdate", mDirEvents);

        DeeplinkTest.open(activity, LINK);
        assertTrue("the download's error", AppStart.waitFor(20, () -> mErrors.stream()
                .anyMatch(e -> e.getDir().getDirFile().equals(fas.getDir().getDirFile()))));
        assertTrue(ContentServer.requests().stream().anyMatch(r -> r.startsWith(
                "GET /pdf/published/company/7/pdfplace/2/files/2002/2002.zip?UDID=") && r.contains("&APPID=" + appId)));
        AppStart.runLooper(1);
        assertNotEquals(IssueDir.READY, fas.getDir().getStatus());
        assertFalse(new File(fas.getDir().getDirFile(), "2002.pdf").exists());
        assertFalse(card.findViewById(R.id.issue_btn_open).isShown());

        // the coupon page of the settings redeems this test's coupon of the F.A.S.
        activity.findViewById(R.id.kiosk_settings).performClick();
        AppStart.runLooper(1);
        activity.findViewById(R.id.settings_gutscheins).performClick();
        AppStart.runLooper(1);
        ((EditText) activity.findViewById(R.id.settings_gut_code)).setText("FASGUT123");
        activity.findViewById(R.id.settings_gut_send).performClick();
        assertTrue(AppStart.waitFor(10, () -> activity.getString(R.string.redeem_success).equals(CouponTest.message())));
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(fas.hasAccess());

        DeeplinkTest.open(activity, LINK);
        assertTrue("downloaded", AppStart.waitFor(20, () -> fas.getDir().getStatus() == IssueDir.READY));
        assertTrue(new File(fas.getDir().getDirFile(), "2002.pdf").isFile());
        AppStart.runLooper(1);
        View read = activity.findViewById(R.id.kiosk_fas).findViewById(R.id.issue_grouped_issue1).findViewById(R.id.issue_btn_open);
        assertTrue("\"Lesen\"", read.isShown());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        read.performClick();
        AppStart.runLooper(1);
        Intent reader = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the reader started", reader);
        assertEquals("com.obnomex.app.pdfreader.PdfActivity", reader.getComponent().getClassName());

        // the digital edition of that day: the coupon's F.A.S. abo covers it too, as the app's html abo takes it
        Issue digital = App.get().getState().getPdfPlaces().findDocumentById(5002);
        DeeplinkTest.open(activity, "obnomex://download/fas/latest/multimedia");
        assertTrue("digital edition downloaded", AppStart.waitFor(20, () -> digital.getDir().getStatus() == IssueDir.READY));
    }
}

package com.obnomex.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.obnomex.app.FAZApp;
import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.IssueDir;

import host.AppStart;
import host.OwnData;
import host.WithContentServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.contentserver.ContentServer;

/**
 * A new user of an app whose F.A.S. group offers a 7-day trial (this test's own data: the probe product and the
 * payments server's trial) gets it activated at the start, with the trial message; the trial covers the group's
 * newest issue (13.12., the one the app asked it for, released before the trial's day): the kiosk offers its
 * download, the server serves it and "Lesen" follows. The F.A.Z. stays locked, and no free mode is on. The sample
 * data offers no trial (the other tests find every issue locked).
 */
@RunWith(RobolectricTestRunner.class)
public class TrialTest extends WithContentServer {

    @BeforeClass // in place of WithContentServer's: the sample data with this test's own accounts
    public static void startContentServer() throws Exception {
        String places = new String(Files.readAllBytes(new File(ContentServer.sampleDataDir(), "company/7/pdfplaces.json").toPath()),
                StandardCharsets.UTF_8)
                .replace("\"uniqueKey\": \"FAS\", \"externalAboId\": \"2\", \"probeAboDays\": 0",
                        "\"uniqueKey\": \"FAS\", \"externalAboId\": \"2\", \"probeAboDays\": 7")
                .replace("{ \"productId\": \"fas.abo.30\"",
                        "{ \"productId\": \"probeAbo.fas.7\", \"available\": 1, \"subscriptionPeriod\": 7 }, { \"productId\": \"fas.abo.30\"");
        OwnData.use("company/7/pdfplaces.json", places,
                "accounts.json", "{\"trials\": [{\"productId\": \"probeAbo.fas.7\", \"days\": 7}]}");
        AppStart.startContentServer();
    }

    @Test
    public void trialIsActivatedWithItsMessageAndOpensItsGroupsNewestIssue() throws Exception {
        FAZApp.get().setOnboardingShown(); // a returning user whose kiosk shows the F.A.S. as e-paper
        MainActivity activity = (MainActivity) AppStart.launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("obnomex://profile/format/fas/epaper")).setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertTrue("trial message", AppStart.waitFor(30, () -> "Ihr Probeabo endet in 7 Tagen.".equals(message())));
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(ContentServer.requests().stream().anyMatch(r -> r.startsWith("POST /account/trial")));
        Issue faz = App.get().getState().getPdfPlaces().findGroupById(1).getLatestDoc();
        Issue fas = App.get().getState().getPdfPlaces().findGroupById(2).getLatestDoc();
        assertEquals(2002, fas.getId());
        assertTrue(fas.hasAccess());
        assertFalse(faz.hasAccess());
        assertFalse(FAZApp.get().getAccessPolicy().isFreeMode());

        AppStart.runLooper(1);
        View card = activity.findViewById(R.id.kiosk_fas).findViewById(R.id.issue_grouped_issue1);
        assertFalse("no \"Ausgabe kaufen\"", card.findViewById(R.id.issue_btn_buy).isShown());
        View download = card.findViewById(R.id.issue_btn_download);
        assertTrue(download.isShown());
        download.performClick();
        assertTrue("downloaded", AppStart.waitFor(20, () -> fas.getDir().getStatus() == IssueDir.READY));
        AppStart.runLooper(1);
        assertTrue("\"Lesen\"", card.findViewById(R.id.issue_btn_open).isShown());
    }

    private static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing())
            return null;
        TextView t = d.findViewById(android.R.id.message);
        return t == null ? null : t.getText().toString();
    }
}

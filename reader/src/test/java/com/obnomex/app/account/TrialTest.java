package com.obnomex.app.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.obnomex.app.FAZApp;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;

import host.AppStart;
import host.OwnData;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.contentserver.ContentServer;

/**
 * A new user of an app whose F.A.Z. group offers a 14-day trial (this test's own data: the probe product and the
 * payments server's trial) gets it activated at the start, with the trial message; the F.A.Z. opens up, the
 * F.A.S. stays locked, and no free mode is on. The sample data offers no trial (the other tests find every issue
 * locked).
 */
@RunWith(RobolectricTestRunner.class)
public class TrialTest {

    @BeforeClass
    public static void startContentServer() throws Exception {
        String places = new String(Files.readAllBytes(new File(ContentServer.sampleDataDir(), "company/7/pdfplaces.json").toPath()),
                StandardCharsets.UTF_8)
                .replaceFirst("\"probeAboDays\": 0", "\"probeAboDays\": 14")
                .replaceFirst("\\{\\s*\"productId\": \"faz.abo.30\"",
                        "{ \"productId\": \"probeAbo.faz.14\", \"available\": 1, \"subscriptionPeriod\": 14 }, $0");
        OwnData.use("company/7/pdfplaces.json", places,
                "accounts.json", "{\"trials\": [{\"productId\": \"probeAbo.faz.14\", \"days\": 14}]}");
        AppStart.startContentServer();
    }

    @AfterClass
    public static void stopContentServer() {
        AppStart.stopContentServer();
        System.clearProperty("contentserver.data");
    }

    @Test
    public void trialIsActivatedWithItsMessageForItsGroupOnly() throws Exception {
        AppStart.launchReturningUser();
        assertTrue("trial message", AppStart.waitFor(30, () -> "Ihr Probeabo endet in 14 Tagen.".equals(message())));
        assertTrue(ContentServer.requests().stream().anyMatch(r -> r.startsWith("POST /account/trial")));
        Issue faz = App.get().getState().getPdfPlaces().findGroupById(1).getLatestDoc();
        Issue fas = App.get().getState().getPdfPlaces().findGroupById(2).getLatestDoc();
        assertTrue(faz.hasAccess());
        assertFalse(fas.hasAccess());
        assertFalse(FAZApp.get().getAccessPolicy().isFreeMode());
    }

    private static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing())
            return null;
        TextView t = d.findViewById(android.R.id.message);
        return t == null ? null : t.getText().toString();
    }
}

package com.obnomex.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.app.pdfreader.PdfActivity;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.IssueDir;

import host.AppStart;
import host.OwnData;
import host.WithContentServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A print emergency code of the F.A.Z. (this test's own, since the newest issue's day) on the settings' coupon page:
 * the server keeps its abo for the device, so the app downloads the issue of that day (the secure download is on)
 * and opens it in the reader with its pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PrintCodeTest extends WithContentServer {

    @BeforeClass // in place of WithContentServer's: the sample data with this test's print code
    public static void startContentServer() throws Exception {
        OwnData.use("accounts.json", "{\"printCodes\": [{\"code\": \"HAVARIE-FAZ-0412\","
                + " \"abos\": [{\"pdfplaceId\": \"1\", \"since\": \"2026-12-16\"}]}]}");
        AppStart.startContentServer();
    }

    @Test
    public void printCodeDownloadsAndOpensTheIssueOfItsDay() throws Exception {
        MainActivity activity = (MainActivity) AppStart.launchReturningUser();
        activity.findViewById(R.id.kiosk_settings).performClick();
        AppStart.runLooper(1);
        activity.findViewById(R.id.settings_gutscheins).performClick();
        AppStart.runLooper(1);
        ((EditText) activity.findViewById(R.id.settings_code_code)).setText("HAVARIE-FAZ-0412");
        AppStart.assertOnScreen(activity.findViewById(R.id.settings_code_send));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        activity.findViewById(R.id.settings_code_send).performClick();

        Issue faz = App.get().getState().getPdfPlaces().findDocumentById(1003);
        assertTrue("downloaded", AppStart.waitFor(20, () -> faz.getDir().getStatus() == IssueDir.READY));
        AppStart.runLooper(1);
        Intent reader = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PdfActivity pdf = Robolectric.buildActivity(PdfActivity.class, reader).setup().visible().get();
        AppStart.runLooper(2);
        assertEquals(5, ((ViewPager) pdf.findViewById(R.id.viewpager)).getAdapter().getCount()); // four pages and the ad
    }
}

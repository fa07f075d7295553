/*
 * Drives a returning user through the settings' login page with the print-subscriber option and
 * checks that the account served by the content server unlocks group 1's newest issue. After the
 * success popup is closed and the settings are left, the kiosk card's download button fetches the
 * issue, its PDF lands in the issue's directory, and the open button starts the reader. Every step
 * runs on Robolectric's main looper, so each click is followed by runLooper or waitFor before the
 * next view is looked up, and the activity started by the open button is built by hand from its
 * recorded intent.
 */
package com.obnomex.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.app.AlertPopupFragment;
import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.app.pdfreader.PdfActivity;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.IssueDir;

import host.AppStart;
import host.OwnData;
import host.WithContentServer;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A print subscriber of the F.A.Z. (this test's own print account) logs in from the settings' login page with
 * customer number and user name: the server keeps the abo for the device, so the newest F.A.Z. downloads from the
 * kiosk (the secure download is on) and "Lesen" opens it in the reader with its pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PrintLoginTest extends WithContentServer {

    @BeforeClass // in place of WithContentServer's: the sample data with this test's print account
    public static void startContentServer() throws Exception {
        // The accounts data is set up before the server starts, so the started server has it; the
        // customer code and user name here are exactly what the two login fields get below, and
        // the single abo names pdfplace 1, which is why group 1's issue unlocks.
        OwnData.use("accounts.json", "{\"printAccounts\": [{\"customerCode\": \"K-44120\", \"username\": \"druckleserin\","
                + " \"abos\": [{\"pdfplaceId\": \"1\", \"since\": \"2020-01-01\"}]}]}");
        AppStart.startContentServer();
    }

    @Test
    public void printLoginDownloadsAndOpensTheNewestFAZ() throws Exception {
        // The kiosk's settings button opens the settings, and their login entry opens the login
        // page as the fragment tagged "modal".
        MainActivity activity = (MainActivity) AppStart.launchReturningUser();
        activity.findViewById(R.id.kiosk_settings).performClick();
        AppStart.runLooper(1);
        activity.findViewById(R.id.settings_login).performClick();
        AppStart.runLooper(1);
        // The login page's views belong to the modal fragment, so they are looked up in its own
        // view rather than in the activity's.
        View page = activity.getSupportFragmentManager().findFragmentByTag("modal").getView();
        // The print option is chosen first; the login field then takes the account's customer code
        // and the password field its user name.
        page.findViewById(R.id.login_print_abo_btn).performClick();
        ((EditText) page.findViewById(R.id.policy_loginPopup_loginEdit)).setText("K-44120");
        ((EditText) page.findViewById(R.id.policy_loginPopup_passEdit)).setText("druckleserin");
        page.findViewById(R.id.policy_loginPopup_loginBtn).performClick();
        // The success popup replaces the login page under the same "modal" tag, so polling for an
        // AlertPopupFragment there, for up to 10 seconds, is how the test knows the login went
        // through.
        assertTrue("success popup", AppStart.waitFor(10, () ->
                activity.getSupportFragmentManager().findFragmentByTag("modal") instanceof AlertPopupFragment));
        // Closing the popup and then the settings navigation brings the kiosk back, where the card
        // for the issue is found.
        activity.getSupportFragmentManager().findFragmentByTag("modal").getView().findViewById(R.id.close_red_btn).performClick();
        activity.findViewById(R.id.fragment_settings_navigation_close).performClick();
        AppStart.runLooper(1);

        // The latest document of group 1 is the issue that the kiosk's first grouped card shows;
        // its directory status is polled below to tell when the download is done.
        Issue faz = App.get().getState().getPdfPlaces().findGroupById(1).getLatestDoc();
        View card = activity.findViewById(R.id.kiosk_faz).findViewById(R.id.issue_grouped_issue1);
        AppStart.assertOnScreen(card.findViewById(R.id.issue_btn_download));
        card.findViewById(R.id.issue_btn_download).performClick();
        assertTrue("downloaded", AppStart.waitFor(20, () -> faz.getDir().getStatus() == IssueDir.READY));
        // The downloaded PDF is stored in the issue's directory under the document id, 1003.
        assertTrue(new File(faz.getDir().getDirFile(), "1003.pdf").isFile());
        AppStart.runLooper(1);
        AppStart.assertOnScreen(card.findViewById(R.id.issue_btn_open));
        // Earlier started activities are cleared so that getNextStartedActivity below returns the
        // intent sent by the open button.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        card.findViewById(R.id.issue_btn_open).performClick();
        AppStart.runLooper(1);
        Intent reader = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Robolectric records the reader's intent but does not start the activity, so PdfActivity
        // is built from that intent, set up and made visible so that its pager gets its adapter.
        PdfActivity pdf = Robolectric.buildActivity(PdfActivity.class, reader).setup().visible().get();
        AppStart.runLooper(2);
        assertEquals(5, ((ViewPager) pdf.findViewById(R.id.viewpager)).getAdapter().getCount()); // four pages and the ad
    }
}

package com.obnomex.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.MainActivity;
import com.obnomex.app.R;

import host.AppStart;
import host.OwnData;
import host.WithContentServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.contentserver.ContentServer;

/**
 * A F.A.Z. subscriber (this test's own data) whose account already has two sessions on other devices, at the
 * sample's limit of two (MultiSessLimit FAZorFAS): after the login, opening the downloaded issue shows the session
 * wall with its offers, FAQ and upgrade link; ending the oldest session there confirms it, makes this device's
 * session, and the issue opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionWallTest extends WithContentServer {

    @BeforeClass // in place of WithContentServer's: the sample data with this test's own accounts
    public static void startContentServer() throws Exception {
        OwnData.use("accounts.json", "{\"accounts\": [{\"username\": \"abonnent@example.invalid\", \"password\": \"abo-5678\","
                + " \"abos\": [{\"pdfplaceId\": \"1\"}], \"sessions\": ["
                + "{\"id\": \"s-old\", \"os\": \"Windows\", \"browser\": \"Firefox\", \"lastActivity\": \"2026-12-01T08:00:00Z\"},"
                + "{\"id\": \"s-new\", \"os\": \"iOS\", \"browser\": \"App\", \"isAppSession\": true, \"lastActivity\": \"2026-12-15T08:00:00Z\"}]}]}");
        AppStart.startContentServer();
    }

    /** Logs the subscriber in and opens the newest F.A.Z.: the session wall shows; returns the kiosk's card. */
    static View showWall(MainActivity activity) throws Exception {
        activity.findViewById(R.id.kiosk_settings).performClick();
        AppStart.runLooper(1);
        activity.findViewById(R.id.settings_login).performClick();
        AppStart.runLooper(1);
        View login = activity.getSupportFragmentManager().findFragmentByTag("modal").getView();
        ((EditText) login.findViewById(R.id.policy_loginPopup_loginEdit)).setText("abonnent@example.invalid");
        ((EditText) login.findViewById(R.id.policy_loginPopup_passEdit)).setText("abo-5678");
        login.findViewById(R.id.policy_loginPopup_loginBtn).performClick();
        assertTrue(AppStart.waitFor(10, () -> ContentServer.requests().stream().anyMatch(r -> r.startsWith("GET /account/multisession/sessions?t="))));
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("modal")).dismiss();
        activity.findViewById(R.id.navKiosk).performClick();
        AppStart.runLooper(1);

        View faz = activity.findViewById(R.id.kiosk_faz);
        faz.findViewById(R.id.issue_btn_download).performClick();
        // once downloaded, the issue opens by itself: past the limit, the wall shows instead
        assertTrue("session wall", AppStart.waitFor(30, () -> activity.getSupportFragmentManager().findFragmentByTag("sessionWall") != null));
        AppStart.runLooper(1);
        return faz;
    }

    @Test
    public void sessionLimitShowsTheWallAndEndingASessionOpensTheIssue() throws Exception {
        MainActivity activity = (MainActivity) AppStart.launchReturningUser();
        View faz = showWall(activity);
        DialogFragment wall = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("sessionWall");
        assertNotNull("session wall", wall);
        View w = wall.getView();
        assertEquals(3, ((RecyclerView) w.findViewById(R.id.offers_list)).getAdapter().getItemCount());
        assertTrue(((RecyclerView) w.findViewById(R.id.questions_list)).getAdapter().getItemCount() > 0);
        assertEquals(activity.getString(R.string.text_get_and), ((TextView) w.findViewById(R.id.packet_button)).getText().toString());
        assertTrue(((TextView) w.findViewById(R.id.oldest_session_description)).getText().toString().contains("Windows"));

        w.findViewById(R.id.delete_oldest_session_button).performClick();
        assertTrue("confirmation", AppStart.waitFor(10, () -> activity.getSupportFragmentManager().findFragmentByTag("confirmation") != null));
        assertTrue(ContentServer.requests().contains("DELETE /account/multisession/session/s-old"));
        assertTrue(AppStart.waitFor(10, () -> ContentServer.requests().stream().anyMatch(r -> r.startsWith("POST /account/multisession/user-access?t="))));
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("confirmation")).dismiss();
        AppStart.runLooper(2);

        faz.findViewById(R.id.issue_btn_open).performClick();
        AppStart.runLooper(2);
        androidx.fragment.app.Fragment again = activity.getSupportFragmentManager().findFragmentByTag("sessionWall");
        assertTrue("no wall now", again == null || !again.isAdded());
        assertNotNull("reader started", org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity());
    }
}

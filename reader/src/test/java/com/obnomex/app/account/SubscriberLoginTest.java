/*
 * Opens MainActivity through the login deeplink, logs in a subscriber from this test's accounts
 * data and checks the effects on the app's policies. Before the login, group 1's newest issue has
 * no access; after it, the server has received the abo post, the first valid external abo's SSO id
 * hash is the user id's SSO id, an SSO state event with TRUE has arrived, and group 1 is open
 * while group 2 stays locked. The settings then hide the login entry, and their logout brings it
 * back and removes the access again.
 */
package com.obnomex.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.obnomex.app.AlertPopupFragment;
import com.obnomex.app.LoginFragment;
import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.app.model.FAZExternalAbo;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;

import com.obnomex.app.FAZApp;

import host.AppStart;
import host.OwnData;
import host.WithContentServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.contentserver.ContentServer;

/**
 * The login deeplink opens the login page; a subscriber of the F.A.Z. (in this test's own data) logs in: the
 * success popup shows, the account's SSO id becomes the user's, F.A.Z. issues open up and F.A.S. ones stay
 * locked; the settings then offer the logout, which locks the F.A.Z. again.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriberLoginTest extends WithContentServer {

    /**
     * Holds the payload of every SSO state event received by this test instance, in arrival order.
     */
    private final List<Object> mSsoEvents = new ArrayList<>();
    /**
     * The receiver only records payloads; the assertions read them after the login.
     */
    private final EvReceiver mSso = (ev, o) -> mSsoEvents.add(o);

    @BeforeClass // in place of WithContentServer's: the sample data with this test's own accounts
    public static void startContentServer() throws Exception {
        OwnData.use("accounts.json", "{\"accounts\": [{\"username\": \"abonnent@example.invalid\", \"password\": \"abo-5678\","
                + " \"abos\": [{\"pdfplaceId\": \"1\", \"since\": \"2020-01-01\"}]}]}");
        AppStart.startContentServer();
    }

    @Test
    public void loginDeeplinkLogsInASubscriberAndLogoutLocksAgain() throws Exception {
        Intent deeplink = new Intent(Intent.ACTION_VIEW, Uri.parse("obnomex://login"))
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        FAZApp.get().setOnboardingShown(); // a returning user: the onboarding is behind
        // An explicit MainActivity intent with the login URI opens the login page as the "modal"
        // fragment right at launch, with no clicks.
        MainActivity activity = (MainActivity) AppStart.launch(deeplink);
        LoginFragment login = (LoginFragment) activity.getSupportFragmentManager().findFragmentByTag("modal");
        View page = login.getView();
        // Groups 1 and 2 are looked up before the login so the same Issue objects can be checked
        // before and after it.
        Issue faz = App.get().getState().getPdfPlaces().findGroupById(1).getLatestDoc();
        Issue fas = App.get().getState().getPdfPlaces().findGroupById(2).getLatestDoc();
        assertFalse(App.get().getAccessPolicy().hasDocAccess(faz));

        // The receiver is registered before the login click so that the event fired during the
        // login is caught.
        EV.register("evSsoStateChanged", mSso);
        ((EditText) page.findViewById(R.id.policy_loginPopup_loginEdit)).setText("abonnent@example.invalid");
        ((EditText) page.findViewById(R.id.policy_loginPopup_passEdit)).setText("abo-5678");
        page.findViewById(R.id.policy_loginPopup_loginBtn).performClick();
        assertTrue("success popup", AppStart.waitFor(10, () ->
                activity.getSupportFragmentManager().findFragmentByTag("modal") instanceof AlertPopupFragment));
        // The content server logs each request as method and path, so a prefix match shows the app
        // posted the abo after the login.
        assertTrue(ContentServer.requests().stream().anyMatch(r -> r.startsWith("POST /account/abo")));
        FAZExternalAbo abo = (FAZExternalAbo) App.get().getAccessPolicy().getFirstValidExternalAbo();
        // The user id's SSO id must match the hash held by the abo the login brought.
        assertEquals(abo.getCurrentSsoIDHash(), App.get().getUserIdPolicy().getUserId().p4pSsoId);
        assertTrue(mSsoEvents.contains(Boolean.TRUE));
        assertTrue(App.get().getAccessPolicy().hasDocAccess(faz));
        // The account's abos name only pdfplace 1, so group 2's issue stays locked.
        assertFalse(App.get().getAccessPolicy().hasDocAccess(fas));

        activity.getSupportFragmentManager().findFragmentByTag("modal").getView().findViewById(R.id.close_red_btn).performClick();
        activity.findViewById(R.id.kiosk_settings).performClick();
        AppStart.runLooper(1);
        // While logged in, the settings hide their login entry.
        assertEquals(View.GONE, activity.findViewById(R.id.settings_login).getVisibility());
        activity.findViewById(R.id.settings_logout).performClick();
        // The logout finishes asynchronously; the login entry turning visible again, within 5
        // seconds, marks its end.
        assertTrue("logged out", AppStart.waitFor(5, () -> activity.findViewById(R.id.settings_login).getVisibility() == View.VISIBLE));
        assertFalse(App.get().getAccessPolicy().hasDocAccess(faz));
    }
}

/*
 * Walks the login page opened from the settings' login row and uses ContentServer's request log to
 * tell which checks reached the server. An empty submit shows the error line with no POST to
 * /account/abo. A wrong password is posted, and the error line, hidden at the click, comes back.
 * The right password opens AlertWithLinksPopupFragment but grants no FAZExternalAbo. After that
 * popup is closed, the print form sends customer number and user name as a GET to printabo and
 * shows the error line again.
 */
package com.obnomex.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.obnomex.app.AlertWithLinksPopupFragment;
import com.obnomex.app.FAZApp;
import com.obnomex.app.LoginFragment;
import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.app.model.FAZExternalAbo;
import com.obnomex.p4p.core.App;

import host.AppStart;
import host.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.contentserver.ContentServer;

/**
 * From the kiosk's settings, the login row opens the login page: an empty field and a wrong password give its
 * error line; the sample account (which holds no subscription) logs in and gets the "no subscription" popup; a
 * print customer the server doesn't know gets the error line.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends WithContentServer {

    @Test
    public void settingsLoginChecksTheAccountAtTheServer() throws Exception {
        MainActivity activity = (MainActivity) AppStart.launchReturningUser();
        // auto login (fazAutoLoginUrl) was asked at the start and grants nothing to this device
        assertTrue(ContentServer.requests().stream().anyMatch(r -> r.startsWith("GET /account/autologin?udid=")));
        // isAutoLogin being false shows that the start's auto login gave this device nothing, so
        // any later access would have to come from the login page.
        assertFalse(FAZApp.get().getAccessPolicy().isAutoLogin());
        activity.findViewById(R.id.kiosk_settings).performClick();
        AppStart.runLooper(1);
        activity.findViewById(R.id.settings_login).performClick();
        AppStart.runLooper(1);
        // Modal pages are found by the fragment tag "modal". The same tag is reused for the
        // no-subscription popup and for the reopened login page, so each lookup returns whatever
        // is in front at that moment.
        Fragment login = activity.getSupportFragmentManager().findFragmentByTag("modal");
        assertTrue(login instanceof LoginFragment);
        View page = login.getView();
        View error = page.findViewById(R.id.policy_loginPopup_loginInfo);
        EditText user = page.findViewById(R.id.policy_loginPopup_loginEdit);
        EditText pass = page.findViewById(R.id.policy_loginPopup_passEdit);

        page.findViewById(R.id.policy_loginPopup_loginBtn).performClick();
        // The empty-field check runs on the device and at once: there is no wait and no request.
        assertEquals("empty fields", View.VISIBLE, error.getVisibility());
        assertFalse(ContentServer.requests().stream().anyMatch(r -> r.startsWith("POST /account/abo")));

        user.setText("leser@example.invalid");
        pass.setText("falsch");
        page.findViewById(R.id.policy_loginPopup_loginBtn).performClick();
        // Right after the click, before the server answers, the error line is GONE, so starting a
        // request clears it. The wait then catches the refusal from the server.
        assertEquals(View.GONE, error.getVisibility());
        assertTrue("wrong password", AppStart.waitFor(10, () -> error.getVisibility() == View.VISIBLE));
        assertTrue(ContentServer.requests().stream().anyMatch(r -> r.startsWith("POST /account/abo")));

        pass.setText("lesen-1234");
        page.findViewById(R.id.policy_loginPopup_loginBtn).performClick();
        assertTrue("no-subscription popup", AppStart.waitFor(10, () ->
                activity.getSupportFragmentManager().findFragmentByTag("modal") instanceof AlertWithLinksPopupFragment));
        assertEquals(View.GONE, error.getVisibility());
        // The login was accepted, yet the first valid external abo is not a FAZExternalAbo, so no
        // subscription was added.
        assertFalse("nothing granted", App.get().getAccessPolicy().getFirstValidExternalAbo() instanceof FAZExternalAbo);

        // the print subscription login (PrintAboEnabled): customer number and user name, checked at PrintAboUrl
        activity.getSupportFragmentManager().findFragmentByTag("modal").getView().findViewById(R.id.close_red_btn).performClick();
        // The popup's close button has been pressed just before, and the login row now opens the
        // login page afresh.
        activity.findViewById(R.id.settings_login).performClick();
        AppStart.runLooper(1);
        View print = activity.getSupportFragmentManager().findFragmentByTag("modal").getView();
        // This button switches the same page to the print form. The user field's hint becomes
        // "Kundennummer", and the two fields now take the customer number and the user name.
        print.findViewById(R.id.login_print_abo_btn).performClick();
        EditText code = print.findViewById(R.id.policy_loginPopup_loginEdit);
        assertEquals("Kundennummer", code.getHint().toString());
        code.setText("4711");
        ((EditText) print.findViewById(R.id.policy_loginPopup_passEdit)).setText("leser");
        print.findViewById(R.id.policy_loginPopup_loginBtn).performClick();
        assertTrue("unknown print customer", AppStart.waitFor(10, () ->
                print.findViewById(R.id.policy_loginPopup_loginInfo).getVisibility() == View.VISIBLE));
        // The logged request shows both fields sent as the username and password query parameters,
        // next to the applicationId.
        assertTrue(ContentServer.requests().stream().anyMatch(r -> r.startsWith("GET /account/printabo?applicationId=com.obnomex.faz&username=4711&password=leser")));
    }
}

/*
 * Drives the coupon page reached from the kiosk's settings and checks each server call in
 * ContentServer's request log. First, a simulated switch to Wi-Fi must cause a fresh auto-login
 * request. Then a 7-character code gets the refusal message with no POST sent, and a 9-character
 * code is posted and gets the invalid-code message. Last, an emergency print code goes out as a
 * GET to printcode and ends in the until_failure message. The static message() helper reads the
 * text of the latest showing dialog and is also used by DownloadLinkTest.
 */
package com.obnomex.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obnomex.app.MainActivity;
import com.obnomex.app.R;

import host.AppStart;
import host.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.contentserver.ContentServer;

/**
 * From the kiosk's settings, the coupon page: a code under 8 characters is refused without a request; a longer
 * one goes to the server's coupon check, which knows none in the sample data; the print emergency code
 * (printHavarie) goes to HavarieCodeURL, which knows none either.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponTest extends WithContentServer {

    @Test
    public void couponAndPrintCodeAreCheckedAtTheServer() throws Exception {
        MainActivity activity = (MainActivity) AppStart.launchReturningUser();
        activity.findViewById(R.id.kiosk_settings).performClick();
        AppStart.runLooper(1);
        activity.findViewById(R.id.settings_gutscheins).performClick();
        AppStart.runLooper(1);
        EditText code = activity.findViewById(R.id.settings_gut_code);

        // The phone goes from mobile data to Wi-Fi while the page is open: the auto login is asked again (valid).
        long autoLogins = ContentServer.requests().stream().filter(r -> r.startsWith("GET /account/autologin")).count();
        // The auto-login count is taken before the change, so the wait below can tell a new
        // request from the one made at start. The shadow ConnectivityManager then reports a
        // connected Wi-Fi network, and the CONNECTIVITY_ACTION broadcast tells the app's receivers
        // about it.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AppStart.waitFor(10, () -> ContentServer.requests().stream()
                .filter(r -> r.startsWith("GET /account/autologin")).count() > autoLogins));
        AppStart.runLooper(1);
        // After the repeated auto login, the field must be visible and enabled before any code is
        // typed.
        assertTrue(code.isShown() && code.isEnabled());

        // "ABC1234" has 7 characters, so it is turned down on the device. The message is read
        // after a single looper run, and the log holds no coupon POST.
        code.setText("ABC1234");
        activity.findViewById(R.id.settings_gut_send).performClick();
        AppStart.runLooper(1);
        assertEquals("Der Gutschein konnte nicht eingelöst werden.", message());
        assertFalse(ContentServer.requests().stream().anyMatch(r -> r.startsWith("POST /account/coupon")));
        // Each dialog is dismissed so that the next message() call cannot return the old text;
        // message() yields null for a dialog that is not showing.
        ShadowDialog.getLatestDialog().dismiss();

        // "ABCD12345" has 9 characters and passes the local check. The server's answer comes back
        // on another thread, so the test waits on the message text.
        code.setText("ABCD12345");
        activity.findViewById(R.id.settings_gut_send).performClick();
        assertTrue(AppStart.waitFor(10, () -> "Dieser Gutscheincode ist nicht gültig.".equals(message())));
        assertTrue(ContentServer.requests().stream().anyMatch(r -> r.startsWith("POST /account/coupon")));
        ShadowDialog.getLatestDialog().dismiss();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_code_layout).getVisibility());
        ((EditText) activity.findViewById(R.id.settings_code_code)).setText("NOTFALL-1");
        activity.findViewById(R.id.settings_code_send).performClick();
        // The print code travels as query parameters of a GET, and the wait matches the prefix
        // with the applicationId and the code. Two looper runs follow before the result dialog is
        // read.
        assertTrue(AppStart.waitFor(10, () -> ContentServer.requests().stream()
                .anyMatch(r -> r.startsWith("GET /account/printcode?applicationId=com.obnomex.faz&code=NOTFALL-1"))));
        AppStart.runLooper(2);
        assertEquals(activity.getString(R.string.until_failure), message());
    }

    /**
     * Returns null when there is no dialog, when the latest one is not showing, or when it has no
     * android.R.id.message view. Callers that poll it through waitFor therefore see no match until
     * the text appears.
     */
    public static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing())
            return null;
        TextView t = d.findViewById(android.R.id.message);
        return t == null ? null : t.getText().toString();
    }
}

/*
 * Edits the copied sample registry before starting the server, so that a second app id exists with
 * another device on it. The test then walks the app id settings page: it reads the shown id,
 * registers this device to the new id, confirms the unregistering of other devices, and checks the
 * mail intent. Server calls are verified through the ContentServer request log. Dialogs are read
 * with ShadowDialog.getLatestDialog and dismissed after each step, so the next lookup finds the
 * newer dialog.
 */
package com.obnomex.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.p4p.core.App;

import host.AppStart;
import host.DataCopy;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.contentserver.ContentServer;

/**
 * The app id page: it shows this device's app id from the server's registry; the device registers to another app
 * id (one of ten digits, with another device on it), then unregisters all other devices of that id; the app id
 * goes out by mail.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAppIdTest {

    @BeforeClass
    public static void startContentServer() throws Exception {
        // An identity function leaves the app JSON as it is; the call serves to get a data copy to
        // edit.
        Path data = DataCopy.withAppJson(json -> json);
        Path registry = data.resolve("registry.json");
        // Each replace inserts an entry at the start of its array; it only takes effect if the
        // text holds exactly these keys with this spacing, and the trailing comma assumes each
        // array already has an entry after it.
        Files.writeString(registry, Files.readString(registry)
                .replace("\"apps\": [", "\"apps\": [\n    { \"appId\": \"4000000001\", \"payments\": [], \"access\": [] },")
                .replace("\"devices\": [", "\"devices\": [\n    { \"udid\": \"other-device\", \"appId\": \"4000000001\" },"));
        // One server serves the whole class; the AfterClass method stops it.
        DataCopy.startContentServer(data);
    }

    @AfterClass
    public static void stopContentServer() {
        AppStart.stopContentServer();
    }

    @Test
    public void appIdPageRegistersToAnotherAppIdAndUnregistersTheOthers() throws Exception {
        MainActivity activity = (MainActivity) AppStart.launchReturningUser();
        activity.findViewById(R.id.kiosk_settings).performClick();
        AppStart.runLooper(1);
        activity.findViewById(R.id.settings_appid).performClick();
        AppStart.runLooper(1);
        TextView shown = activity.findViewById(R.id.settings_appid_appid);
        // 500001 is the app id the registry gives this device before the change.
        assertEquals("500001", shown.getText().toString());

        ((EditText) activity.findViewById(R.id.settings_appid_input)).setText("4000000001");
        activity.findViewById(R.id.settings_appid_register).performClick();
        // Registering is asynchronous, so the test polls until the page shows the new id.
        assertTrue(AppStart.waitFor(10, () -> shown.getText().toString().equals("4000000001")));
        String udid = App.get().getUserIdPolicy().getUserId().udid;
        // The request must carry this device's udid and the new app id; startsWith leaves room for
        // further parameters.
        assertTrue(ContentServer.requests().stream()
                .anyMatch(r -> r.startsWith("GET /p4p/appid/register?udid=" + udid + "&appId=4000000001")));
        // Dismissing the register result keeps it from being taken for the confirmation dialog
        // that the next click opens.
        ShadowDialog.getLatestDialog().dismiss();

        activity.findViewById(R.id.settings_appid_unregister_all).performClick();
        AppStart.runLooper(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reset call also carries the udid and app id.
        assertTrue(AppStart.waitFor(10, () -> ContentServer.requests().stream()
                .anyMatch(r -> r.startsWith("GET /p4p/appid/reset?udid=" + udid + "&appId=4000000001"))));
        // This looper round lets the result dialog appear before its message is read.
        AppStart.runLooper(1);
        TextView result = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.settings_appid_op_result_unregister_other_ok), result.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        activity.findViewById(R.id.btn_send_email).performClick();
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail body must contain the newly registered app id.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("4000000001"));
    }
}

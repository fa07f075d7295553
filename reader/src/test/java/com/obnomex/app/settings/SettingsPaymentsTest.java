/*
 * Checks that the settings payments page shows exactly what the content server returns for the
 * device's app id. The class setup adds an app entry with three payments to a copied registry and
 * starts the stub server once for the whole class. The test first sees only the empty header. It
 * then registers the device to that entry through the app id page and waits for a second
 * payments-list request. Finally it reopens the page and compares the row titles as sets.
 */
package com.obnomex.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.MainActivity;
import com.obnomex.app.R;

import host.AppStart;
import host.DataCopy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.contentserver.ContentServer;

/**
 * The payments page lists what the server's payments list (paymentsList) holds for the app id: a new app id has
 * nothing (the empty header); after the device registered to an app id with an abo, a coupon and a trial, the page
 * lists those three.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPaymentsTest {

    @BeforeClass
    public static void startContentServer() throws Exception {
        // Copies the sample data with its app json unchanged, so only the registry edit below
        // differs from the default data.
        Path data = DataCopy.withAppJson(json -> json);
        Path registry = data.resolve("registry.json");
        // Inserts the new app entry right after the opening of the registry's "apps" array; if
        // that exact text were absent, the file would stay as it was and the final three-title
        // check would fail.
        Files.writeString(registry, Files.readString(registry).replace("\"apps\": [", "\"apps\": [\n"
                + "    { \"appId\": \"4000000002\", \"access\": [1, 2], \"payments\": [\n"
                + "      { \"productId\": \"faz.abo.year\", \"groupId\": 1, \"type\": \"abo\", \"days\": 365, \"dStart\": \"2026-12-01\", \"dEnd\": \"2027-12-01\" },\n"
                + "      { \"productId\": \"COUPON-ABCD1234\", \"groupId\": 2, \"type\": \"abo\", \"days\": 30, \"dStart\": \"2026-12-01\", \"dEnd\": \"2026-12-31\" },\n"
                + "      { \"productId\": \"probeAbo.faz\", \"groupId\": 1, \"type\": \"abo\", \"days\": 14, \"dStart\": \"2026-12-10\", \"dEnd\": \"2026-12-24\" } ] },"));
        // The server starts from the data directory only after the registry is written, so it
        // serves the added entry.
        DataCopy.startContentServer(data);
    }

    @AfterClass
    public static void stopContentServer() {
        AppStart.stopContentServer();
    }

    @Test
    public void paymentsPageListsTheAppIdsPayments() throws Exception {
        MainActivity activity = (MainActivity) AppStart.launchReturningUser();
        // Launching already posts one payments-list request; this first request is the baseline
        // the wait below counts past.
        assertTrue(ContentServer.requests().contains("POST /p4p/payments/list"));
        activity.findViewById(R.id.kiosk_settings).performClick();
        AppStart.runLooper(1);
        activity.findViewById(R.id.settings_payments).performClick();
        AppStart.runLooper(1);
        // A single title_abo row means the list holds only its header; comparing sets ignores row
        // order.
        assertEquals(Set.of(activity.getString(R.string.title_abo)), titles(activity));

        activity.onBackPressed();
        AppStart.runLooper(1);
        activity.findViewById(R.id.settings_appid).performClick();
        AppStart.runLooper(1);
        ((EditText) activity.findViewById(R.id.settings_appid_input)).setText("4000000002");
        activity.findViewById(R.id.settings_appid_register).performClick();
        // More than one payments-list request shows that registering fetched the list again beyond
        // the launch request.
        assertTrue(AppStart.waitFor(10, () -> ContentServer.requests().stream().filter(r -> r.equals("POST /p4p/payments/list")).count() > 1));
        AppStart.runLooper(1);
        // Closes the newest dialog before the back press leaves the app id page.
        ShadowDialog.getLatestDialog().dismiss();
        activity.onBackPressed();
        AppStart.runLooper(1);

        activity.findViewById(R.id.settings_payments).performClick();
        AppStart.runLooper(1);
        // The three registry payments, as the page formats their titles.
        assertEquals(Set.of("F.A.Z. Abo (365 Tage)", "Gutschein F.A.S. (ABCD1234)", "Probeabo F.A.Z. aktiv"), titles(activity));
    }

    /**
     * Reads title_label from every child currently attached to the recycler view, so only rows
     * that are laid out count, and equal titles collapse into one set entry.
     */
    private static Set<String> titles(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title_label)).getText().toString());
        return titles;
    }
}

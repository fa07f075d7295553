package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.access.AccessItem;

import host.AppStart;
import host.DataCopy;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.contentserver.ContentServer;

/**
 * A start from the companion app (extra EXTRA_PLUS_APPID) posts the migration to the app data's migrationUrl once the
 * splash is gone; the server gives the device's app id the companion app id's payments, the app says the content is
 * there and its payments list now holds them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlusMigrationTest {

    @BeforeClass
    public static void startContentServer() throws Exception {
        Path data = DataCopy.withAppJson(json -> json);
        Path registry = data.resolve("registry.json");
        Files.writeString(registry, Files.readString(registry).replace("\"apps\": [", "\"apps\": [\n"
                + "    { \"appId\": \"4000000003\", \"access\": [1], \"payments\": [\n"
                + "      { \"productId\": \"faz.plus.year\", \"groupId\": 1, \"type\": \"abo\", \"days\": 365, \"dStart\": \"2026-12-01\", \"dEnd\": \"2027-12-01\" } ] },"));
        DataCopy.startContentServer(data);
    }

    @AfterClass
    public static void stopContentServer() {
        AppStart.stopContentServer();
    }

    @Test
    public void startWithThePlusAppIdMigratesItsPayments() throws Exception {
        Intent start = AppStart.startIntent().putExtra("EXTRA_PLUS_APPID", "4000000003");
        FAZApp.get().setOnboardingShown(); // a returning user: the onboarding is behind
        MainActivity activity = (MainActivity) AppStart.launch(start);
        assertTrue(ContentServer.requests().contains("POST /p4p/migration"));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.content_available_succ), message.getText().toString());
        assertTrue(AppStart.waitFor(10, () -> App.get().getAccessPolicy().getAccessModel().getItems().stream()
                .map(AccessItem::getProductId).anyMatch("faz.plus.year"::equals)));
    }
}

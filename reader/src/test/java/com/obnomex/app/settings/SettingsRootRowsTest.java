package com.obnomex.app.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.app.gui.BaseActivity;

import host.AppStart;
import host.DataCopy;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Path;

import stubs.contentserver.ContentServer;

/**
 * The settings root of a new user, against app data that names a Recherche address, Google Play subscriptions and
 * a hello message: the rows of those targets show (login too, feedback, consent and the restore of the sample's
 * "HR"), the rows of an account, of auto-login and of the update and in-app messages do not; the rows open their
 * targets (the terms row the app data's terms file); on a phone the web popups (Recherche, terms, help, privacy,
 * impressum) close with their close button, and only the privacy popup shows its consent button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SettingsRootRowsTest {

    @BeforeClass
    public static void startContentServer() throws Exception {
        String hello = "{ \"en\": { \"messageUrl\": \"${base}/static/company/7/files/hello.html\","
                + " \"messageModified\": \"${modified:static/files/hello.html}\" } }";
        Path data = DataCopy.withAppJson(json -> json
                .replace("\"messageActive\": 0", "\"messageActive\": 1")
                .replaceAll("(?s)\"helloMessages\": .*?\"inAppMsg\"", "\"helloMessages\": { \"Normal\": { \"androidSm\": "
                        + hello.replace("$", "\\$") + ", \"androidTab\": " + hello.replace("$", "\\$") + " } }, \"inAppMsg\"")
                .replace("\"secureDownload\": \"1\"", "\"secureDownload\": \"1\","
                        + " \"rechercheUrl\": \"${base}/static/company/7/files/faq.html?token=\","
                        + " \"googleSubsConfig\": \"[\\\"faz_abo_monthly\\\"]\""));
        Files.writeString(data.resolve("company/7/static/files/hello.html"), "<p>Willkommen</p>");
        DataCopy.startContentServer(data);
    }

    @AfterClass
    public static void stopContentServer() {
        AppStart.stopContentServer();
    }

    @Test
    public void rowsShowUnderTheirConditionsAndOpenTheirTargets() throws Exception {
        MainActivity activity = (MainActivity) AppStart.launchReturningUser();
        // the hello message comes in at the start (and shows by itself once)
        assertTrue(AppStart.waitFor(20, () -> ContentServer.requests().contains("GET /static/company/7/files/hello.html")));
        AppStart.runLooper(1);
        activity.hidePopups(false);
        activity.findViewById(R.id.kiosk_settings).performClick();
        AppStart.runLooper(1);

        int[] shown = {R.id.settings_login, R.id.settings_recherche, R.id.settings_gp_subscription_link,
                R.id.settings_feedback, R.id.settings_privacy_consent, R.id.settings_hello_msg, R.id.settings_restore};
        int[] gone = {R.id.settings_logout, R.id.settings_autologin,
                R.id.settings_update_msg, R.id.settings_inapp_msg};
        for (int id : shown)
            assertEquals(activity.getResources().getResourceEntryName(id), View.VISIBLE, activity.findViewById(id).getVisibility());
        for (int id : gone)
            assertEquals(activity.getResources().getResourceEntryName(id), View.GONE, activity.findViewById(id).getVisibility());

        activity.findViewById(R.id.settings_recherche).performClick();
        AppStart.runLooper(1);
        Fragment popup = activity.getSupportFragmentManager().findFragmentByTag(BaseActivity.MODAL_POPUP_FRAGMENT_TAG);
        assertEquals(ContentServer.baseUrl() + "/static/company/7/files/faq.html?token=", popup.getArguments().getString("argUrl"));
        closeWithItsButton(popup, false);

        // the terms: the app data's terms file (termsOfUse) in the in-app web view, as for help, privacy and impressum
        activity.findViewById(R.id.settings_general_terms).performClick();
        AppStart.runLooper(1);
        popup = activity.getSupportFragmentManager().findFragmentByTag(BaseActivity.MODAL_POPUP_FRAGMENT_TAG);
        assertTrue(shadowOf((android.webkit.WebView) popup.getView().findViewById(R.id.webView))
                .getLastLoadDataWithBaseURL().data.contains("<h1>Nutzungsbedingungen</h1>"));
        closeWithItsButton(popup, false);
        for (int row : new int[]{R.id.settings_help, R.id.settings_privacy, R.id.settings_impressum}) {
            activity.findViewById(row).performClick();
            AppStart.runLooper(1);
            closeWithItsButton(activity.getSupportFragmentManager().findFragmentByTag(BaseActivity.MODAL_POPUP_FRAGMENT_TAG),
                    row == R.id.settings_privacy);
        }

        activity.findViewById(R.id.settings_hello_msg).performClick();
        AppStart.runLooper(1);
        popup = activity.getSupportFragmentManager().findFragmentByTag(BaseActivity.MODAL_POPUP_FRAGMENT_TAG);
        assertEquals("<p>Willkommen</p>", popup.getArguments().getString("argContent"));
        activity.hidePopups(false);
        AppStart.runLooper(1);

        activity.findViewById(R.id.settings_gp_subscription_link).performClick();
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(SettingsRootFragment.GP_SUBSCRIPTIONS_URL + activity.getPackageName(), play.getDataString());

        activity.findViewById(R.id.settings_feedback).performClick();
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        // addressed to the app data's feedback address (the "de" entry, as for any country without its own)
        assertArrayEquals(new String[]{"leserservice@example.invalid"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    /** The web popup's close button is on screen and closes it; the consent button shows on the privacy popup alone. */
    private static void closeWithItsButton(Fragment popup, boolean privacy) throws Exception {
        View consent = popup.getView().findViewById(R.id.data_privacy_button);
        assertEquals(privacy, consent.isShown());
        if (privacy) {
            AppStart.assertOnScreen(consent);
            assertEquals("Datenschutz-Einstellungen", ((TextView) consent).getText().toString());
        }
        View close = popup.getView().findViewById(R.id.close_btn);
        AppStart.assertOnScreen(close);
        close.performClick();
        AppStart.runLooper(1);
        assertTrue("closed", !popup.isAdded());
    }
}

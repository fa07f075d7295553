/*
 * Opens MainActivity through the format deeplink for a returning user, then checks that the policy
 * holds "pdf" for FASGroup, that the kiosk card loaded that group's PDF cover from the server, and
 * that the card bolds its PDF button. It then switches the same group to HTML on the settings
 * page. The policy value, the activated settings button and the card's bold button must all follow
 * that change.
 */
package com.obnomex.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.obnomex.app.FAZApp;
import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.app.policies.FAZUserIssuesPolicy;

import host.AppStart;
import host.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.contentserver.ContentServer;

/**
 * The issue type per group: the deeplink profile/format/:group/:type and the settings page set it; the kiosk's
 * card shows the issue of that type (its format button in bold).
 */
@RunWith(RobolectricTestRunner.class)
public class IssueTypeTest extends WithContentServer {

    @Test
    public void formatDeeplinkAndSettingPickTheIssueTypeTheKioskShows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FAZApp.get().setOnboardingShown(); // a returning user: the onboarding is behind
        // The deeplink's last two path segments give the group and the type; the activity is set
        // explicitly so the intent reaches MainActivity.
        MainActivity main = (MainActivity) AppStart.launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("obnomex://profile/format/fas/epaper")).setClass(app, MainActivity.class));
        // The deeplink's "epaper" type is stored by the policy as "pdf".
        assertEquals("pdf", FAZApp.get().getFAZUserIssuesPolicy().getIssueType(FAZUserIssuesPolicy.GroupType.FASGroup));
        View fas = main.findViewById(R.id.kiosk_fas);
        // The card loads its cover in the background, so the test polls the server log for the
        // cover of document 2002 in pdfplace 2.
        assertTrue("the F.A.S. card shows the PDF issue", AppStart.waitFor(10, () -> ContentServer.requests().stream()
                .anyMatch(r -> r.contains("/pdfplace/2/pages/2002/pdf-2002-page-0-cover-big.jpg"))));
        assertTrue(isBold(fas, R.id.issue_grouped_button_pdf));

        main.findViewById(R.id.kiosk_settings).performClick();
        AppStart.runLooper(1);
        main.findViewById(R.id.settings_ausgabe_format).performClick();
        AppStart.runLooper(1);
        // Each touchable's grandparent is taken as a settings row; the row kept is the one whose
        // HTML button sits beside the group's title, and the last match wins.
        View row = null;
        for (View button : main.getWindow().getDecorView().getTouchables()) {
            View r = (View) button.getParent().getParent();
            TextView title = r.findViewById(R.id.settings_issue_type_title);
            if (button.getId() == R.id.settings_button_html && title != null && title.getText().toString().equals("F.A.S."))
                row = r;
        }
        assertNotNull("the F.A.S. row offers both formats", row);
        // Before the switch, the PDF button is activated, as the deeplink set.
        assertTrue(row.findViewById(R.id.settings_button_pdf).isActivated());
        row.findViewById(R.id.settings_button_html).performClick();
        // Three looper rounds let the click update the policy and refresh both the row and the
        // kiosk card.
        AppStart.runLooper(3);
        assertEquals("html", FAZApp.get().getFAZUserIssuesPolicy().getIssueType(FAZUserIssuesPolicy.GroupType.FASGroup));
        assertTrue(row.findViewById(R.id.settings_button_html).isActivated());
        assertTrue("the kiosk's card follows", isBold(fas, R.id.issue_grouped_button_html));
    }

    /**
     * The typeface is compared by reference, so the check relies on getFont handing back the same
     * Typeface instance the card was given.
     */
    private static boolean isBold(View card, int button) {
        return ((TextView) card.findViewById(button)).getTypeface()
                == ResourcesCompat.getFont(RuntimeEnvironment.getApplication(), R.font.roboto_condensed_bold);
    }
}

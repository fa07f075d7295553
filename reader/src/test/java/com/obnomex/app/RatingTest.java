/*
 * Sends the review deeplink twice through MainActivity.onNewIntent once the kiosk fragment is
 * current. Answering yes and then yes starts the store page for the app's own package. Answering
 * no and then yes starts an intent that carries a SENDTO mailto intent. answer() is the shared
 * step: it checks the latest dialog's text and presses one of its buttons.
 */
package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import host.AppStart;
import host.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The review deeplink shows the rating popup; its answers lead to the store page or the feedback mail. */
@RunWith(RobolectricTestRunner.class)
public class RatingTest extends WithContentServer {

    /**
     * Reads the newest dialog, so each call must follow the step that opened it. It asserts that
     * the message matches and clicks the given button, such as DialogInterface.BUTTON_POSITIVE. It
     * then runs the looper once, so that the next dialog or started activity is in place before
     * the caller looks.
     */
    private static AlertDialog answer(String message, int button) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        AppStart.runLooper(1);
        return dialog;
    }

    @Test
    public void reviewLinkShowsTheRatingPopupLeadingToStoreOrMail() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = (MainActivity) AppStart.launchReturningUser();
        // Waiting for the kiosk fragment makes sure the start is done before the link arrives.
        assertTrue(AppStart.waitFor(20, () -> activity.getCurrentFragment() instanceof KioskFragment));

        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("obnomex://review")));
        AppStart.runLooper(1);
        answer(app.getString(R.string.ratingDialog1Title), DialogInterface.BUTTON_POSITIVE);
        answer(app.getString(R.string.ratingDialog2Msg), DialogInterface.BUTTON_POSITIVE);
        // getNextStartedActivity takes the intent off Robolectric's queue, so the later mail check
        // sees only the intent started after it.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());

        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("obnomex://review")));
        AppStart.runLooper(1);
        answer(app.getString(R.string.ratingDialog1Title), DialogInterface.BUTTON_NEGATIVE);
        answer(app.getString(R.string.ratingDialog3Msg), DialogInterface.BUTTON_POSITIVE);
        Intent mail = shadowOf(app).getNextStartedActivity();
        // The started intent is not the mail intent itself; the mail intent travels in its
        // EXTRA_INTENT extra.
        Intent mailto = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mailto.getAction());
        assertEquals("mailto:", mailto.getDataString());
    }
}

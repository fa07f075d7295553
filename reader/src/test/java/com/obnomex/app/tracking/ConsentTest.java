/*
 * Drives the consent view through three screens: the first launch as a returning user, a second
 * MainActivity built on the same app, and the settings' privacy row. After each choice it reads
 * FAZTrackingManager's debug string to check every tracker's state, and it finds the view's
 * buttons by their visible text.
 */
package com.obnomex.app.tracking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obnomex.app.KioskFragment;
import com.obnomex.app.MainActivity;
import com.obnomex.app.R;

import host.AppStart;
import host.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Consent: with no stored consent MainActivity's resume shows the consent view; the choice switches every tracker
 * and is not asked again; the settings' privacy row shows the view again, whose new choice switches them anew.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest extends WithContentServer {

    /**
     * Searches the view tree depth first, the view itself before its children in order, and
     * returns the first Button whose text matches exactly; null when there is none, which the test
     * reads as the consent view being gone.
     */
    private static Button button(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    @Test
    public void consentViewShowsOnceAndItsChoiceSwitchesTheTrackers() throws Exception {
        MainActivity activity = (MainActivity) AppStart.launchReturningUser();
        // Waiting for KioskFragment makes the lookup below see the screen that MainActivity's
        // resume has settled on.
        assertTrue(AppStart.waitFor(20, () -> activity.getCurrentFragment() instanceof KioskFragment));
        View decor = activity.getWindow().getDecorView();
        Button accept = button(decor, "Alle akzeptieren");
        assertNotNull("consent view shown", accept);
        // until the choice every tracker is off
        String before = FAZTrackingManager.get().debugInfoString();
        // The debug string is also the failure message, so a failing run prints every tracker's
        // state.
        assertFalse(before, before.contains("TRUE"));

        accept.performClick();
        // One second of the looper lets the click remove the view and switch the trackers before
        // they are checked.
        AppStart.runLooper(1);
        assertNull(button(decor, "Alle akzeptieren"));
        String after = FAZTrackingManager.get().debugInfoString();
        assertFalse(after, after.contains("FALSE"));

        // the stored consent is not asked again
        MainActivity next = Robolectric.buildActivity(MainActivity.class, AppStart.startIntent()).setup().visible().get();
        AppStart.runLooper(3);
        View nextDecor = next.getWindow().getDecorView();
        assertNull(button(nextDecor, "Alle akzeptieren"));

        // the settings' "Datenschutz-Einstellungen" shows the consent view again; refusing switches every tracker off
        next.findViewById(R.id.kiosk_settings).performClick();
        AppStart.runLooper(1);
        next.findViewById(R.id.settings_privacy_consent).performClick();
        AppStart.runLooper(1);
        Button refuse = button(nextDecor, "Ablehnen");
        assertNotNull("consent view shown from the settings", refuse);
        int[] at = new int[2];
        refuse.getLocationOnScreen(at);
        // The button must have a size and lie wholly inside the decor view, so a view reopened
        // from the settings is not laid out off screen.
        assertTrue(at[0] + "," + at[1], refuse.isShown() && refuse.getWidth() > 0 && refuse.getHeight() > 0 && at[0] >= 0
                && at[1] >= 0 && at[0] + refuse.getWidth() <= nextDecor.getWidth() && at[1] + refuse.getHeight() <= nextDecor.getHeight());
        refuse.performClick();
        AppStart.runLooper(1);
        assertNull(button(nextDecor, "Ablehnen"));
        String refused = FAZTrackingManager.get().debugInfoString();
        assertFalse(refused, refused.contains("TRUE"));
    }
}

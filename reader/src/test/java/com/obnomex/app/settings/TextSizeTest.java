/*
 * Drives the settings text size seek bar with D-pad key events and checks the app's stored text
 * size after each press.
 */
package com.obnomex.app.settings;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.widget.SeekBar;

import com.obnomex.app.FAZApp;
import com.obnomex.app.MainActivity;
import com.obnomex.app.R;

import host.AppStart;
import host.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The text size slider of the settings: 16 at first, each step right 8 more up to 32 and no further, step left back. */
@RunWith(RobolectricTestRunner.class)
public class TextSizeTest extends WithContentServer {

    @Test
    public void textSizeStepsFrom16To32() throws Exception {
        MainActivity activity = (MainActivity) AppStart.launchReturningUser();
        activity.findViewById(R.id.kiosk_settings).performClick();
        AppStart.runLooper(1);
        SeekBar slider = activity.findViewById(R.id.settings_textsize_seekbar);
        assertEquals(16, FAZApp.get().getSettingTextSize());
        // Starting from 16, two right presses give 24 and 32, and the third stays at 32, which
        // shows the upper limit; one left press then returns to 24.
        int[] expected = {24, 32, 32};
        for (int size : expected) {
            press(slider, KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals(size, FAZApp.get().getSettingTextSize());
        }
        press(slider, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(24, FAZApp.get().getSettingTextSize());
    }

    /**
     * Sends key down and then key up, so the SeekBar receives a complete key press for each step.
     */
    private static void press(SeekBar slider, int key) {
        slider.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        slider.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }
}

/*
 * Checks the double-back exit on the main screen, driven through the paused main looper. A first
 * back only shows a toast and keeps the activity. A second back exits only while the window
 * started by the first one is still open.
 */
package backpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import host.AppStart;
import java.time.Duration;
import nu.taltatia.bar.BarService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackPressHandlerTest {

  /** On the main screen a first back only hints; a second one within 2 s leaves, a late one hints again. */
  @Test
  public void backTwiceWithinTwoSecondsLeaves() throws Exception {
    BarService.turnOn();
    Activity main = AppStart.launch(AppStart.startIntent());
    main.onBackPressed();
    assertFalse(main.isFinishing());
    assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());

    // Idling 2.5 s moves the clock past the window, so the next back counts as a first press again
    // and shows a second toast.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
    main.onBackPressed();
    assertFalse(main.isFinishing());
    assertEquals(2, ShadowToast.shownToastCount());

    main.onBackPressed();
    assertTrue(main.isFinishing());
  }
}

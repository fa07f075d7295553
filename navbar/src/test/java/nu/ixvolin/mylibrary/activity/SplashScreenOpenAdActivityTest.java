/*
 * Builds the splash with different start intents and advances the main looper's clock to see where
 * it goes after its countdown. The next screen is read from the "call_uri" extra as an intent URI.
 * When that extra is missing or can't be parsed, the splash falls back to WelcomeActivity, and the
 * second test checks that a pause holds the countdown back.
 */
package nu.ixvolin.mylibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import nu.taltatia.bar.activity.WelcomeActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenOpenAdActivityTest {

  /** Without a next screen, or with one that can't be read, the splash goes back to the launcher after its ad. */
  @Test
  public void missingOrBadNextScreenGoesToLauncher() {
    Intent none = new Intent(RuntimeEnvironment.getApplication(), SplashScreenOpenAdActivity.class);
    // The value is not a well-formed intent URI, so reading it fails and the fallback is used.
    Intent bad = new Intent(none).putExtra("call_uri", "#Intent;bad");
    for (Intent start : new Intent[] {none, bad}) {
      Activity splash = Robolectric.buildActivity(SplashScreenOpenAdActivity.class, start).setup().get();
      // Two seconds of looper time are enough here for the ad and the countdown to end.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
      assertEquals(WelcomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
      assertTrue(splash.isFinishing());
    }
  }

  /** Left before its countdown ends, the splash counts down again once the user comes back, and goes on. */
  @Test
  public void countdownStartsAgainOnReturn() {
    Intent start = new Intent(RuntimeEnvironment.getApplication(), SplashScreenOpenAdActivity.class);
    ActivityController<SplashScreenOpenAdActivity> c = Robolectric.buildActivity(SplashScreenOpenAdActivity.class, start).setup().pause();
    // Ten seconds pass while paused and nothing starts, so the countdown does not run during a
    // pause.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    assertNull(shadowOf(c.get()).getNextStartedActivity());
    c.resume();
    // After resume, seven seconds are enough for the countdown to run again and start the
    // launcher.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
    assertEquals(WelcomeActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
  }
}

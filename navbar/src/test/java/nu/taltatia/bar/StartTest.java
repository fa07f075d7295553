/*
 * Opens the app from its manifest launcher with the service left off and follows the starts. It
 * checks that the top activity is WelcomeActivity, that its frame holds
 * AccessibilitySetupFragment, and that the open-settings button is there.
 */
package nu.taltatia.bar;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import androidx.fragment.app.FragmentActivity;
import app.settings.AccessibilitySetupFragment;
import host.AppStart;
import nu.taltatia.bar.activity.WelcomeActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  /** The launcher from the manifest shows the accessibility set-up page while the bar's service is off. */
  @Test
  public void launcherShowsAccessibilitySetupWhileServiceIsOff() throws Exception {
    // BarService.turnOn is not called, so no accessibility service is listed as enabled.
    Activity top = AppStart.launch(AppStart.startIntent());
    assertTrue(top instanceof WelcomeActivity);
    assertTrue(((FragmentActivity) top).getSupportFragmentManager()
        .findFragmentById(R.id.welcome_fragment_frame_layout) instanceof AccessibilitySetupFragment);
    assertNotNull(top.findViewById(R.id.open_settings));
  }
}

/*
 * Launches the app through AppStart and checks the setup screen shown while the bar's service is
 * off: what open_settings starts and its fallbacks, the launcher warning dialog, and the relaunch
 * after returning with the service on. start dismisses the warning that each unconfirmed launch
 * shows, so clicks reach open_settings.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import host.AppStart;
import nu.taltatia.bar.BarService;
import nu.taltatia.bar.R;
import nu.taltatia.bar.activity.WelcomeActivity;
import nu.taltatia.floating.service.NavigationBarService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The "turn on accessibility" screen the launcher shows while the bar's service is off. */
@RunWith(RobolectricTestRunner.class)
public class AccessibilitySetupFragmentTest {

  private static Activity start() throws Exception {
    Activity welcome = AppStart.launch(AppStart.startIntent());
    ShadowDialog.getLatestDialog().dismiss();
    return welcome;
  }

  /** open_settings opens the accessibility settings with the bar's service picked out. */
  @Test
  public void openSettingsOpensAccessibilitySettingsAtTheBarService() throws Exception {
    Activity welcome = start();
    welcome.findViewById(R.id.open_settings).performClick();
    Intent opened = shadowOf(welcome).getNextStartedActivity();
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, opened.getAction());
    // The service is named in flattened package/class form and must appear both as a plain extra
    // and inside the show_fragment_args bundle.
    String service = "nu.taltatia.bar/" + NavigationBarService.class.getName();
    assertEquals(service, opened.getStringExtra(":settings:fragment_args_key"));
    assertEquals(service, opened.getBundleExtra(":settings:show_fragment_args").getString(":settings:fragment_args_key"));
    assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }

  /** Without accessibility settings it opens the general settings; without any settings it asks in a toast. */
  @Test
  public void openSettingsFallsBackToSettingsThenToast() throws Exception {
    Activity welcome = start();
    // checkActivities(true) makes starts fail for intents no activity resolves; with none
    // registered, nothing starts and the toast shows.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    welcome.findViewById(R.id.open_settings).performClick();
    assertNull(shadowOf(welcome).getNextStartedActivity());
    assertEquals("Please activate accessibility service manually.", ShadowToast.getTextOfLatestToast());

    ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings");
    shadowOf(welcome.getPackageManager()).addActivityIfNotPresent(settings);
    IntentFilter filter = new IntentFilter(Settings.ACTION_SETTINGS);
    // The filter needs CATEGORY_DEFAULT for the implicit ACTION_SETTINGS intent to resolve to the
    // added activity.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(welcome.getPackageManager()).addIntentFilterForActivity(settings, filter);
    welcome.findViewById(R.id.open_settings).performClick();
    assertEquals(Settings.ACTION_SETTINGS, shadowOf(welcome).getNextStartedActivity().getAction());
  }

  /** The launcher warning shows each time until confirmed with OK; a cancelled one comes back. */
  @Test
  public void launcherWarningShowsUntilConfirmed() throws Exception {
    AppStart.launch(AppStart.startIntent());
    AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(warning.isShowing());
    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.launcher_warning),
        shadowOf(warning).getMessage().toString());
    // Cancelling does not confirm, so the next launch must build a new warning dialog.
    warning.cancel();

    AppStart.launch(AppStart.startIntent());
    AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(again != warning && again.isShowing());
    again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    AppStart.launch(AppStart.startIntent());
    // After OK no new dialog is built: the latest dialog is still the confirmed, closed one.
    assertTrue(ShadowDialog.getLatestDialog() == again);
    assertFalse(again.isShowing());
  }

  /** Back from the system settings with the service on, the screen reopens Welcome in a fresh task. */
  @Test
  public void returningWithServiceOnReopensWelcome() throws Exception {
    ActivityController<WelcomeActivity> c =
        Robolectric.buildActivity(WelcomeActivity.class, AppStart.startIntent()).setup();
    // Pausing, turning the service on and resuming stands for leaving to the system settings and
    // coming back.
    c.pause();
    BarService.turnOn();
    c.resume();
    Intent next = shadowOf(c.get()).getNextStartedActivity();
    assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
    int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    // Only the two task flags are compared, so other flags on the intent do not matter.
    assertEquals(task, next.getFlags() & task);
    assertTrue(c.get().isFinishing());
  }
}

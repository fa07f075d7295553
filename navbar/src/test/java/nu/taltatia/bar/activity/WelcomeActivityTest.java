package nu.taltatia.bar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import app.settings.AccessibilitySetupFragment;
import host.AppStart;
import nu.ixvolin.mylibrary.activity.SplashScreenOpenAdActivity;
import nu.taltatia.bar.BarService;
import nu.taltatia.bar.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

  /**
   * Service on and a stored purchase that does not verify (no key passes the check): the free path, the
   * app-open ad splash, whose ad comes from MyApplication's ad manager, then MainActivity.
   */
  @Test
  public void serviceOnWithUnverifiablePurchaseGoesThroughAppOpenAdToMain() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    BarService.turnOn();
    app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
        .putString("json", "{\"productId\":\"pro_version\"}").putString("id", "c2lnbmF0dXJl").commit();

    Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, AppStart.startIntent()).setup().get();
    assertTrue(welcome.isFinishing());
    Intent splash = shadowOf(welcome).getNextStartedActivity();
    assertEquals(SplashScreenOpenAdActivity.class.getName(), splash.getComponent().getClassName());
    assertEquals(MainActivity.class.getName(),
        Intent.parseUri(splash.getStringExtra("call_uri"), 0).getComponent().getClassName());

    Activity top = AppStart.launch(splash);
    assertTrue(top instanceof MainActivity);
    // The splash stores the time of the app-open ad it showed.
    assertNotEquals(-1L, PreferenceManager.getDefaultSharedPreferences(app).getLong("last_millis", -1L));
  }

  /** Service off: the setup screen, still a single copy of it after a rotation recreates the activity. */
  @Test
  public void setupScreenIsNotDuplicatedWhenRecreated() throws Exception {
    ActivityController<WelcomeActivity> controller =
        Robolectric.buildActivity(WelcomeActivity.class, AppStart.startIntent()).setup();
    controller.recreate();
    shadowOf(Looper.getMainLooper()).idle();
    int setups = 0;
    for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
      if (f instanceof AccessibilitySetupFragment && f.getId() == R.id.welcome_fragment_frame_layout) setups++;
    }
    assertEquals(1, setups);
  }
}

package nu.taltatia.bar.preference;

import static billing.BillingManagerTest.idle;
import static billing.BillingManagerTest.pages;
import static billing.BillingManagerTest.startApp;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import app.settings.SettingsFragment;

import nu.taltatia.bar.R;
import nu.taltatia.bar.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The "pro version available" banner row of the settings. */
@RunWith(RobolectricTestRunner.class)
public class ProVersionAvailablePreferenceTest {

  /** Its lower text dismisses the banner for good, without opening the pro dialog (the upper one opens it). */
  @Test
  public void downButtonDismissesTheBannerForGood() throws Exception {
    MainActivity main = startApp();
    SettingsFragment settings = (SettingsFragment) pages(main).getFragment(0);
    settings.getListView().findViewById(R.id.downButton).performClick();
    idle();
    assertFalse(settings.findPreference("pref_buy_pro_noti").isVisible());
    assertFalse(main.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("isShowProNoti", true));
    assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
  }
}

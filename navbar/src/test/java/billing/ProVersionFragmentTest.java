package billing;

import static billing.BillingManagerTest.assertFree;
import static billing.BillingManagerTest.idle;
import static billing.BillingManagerTest.pages;
import static billing.BillingManagerTest.startApp;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceDialogFragmentCompat;

import app.settings.NavigationPreferencesFragment;
import app.settings.SettingsFragment;

import nu.taltatia.bar.R;
import nu.taltatia.bar.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The pro dialog: opened by the free user's paths to pro, its buy button starting the purchase flow. */
@RunWith(RobolectricTestRunner.class)
public class ProVersionFragmentTest {

  /** The shown pro dialog, dismissed for the next case. */
  private static void assertDialogOpened(MainActivity main) {
    idle();
    DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
    assertTrue(dialog instanceof ProVersionFragment);
    assertTrue(dialog.getDialog().isShowing());
    dialog.dismiss();
    idle();
  }

  @Test
  public void proRowsOfTheSettingsOpenTheDialog() throws Exception {
    MainActivity main = startApp();
    SettingsFragment settings = (SettingsFragment) pages(main).getFragment(0);
    settings.findPreference("pref_buy_pro").performClick();
    assertDialogOpened(main);
    // The banner row's "buy" text.
    settings.getListView().findViewById(R.id.upButton).performClick();
    assertDialogOpened(main);
    // The status notification is pro only: the switch stays off.
    assertFalse(settings.findPreference("pref_show_noti").callChangeListener(true));
    assertDialogOpened(main);
  }

  @Test
  public void proOnlyActionPickOpensTheDialog() throws Exception {
    MainActivity main = startApp();
    NavigationPreferencesFragment nav = (NavigationPreferencesFragment) pages(main).getFragment(1);
    nav.findPreference("pref_back_long").performClick();
    idle();
    PreferenceDialogFragmentCompat picker = (PreferenceDialogFragmentCompat) main.getSupportFragmentManager()
        .findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG");
    ListView actions = picker.getDialog().findViewById(R.id.ap_action_list);
    View screenshot = null;
    for (int i = 0; i < actions.getChildCount(); i++) {
      if (Integer.valueOf(5).equals(actions.getChildAt(i).getTag())) screenshot = actions.getChildAt(i);
    }
    assertNotNull(screenshot);
    actions.performItemClick(screenshot, actions.getPositionForView(screenshot), 0);
    assertDialogOpened(main);
  }

  @Test
  public void buyButtonStartsAPurchaseThatDoesNotComplete() throws Exception {
    MainActivity main = startApp();
    main.showDialogFragment();
    idle();
    ProVersionFragment dialog = (ProVersionFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
    dialog.requireView().findViewById(R.id.btn_buy).performClick();
    idle();
    // The flow was launched (no retry message) and the stand-in ends it unpaid: nothing is bought.
    assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("An error occurred"));
    assertFree(main);
    assertTrue(dialog.getDialog().isShowing());
  }
}

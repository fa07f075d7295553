package billing;

import static billing.BillingManagerTest.assertFree;
import static billing.BillingManagerTest.idle;
import static billing.BillingManagerTest.startApp;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import nu.taltatia.bar.R;
import nu.taltatia.bar.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The pro dialog's buy button. (The free user's ways into the dialog, the pro rows and the pro-only
 * action picks, are tested in app.settings.SettingsFragmentTest and app.actionpicker.ActionSelectFragmentTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class ProVersionFragmentTest {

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

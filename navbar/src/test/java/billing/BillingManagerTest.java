/*
 * Runs the purchase handling of MainActivity under Robolectric and checks that anything short of a
 * verified purchase leaves the app free. startApp enables the bar's accessibility service and
 * launches through the app's start intent. assertFree checks the free-state signs together: no
 * stored json in the purchase prefs, the free-app info text, a filled banner container, action 5
 * exempt in ActionCatalog, and a visible buy row that is not pending. The @After hook clears the
 * static test purchase, so that a purchase made in one test cannot reach the next.
 */
package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.actionpicker.ActionCatalog;
import app.res.MainPagerAdapter;
import app.settings.SettingsFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import host.AppStart;

import java.util.List;

import nu.taltatia.bar.R;
import nu.taltatia.bar.activity.MainActivity;
import nu.taltatia.floating.service.NavigationBarService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** The purchase flow as MainActivity drives it over the unpaid billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

  /**
   * This pair is a product id and token with a signature that never verifies. It is used as the
   * failing case in both billing test classes.
   */
  static final String UNSIGNED_JSON = "{\"productId\":\"pro_version\",\"purchaseToken\":\"token\"}";
  static final String UNSIGNED_SIG = "bm90IGEgc2lnbmF0dXJl";

  @After
  public void unpaid() {
    // The test purchase is static on BillingClient, so it outlives the test unless it is reset to
    // null here.
    BillingClient.setTestPurchase(null);
  }

  static void idle() {
    // idle() runs only the tasks already due, without moving the clock forward.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Turns the bar's accessibility service on, as the user does in the system settings. */
  static void enableBarService() {
    Context app = RuntimeEnvironment.getApplication();
    AccessibilityServiceInfo info = new AccessibilityServiceInfo();
    info.setComponentName(new ComponentName(app, NavigationBarService.class));
    shadowOf(app.getSystemService(AccessibilityManager.class)).setEnabledAccessibilityServiceList(List.of(info));
  }

  /** Starts the app from its launcher with the bar's service on; the launcher leads to MainActivity. */
  static MainActivity startApp() throws Exception {
    enableBarService();
    return (MainActivity) AppStart.launch(AppStart.startIntent());
  }

  static MainPagerAdapter pages(MainActivity main) {
    return (MainPagerAdapter) ((ViewPager) main.findViewById(R.id.main_viewpager)).getAdapter();
  }

  static SharedPreferences purchasePrefs(Context context) {
    // The purchase prefs file is named after the app_name string resource.
    return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
  }

  static void assertFree(MainActivity main) {
    assertFalse(purchasePrefs(main).contains("json"));
    assertEquals(main.getString(R.string.ads_info_free_app), ((TextView) main.findViewById(R.id.ads_info)).getText().toString());
    FrameLayout banner = main.findViewById(R.id.ad_view_container_main);
    assertEquals(View.VISIBLE, banner.getVisibility());
    assertTrue(banner.getChildCount() > 0);
    assertTrue(ActionCatalog.isExempt(5));
    SettingsFragment settings = (SettingsFragment) pages(main).getFragment(0);
    assertTrue(settings.findPreference("pref_buy_pro").isVisible());
    // A pending purchase shows in the buy row's title, so its absence is what separates the free
    // state from the pending one.
    assertFalse(settings.findPreference("pref_buy_pro").getTitle().toString().contains("PENDING"));
  }

  @Test
  public void appStartsFreeWhenNothingWasBought() throws Exception {
    MainActivity main = startApp();
    assertEquals(BillingClient.BillingResponseCode.OK, main.getBillingManager().getResponseCode());
    assertFree(main);
  }

  @Test
  public void unverifiedPurchaseLeavesTheAppFree() throws Exception {
    // A purchase stored earlier whose signature does not verify.
    Context app = RuntimeEnvironment.getApplication();
    // Seeded before startApp, so the startup check reads this stored pair and rejects it.
    purchasePrefs(app).edit().putString("json", UNSIGNED_JSON).putString("id", UNSIGNED_SIG).commit();
    MainActivity main = startApp();
    assertFree(main);

    // The test's own purchase completes the flow, but fails the licence check.
    BillingClient.setTestPurchase(new Purchase(UNSIGNED_JSON, UNSIGNED_SIG));
    main.showDialogFragment();
    idle();
    // The log count is taken after the dialog opens and before the buy tap. Any growth therefore
    // comes from checking the bought purchase and not from the startup check.
    int checks = ShadowLog.getLogsForTag("IABUtil/Security").size();
    ProVersionFragment dialog = (ProVersionFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
    dialog.requireView().findViewById(R.id.btn_buy).performClick();
    idle();
    // The bought purchase reached the licence check and failed it.
    assertTrue(ShadowLog.getLogsForTag("IABUtil/Security").size() > checks);
    assertFree(main);
  }

  @Test
  public void purchaseStateIsSentToTheRunningBarService() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    // The RunningServiceInfo makes the bar's service look running to ActivityManager. The bound
    // controller supplies a live service context for savePurchase.
    ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
    running.service = new ComponentName(app, NavigationBarService.class);
    shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(running));
    ServiceController<NavigationBarService> bar = Robolectric.buildService(NavigationBarService.class).create().bind();

    startApp();
    // What the service kept from an earlier pro.bought; the app's answer now says nothing is bought.
    PurchaseVerifier.savePurchase(bar.get(), UNSIGNED_JSON, UNSIGNED_SIG);
    // The app answers with a pro.bought service intent that carries no json, because nothing is
    // bought. Feeding that intent to the service's start command removes the json it had stored.
    Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals("nu.taltatia.one.pro.bought", sent.getAction());
    assertNull(sent.getStringExtra("json"));
    bar.withIntent(sent).startCommand(0, 1);
    assertFalse(app.getSharedPreferences(app.getString(R.string.storedPreferences2), Context.MODE_PRIVATE).contains("json"));
    assertTrue(ActionCatalog.isExempt(5));
  }
}

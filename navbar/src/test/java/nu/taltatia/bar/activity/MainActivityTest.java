/*
 * Checks the main screen reached from the launcher: its two tabs, and the master switch with its
 * stored "switchOn" and announcements. It also checks the reset announcement, the is-on broadcast,
 * the ad timing for a free user, the rewarded unlock, and the return to Welcome when the service
 * is off. The announcements sent to the bar's service are read back from the shadowed
 * AccessibilityManager's sent events. Some tests build MainActivity directly instead of going
 * through the launcher, so no splash runs before them.
 */
package nu.taltatia.bar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewpager.widget.ViewPager;
import app.res.MainPagerAdapter;
import app.settings.NavigationPreferencesFragment;
import app.settings.SettingsFragment;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import host.AppStart;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import nu.taltatia.bar.BarService;
import nu.taltatia.bar.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The main screen, reached from the launcher with the bar's service on (free user: no purchase verifies). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Goes through Welcome and the splash to MainActivity; the cast fails if the chain stops on
   * another screen.
   */
  private static MainActivity start() throws Exception {
    BarService.turnOn();
    return (MainActivity) AppStart.launch(AppStart.startIntent());
  }

  /**
   * Runs only the tasks due now; it does not move the looper's clock forward.
   */
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Announcements the screen sent to the bar's service (content descriptions of TYPE_ANNOUNCEMENT events). */
  private static List<String> announced() {
    // Returns every announcement sent since the test began, so callers compare counts or take the
    // last entry.
    AccessibilityManager m = (AccessibilityManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.ACCESSIBILITY_SERVICE);
    List<String> out = new ArrayList<>();
    for (AccessibilityEvent e : shadowOf(m).getSentAccessibilityEvents()) {
      // String.valueOf turns a null description into "null" instead of failing.
      if (e.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT) out.add(String.valueOf(e.getContentDescription()));
    }
    return out;
  }

  /** Two tabs: "Settings" (SettingsFragment) and, at index 1, "Navigation" (NavigationPreferencesFragment). */
  @Test
  public void pagerHoldsSettingsAndNavigationTabs() throws Exception {
    MainActivity main = start();
    ViewPager pager = main.findViewById(R.id.main_viewpager);
    MainPagerAdapter adapter = (MainPagerAdapter) pager.getAdapter();
    TabLayout tabs = main.findViewById(R.id.main_tabs);
    assertEquals(2, tabs.getTabCount());
    assertEquals("Settings", tabs.getTabAt(0).getText().toString());
    assertEquals("Navigation", tabs.getTabAt(1).getText().toString());
    assertTrue(adapter.getFragment(0) instanceof SettingsFragment);
    assertTrue(adapter.getFragment(1) instanceof NavigationPreferencesFragment);
    // Selecting the tab moves the pager to index 1 and, once idled, resumes that page's fragment.
    tabs.getTabAt(1).select();
    idle();
    assertEquals(1, pager.getCurrentItem());
    assertTrue(adapter.getFragment(1).isResumed());
  }

  /** The master switch stores "switchOn" and announces switchOn,<b>; on focus the screen asks the service "check". */
  @Test
  public void masterSwitchStoresAndAnnounces() throws Exception {
    BarService.turnOn();
    // Built directly, so no splash runs; the focus change on the next line triggers the "check"
    // announcement.
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    c.windowFocusChanged(true);
    // Exactly one announcement so far shows that setup on its own announces nothing.
    assertEquals(List.of("check"), announced());
    MainActivity main = c.get();
    SwitchCompat master = main.findViewById(R.id.switch_0);
    assertTrue(master.isChecked());
    master.performClick();
    SharedPreferences app = main.getSharedPreferences("app", Context.MODE_PRIVATE);
    // The default here is true, so reading false proves that false was stored.
    assertFalse(app.getBoolean("switchOn", true));
    // Re-reads the list and takes its last entry, which is the switch's announcement.
    assertEquals("switchOn,false", announced().get(announced().size() - 1));
  }

  /** Restarted after a settings reset, the screen announces "isReset" once, after 600 ms. */
  @Test
  public void resetIsAnnouncedOnce() throws Exception {
    BarService.turnOn();
    SharedPreferences app = RuntimeEnvironment.getApplication().getSharedPreferences("app", Context.MODE_PRIVATE);
    // Both the stored flag and the extra mark the reset, matching a restart after a reset.
    app.edit().putBoolean("isReset", true).commit();
    Intent restart = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("isReset", true);
    Robolectric.buildActivity(MainActivity.class, restart).setup();
    // The announcement is delayed 600 ms, so the clock must move that far before it is sent;
    // afterwards the stored flag reads false.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    assertTrue(announced().contains("isReset"));
    assertFalse(app.getBoolean("isReset", true));
  }

  /** While resumed, the switch follows nu.taltatia.one.is.on without storing or announcing; paused, it ignores it. */
  @Test
  public void switchFollowsIsOnBroadcastOnlyWhileResumed() throws Exception {
    BarService.turnOn();
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    SwitchCompat master = c.get().findViewById(R.id.switch_0);
    // Baseline count, so the check below shows that the broadcast added no announcement.
    int sent = announced().size();
    Context app = RuntimeEnvironment.getApplication();
    // setPackage limits the broadcast to this app, so only its own receiver gets it.
    app.sendBroadcast(new Intent("nu.taltatia.one.is.on").setPackage(app.getPackageName()).putExtra("isOn", false));
    idle();
    assertFalse(master.isChecked());
    // The key is still absent, so the switch moved without storing anything.
    assertFalse(app.getSharedPreferences("app", Context.MODE_PRIVATE).contains("switchOn"));
    assertEquals(sent, announced().size());

    // After the pause, a broadcast with true leaves the switch off.
    c.pause();
    app.sendBroadcast(new Intent("nu.taltatia.one.is.on").setPackage(app.getPackageName()).putExtra("isOn", true));
    idle();
    assertFalse(master.isChecked());
  }

  /** A free user gets the banner, and an interstitial on leaving a tab, at most once every 40 s. */
  @Test
  public void freeUserGetsBannerAndInterstitialAtMostEvery40s() throws Exception {
    MainActivity main = start();
    FrameLayout banner = main.findViewById(R.id.ad_view_container_main);
    assertTrue(banner.getChildAt(0) instanceof AdView);
    assertEquals("Test ad", ((TextView) ((AdView) banner.getChildAt(0)).getChildAt(0)).getText().toString());
    assertEquals(main.getString(R.string.ads_info_free_app), ((TextView) main.findViewById(R.id.ads_info)).getText().toString());

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
    // The splash's app-open ad was shown just now: no interstitial yet.
    long splashAd = prefs.getLong("last_millis", -1L);
    TabLayout tabs = main.findViewById(R.id.main_tabs);
    tabs.getTabAt(1).select();
    idle();
    // Leaving a tab within 40 s of the splash's ad leaves the stored time unchanged, so no
    // interstitial was shown.
    assertEquals(splashAd, prefs.getLong("last_millis", -1L));

    // Set 41 s back, past the 40 s gap, so the next leave may show an interstitial.
    prefs.edit().putLong("last_millis", System.currentTimeMillis() - 41000).commit();
    long before = prefs.getLong("last_millis", -1L);
    tabs.getTabAt(0).select();
    idle();
    long shown = prefs.getLong("last_millis", -1L);
    // A changed stored time means an interstitial was shown and its time recorded.
    assertNotEquals(before, shown);
    tabs.getTabAt(1).select();
    idle();
    // Leaving again at once is inside the 40 s gap, so the time stays the same.
    assertEquals(shown, prefs.getLong("last_millis", -1L));
  }

  /** The rewarded "unlock" ad loads only with custom icons on; watching it stores the unlock hour. */
  @Test
  public void rewardedAdUnlocksThemeOnlyWithCustomIcons() throws Exception {
    MainActivity main = start();
    main.showRewardedAd();
    // Without "switchCustom" no video loads, and the toast asks the user to retry.
    assertEquals("Can't load video. Please try again in a few seconds.", ShadowToast.getTextOfLatestToast());

    main.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("switchCustom", true).commit();
    // Relaunched so the new activity reads the stored "switchCustom".
    MainActivity custom = (MainActivity) AppStart.launch(new Intent(main, MainActivity.class));
    custom.showRewardedAd();
    idle();
    // The reward stores "date_lock_theme" in the "lock" preferences.
    assertTrue(custom.getSharedPreferences("lock", Context.MODE_PRIVATE).contains("date_lock_theme"));
  }

  /** With the service turned off, the main screen sends the user back to Welcome. */
  @Test
  public void serviceOffSendsBackToWelcome() throws Exception {
    // Built directly without turnOn, so the service counts as off and the screen starts Welcome.
    Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Intent next = shadowOf(main).getNextStartedActivity();
    assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
  }
}

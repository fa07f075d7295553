/*
 * Tests the floating bar's accessibility service. connect() finds the service class through the
 * manifest's AccessibilityService filter, binds it and reports it connected, and overlay() reads
 * the last view added to the shadow window manager. Input arrives three ways: touch events
 * dispatched to the overlay root in down, move, up order; announcement events whose content
 * description is a comma-separated command; and onStartCommand intents. Main-looper time is
 * virtual and advanced with idle. Global actions and vibration are waited for in real time with
 * sleep loops. Preferences in the "app" file are committed before connect to set starting options,
 * and read afterwards to check what the service stored.
 */
package nu.taltatia.floating.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;

import java.time.Duration;
import java.util.List;

import app.actionpicker.DeviceActionThread;
import nu.taltatia.floating.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/** The bar service, started as the system starts the accessibility service the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class NavigationBarServiceTest {

  private Context app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Binds the manifest's accessibility service and tells it it is connected, as the system does. */
  @SuppressWarnings("unchecked")
  private NavigationBarService connect() throws Exception {
    // Flags 0 are enough here, since only the service's class name is needed from the match.
    List<ResolveInfo> found = app().getPackageManager().queryIntentServices(
        new Intent("android.accessibilityservice.AccessibilityService").setPackage(app().getPackageName()), 0);
    Class<? extends AccessibilityService> cls =
        (Class<? extends AccessibilityService>) Class.forName(found.get(0).serviceInfo.name);
    // Bound after create, as the system binds an accessibility service. The cast on the next line
    // requires the manifest's service to be a NavigationBarService.
    ServiceController<? extends AccessibilityService> c = Robolectric.buildService(cls).create().bind();
    NavigationBarService service = (NavigationBarService) c.get();
    service.onServiceConnected();
    // Idling for Duration.ZERO runs the tasks already due on the main looper without moving the
    // clock, so work posted during connection is done before the test looks.
    idle(Duration.ZERO);
    return service;
  }

  private static void idle(Duration d) {
    shadowOf(Looper.getMainLooper()).idleFor(d);
  }

  /** The overlay root the service added to its window manager, or null. */
  private static ViewGroup overlay(NavigationBarService s) {
    List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(s.getSystemService(Context.WINDOW_SERVICE))).getViews();
    // The newest view is taken, so after the bar is rebuilt the current root is returned. An empty
    // list means the bar was removed, and gives null.
    return views.isEmpty() ? null : (ViewGroup) views.get(views.size() - 1);
  }

  private static void send(NavigationBarService s, String command) {
    AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
    // The command must come from this package, because events from other packages are ignored.
    e.setPackageName("nu.taltatia.bar");
    e.setContentDescription(command);
    s.onAccessibilityEvent(e);
    idle(Duration.ZERO);
  }

  private static float[] centre(View v) {
    int[] at = new int[2];
    v.getLocationOnScreen(at);
    // Centre in screen coordinates. For example, a view at (100, 40) that is 60 by 32 gives (130,
    // 56).
    return new float[] {at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f};
  }

  private static void touch(ViewGroup root, int action, long down, long time, float x, float y) {
    // Meta state 0. The event is dispatched synchronously and then recycled back to the pool.
    MotionEvent e = MotionEvent.obtain(down, time, action, x, y, 0);
    root.dispatchTouchEvent(e);
    e.recycle();
  }

  private static void tap(ViewGroup root, View button) {
    float[] p = centre(button);
    long t = SystemClock.uptimeMillis();
    touch(root, MotionEvent.ACTION_DOWN, t, t, p[0], p[1]);
    // Down and up at the same point, 50 ms apart, which is far shorter than the one-second hold
    // used for a long press below.
    touch(root, MotionEvent.ACTION_UP, t, t + 50, p[0], p[1]);
  }

  /**
   * Positive dy moves the finger down the screen. The gesture uses two move steps over 30 ms and
   * is then followed by one virtual second for the bar to settle.
   */
  private static void swipe(ViewGroup root, float dy) {
    View bar = root.findViewById(R.id.linearBar);
    float[] p = centre(bar);
    long t = SystemClock.uptimeMillis();
    touch(root, MotionEvent.ACTION_DOWN, t, t, p[0], p[1]);
    touch(root, MotionEvent.ACTION_MOVE, t, t + 10, p[0], p[1] + dy / 2);
    touch(root, MotionEvent.ACTION_MOVE, t, t + 20, p[0], p[1] + dy);
    touch(root, MotionEvent.ACTION_UP, t, t + 30, p[0], p[1] + dy);
    idle(Duration.ofSeconds(1));
  }

  /** Waits for the action thread a tap or long press starts to perform its global action. */
  private static List<Integer> globalActions(NavigationBarService s, int count) throws InterruptedException {
    List<Integer> done = shadowOf(s).getGlobalActionsPerformed();
    // Polls at most 200 times, 10 ms each, so about two seconds of real time. It returns the live
    // list even when count was not reached, so the caller's assertion shows the shortfall.
    for (int i = 0; i < 200 && done.size() < count; i++) {
      Thread.sleep(10);
      idle(Duration.ZERO);
    }
    return done;
  }

  private static boolean expanded(ViewGroup root) {
    // The expanded state is judged only by whether the back button is visible.
    return root.findViewById(R.id.backButton).getVisibility() == View.VISIBLE;
  }

  @Test
  public void connectDrawsOverlayBarWithBackHomeRecents() throws Exception {
    NavigationBarService s = connect();
    ViewGroup root = overlay(s);
    assertNotNull(root);
    WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
    assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, lp.type);
    assertEquals(Gravity.BOTTOM, lp.gravity);
    LinearLayout bar = root.findViewById(R.id.linearBar);
    assertEquals(LinearLayout.HORIZONTAL, bar.getOrientation());
    // Left to right, the buttons are back, home and recents.
    assertEquals(R.id.backButton, bar.getChildAt(0).getId());
    assertEquals(R.id.homeButton, bar.getChildAt(1).getId());
    assertEquals(R.id.recentButton, bar.getChildAt(2).getId());
    assertTrue(bar.getChildAt(0).isShown() && bar.getChildAt(2).isShown());
    // 32 dp thick at the default height setting
    assertEquals(32, bar.getLayoutParams().height);
  }

  @Test
  public void swipeDownCollapsesAndSwipeUpExpands() throws Exception {
    NavigationBarService s = connect();
    ViewGroup root = overlay(s);
    // A 200-pixel swipe down collapses the bar to an 8-pixel strip, and the same swipe upward
    // brings back the 32-pixel bar.
    swipe(root, 200);
    assertFalse(expanded(root));
    assertEquals(8, root.findViewById(R.id.linearBar).getLayoutParams().height);
    swipe(root, -200);
    assertTrue(expanded(root));
    assertEquals(32, root.findViewById(R.id.linearBar).getLayoutParams().height);
  }

  @Test
  public void autoHideCollapsesAfterFiveSecondsAndTapOnStripExpands() throws Exception {
    // commit writes synchronously, so the service reads an auto-hide delay of 5 seconds when it
    // connects.
    app().getSharedPreferences("app", Context.MODE_PRIVATE).edit().putInt("autoHideSec", 5).commit();
    NavigationBarService s = connect();
    ViewGroup root = overlay(s);
    idle(Duration.ofSeconds(4));
    assertTrue(expanded(root));
    idle(Duration.ofSeconds(2));
    // Still expanded at 4 seconds and collapsed at 6 seconds, so the hide fires between the two.
    assertFalse(expanded(root));
    // A tap on the collapsed strip expands it again.
    tap(root, root.findViewById(R.id.linearBar));
    assertTrue(expanded(root));
    // The settings' lock-bar set (one flag per orientation) locks the bar: it no longer hides.
    send(s, "isLockBarSet,false,true,false");
    // Six seconds is past the 5-second delay, yet a locked bar stays expanded, and the lock is
    // stored as isLockBar.
    idle(Duration.ofSeconds(6));
    assertTrue(expanded(root));
    assertTrue(app().getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("isLockBar", false));
  }

  @Test
  public void tapsRunGlobalBackHomeRecentsAndVibrate() throws Exception {
    app().getSharedPreferences("app", Context.MODE_PRIVATE).edit()
        .putBoolean("isVibrate", true).putInt("vibrateInt", 7).commit();
    NavigationBarService s = connect();
    ViewGroup root = overlay(s);
    tap(root, root.findViewById(R.id.backButton));
    // The test waits after each tap, so the recorded actions are in tap order: back, then home,
    // then recents.
    assertEquals(1, globalActions(s, 1).size());
    tap(root, root.findViewById(R.id.homeButton));
    globalActions(s, 2);
    tap(root, root.findViewById(R.id.recentButton));
    assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME,
        AccessibilityService.GLOBAL_ACTION_RECENTS), globalActions(s, 3));
    // Polls the shadow vibrator up to 100 times at 10 ms each until it reports vibrating.
    for (int i = 0; i < 100 && !shadowOf((android.os.Vibrator) s.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating(); i++) {
      Thread.sleep(10);
    }
    assertEquals(200, shadowOf((android.os.Vibrator) s.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
  }

  @Test
  public void longPressRunsConfiguredAction() throws Exception {
    NavigationBarService s = connect();
    ViewGroup root = overlay(s);
    // Sets the home button's long-press action to 11, which the test expects to run
    // GLOBAL_ACTION_NOTIFICATIONS.
    send(s, "homeLongValue,11");
    float[] p = centre(root.findViewById(R.id.homeButton));
    long t = SystemClock.uptimeMillis();
    touch(root, MotionEvent.ACTION_DOWN, t, t, p[0], p[1]);
    // Holding for one virtual second before the up event makes the press long. The up event uses
    // the current uptime.
    idle(Duration.ofSeconds(1));
    touch(root, MotionEvent.ACTION_UP, t, SystemClock.uptimeMillis(), p[0], p[1]);
    assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS), globalActions(s, 1));
  }

  @Test
  public void checkIsAnsweredAndSwitchOnRemovesAndRestoresBar() throws Exception {
    NavigationBarService s = connect();
    // switchOn with false removes the overlay entirely, so overlay returns null.
    send(s, "switchOn,false");
    assertNull(overlay(s));
    send(s, "check");
    // The reply is the first broadcast sent. The getBooleanExtra default is true, so a reply
    // without isOn would fail.
    Intent reply = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
    assertEquals("nu.taltatia.one.is.on", reply.getAction());
    assertFalse(reply.getBooleanExtra("isOn", true));
    send(s, "switchOn,true");
    // switchOn with true adds the overlay back expanded, and the value is stored in the "switchOn"
    // preference.
    assertTrue(expanded(overlay(s)));
    assertTrue(app().getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("switchOn", false));
  }

  @Test
  public void settingCommandsRestyleAndRebuildBar() throws Exception {
    NavigationBarService s = connect();
    // -16776961 is 0xFF0000FF read as a signed 32-bit int, because 4278190335 minus 2^32 is
    // -16776961. It is an opaque colour with only the blue channel set.
    send(s, "colorBg,-16776961");
    send(s, "sbHeight,50");
    // Reversing the buttons puts recents first. The sbHeight of 50 must give a height of 16
    // pixels.
    send(s, "isReverseBtn,true");
    LinearLayout bar = overlay(s).findViewById(R.id.linearBar);
    assertEquals(R.id.recentButton, bar.getChildAt(0).getId());
    assertEquals(16, bar.getLayoutParams().height);
    assertEquals(0xFF0000FF, ((ColorDrawable) bar.getBackground()).getColor());
    assertEquals(0xFF0000FF, app().getSharedPreferences("app", Context.MODE_PRIVATE).getInt("colorBg", 0));
  }

  @Test
  public void rotationRebuildsBarVerticalAtConfiguredEdge() throws Exception {
    NavigationBarService s = connect();
    // Rotates the default display by 90 degrees and passes a landscape configuration directly to
    // the service, as a rotation would.
    shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
    Configuration land = new Configuration(s.getResources().getConfiguration());
    land.orientation = Configuration.ORIENTATION_LANDSCAPE;
    s.onConfigurationChanged(land);
    ViewGroup root = overlay(s);
    assertEquals(LinearLayout.VERTICAL, ((LinearLayout) root.findViewById(R.id.linearBar)).getOrientation());
    // At this rotation the bar becomes vertical and is pinned to the right edge.
    assertEquals(Gravity.RIGHT, ((WindowManager.LayoutParams) root.getLayoutParams()).gravity);
  }

  /** Switching from the tile is a pro feature; commands from other packages are ignored. */
  @Test
  public void tileSwitchNeedsProAndForeignCommandsAreIgnored() throws Exception {
    NavigationBarService s = connect();
    // The tile-tagged switch shows the paywall toast and leaves the overlay in place.
    send(s, "switchOn,false,tile");
    assertEquals(s.getString(R.string.paywall_popup), ShadowToast.getTextOfLatestToast());
    assertNotNull(overlay(s));
    AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
    e.setPackageName("com.example.other");
    e.setContentDescription("switchOn,false");
    // No idle is needed afterwards, because the overlay is checked straight away and must still be
    // there.
    s.onAccessibilityEvent(e);
    assertNotNull(overlay(s));
  }

  @Test
  public void startCommandsSwitchViaPaywallAndStorePurchase() throws Exception {
    NavigationBarService s = connect();
    // The "pro.OFF" start action also shows the paywall and keeps the bar.
    s.onStartCommand(new Intent("nu.taltatia.one.pro.OFF"), 0, 1);
    assertEquals(s.getString(R.string.paywall_popup), ShadowToast.getTextOfLatestToast());
    assertNotNull(overlay(s));
    // A "bought" intent carrying json and id stores the json in the storedPreferences2 file, and
    // action 5 then stops being exempt. A second "bought" intent without extras removes the json,
    // and action 5 is exempt again.
    s.onStartCommand(new Intent("nu.taltatia.one.pro.bought").putExtra("json", "{}").putExtra("id", "sig"), 0, 2);
    assertFalse(app.actionpicker.ActionCatalog.isExempt(5));
    android.content.SharedPreferences stored = app().getSharedPreferences(
        app().getString(nu.taltatia.bar.R.string.storedPreferences2), Context.MODE_PRIVATE);
    assertEquals("{}", stored.getString("json", null));
    s.onStartCommand(new Intent("nu.taltatia.one.pro.bought"), 0, 3);
    assertTrue(app.actionpicker.ActionCatalog.isExempt(5));
    assertNull(stored.getString("json", null));
  }

  /** The status notification needs a verified purchase: unpaid, asking for it posts nothing. */
  @Test
  public void statusNotificationNeedsVerifiedPurchase() throws Exception {
    NavigationBarService s = connect();
    send(s, "isShowNoti,true");
    // Notification 556 is not posted without a verified purchase, but the isShowNoti preference is
    // still stored as true.
    assertNull(shadowOf((android.app.NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotification(556));
    assertTrue(app().getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("isShowNoti", false));
  }

  private static void run(NavigationBarService s, int code) throws InterruptedException {
    // Runs the action thread and joins it, so the action has finished before idle delivers
    // anything it posted to the main thread, such as a toast.
    DeviceActionThread t = new DeviceActionThread(s, code);
    t.start();
    t.join();
    idle(Duration.ZERO);
  }

  /** Unpaid, the service marks screenshot, app, shortcut and hide as exempt: they do not run. */
  @Test
  public void exemptActionsAreBlockedForFreeUsers() throws Exception {
    NavigationBarService s = connect();
    // For a free user, code 5 performs no global action, leaves the overlay in place, and shows
    // the action-blocked toast.
    run(s, 5);
    assertTrue(shadowOf(s).getGlobalActionsPerformed().isEmpty());
    assertNotNull(overlay(s));
    assertEquals(s.getString(appsupport.StringIds.actionBlocked), ShadowToast.getTextOfLatestToast());
  }
}

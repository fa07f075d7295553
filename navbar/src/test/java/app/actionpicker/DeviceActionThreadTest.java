/*
 * Runs action codes one at a time on a DeviceActionThread bound to a NavigationBarService built by
 * Robolectric, then checks what the shadows recorded: global actions, started activities, media
 * key events, system setting values, toasts, Bluetooth and Do Not Disturb state, and wake locks.
 * run starts the thread, waits for it, then drains the main looper, so work the thread posts back
 * to the main thread has happened before any assertion. setUp builds a new service for each test,
 * and the permission state that codes depend on is set by each test before it runs them.
 */
package app.actionpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import nu.ixvolin.mylibrary.activity.RequestPermissionActivity;
import nu.taltatia.bar.activity.WelcomeActivity;
import nu.taltatia.floating.service.NavigationBarService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The action codes, run against the bar's accessibility service as a tap or long press runs them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceActionThreadTest {

  private NavigationBarService service;
  private ShadowApplication app;

  @Before
  public void setUp() {
    service = Robolectric.buildService(NavigationBarService.class).create().get();
    app = shadowOf(RuntimeEnvironment.getApplication());
  }

  /**
   * join alone is not enough: toasts and activity starts may be posted to the main looper, which
   * idle then runs.
   */
  private void run(int code, String argument) throws InterruptedException {
    DeviceActionThread t = new DeviceActionThread(service, code, argument);
    t.start();
    t.join();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private List<String> startedActions() {
    List<String> actions = new ArrayList<>();
    // Drains the started-activity queue; inserting at index 0 reverses the drain order so the list
    // follows the order the codes ran in, as the assertion below expects.
    for (Intent i; (i = app.getNextStartedActivity()) != null; ) {
      // Explicit intents are recorded by class name, implicit ones by action; e.g. code 16 yields
      // WelcomeActivity's name.
      actions.add(0, i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
    }
    return actions;
  }

  /** The user's "modify system settings" switch for this app. */
  private void writeSettings(int mode) {
    ((AppOpsManager) service.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
        android.os.Process.myUid(), service.getPackageName(), mode);
  }

  /**
   * Settings.System.getInt without a default throws SettingNotFoundException for an unset key,
   * failing the test instead of returning a placeholder.
   */
  private int systemInt(String key) throws Exception {
    return Settings.System.getInt(service.getContentResolver(), key);
  }

  @Test
  public void navigationCodesPerformGlobalActions() throws Exception {
    // Twelve codes but ten recorded global actions, so two of these codes perform none on this
    // service.
    for (int code : new int[] {-3, -2, -1, 1, 2, 3, 4, 11, 12, 33, 41, 43}) run(code, null);
    assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME,
        AccessibilityService.GLOBAL_ACTION_RECENTS, AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN,
        AccessibilityService.GLOBAL_ACTION_POWER_DIALOG, AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN,
        AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS, AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS,
        AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN, AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN),
        shadowOf(service).getGlobalActionsPerformed());
  }

  @Test
  public void launchCodesStartTheirActivities() throws Exception {
    for (int code : new int[] {6, 8, 9, 13, 14, 15, 16}) run(code, null);
    assertEquals(List.of("android.media.action.IMAGE_CAPTURE", Settings.Panel.ACTION_INTERNET_CONNECTIVITY,
        "android.intent.action.VOICE_COMMAND", Intent.ACTION_DIAL, Intent.ACTION_VIEW, Settings.ACTION_SETTINGS,
        WelcomeActivity.class.getName()), startedActions());
    // no app answers the Google search query here
    run(10, null);
    assertEquals("Your device doesn't support web search.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void mediaCodesAdjustVolumeAndSendMediaKeys() throws Exception {
    AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    // Six codes give six media key events, checked in the order the codes ran.
    for (int code : new int[] {7, 19, 20, 21, 22, 23}) run(code, null);
    List<Integer> keys = new ArrayList<>();
    for (KeyEvent k : shadowOf(audio).getDispatchedMediaKeyEvents()) keys.add(k.getKeyCode());
    assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS,
        KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), keys);
  }

  @Test
  public void settingCodesWriteRotationAndBrightness() throws Exception {
    // Write access and the starting values (rotation on, automatic brightness, brightness 250) are
    // set first so each code's change shows as a differing value.
    writeSettings(AppOpsManager.MODE_ALLOWED);
    Settings.System.putInt(service.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
    Settings.System.putInt(service.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
    Settings.System.putInt(service.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 250);
    run(25, null);
    assertEquals(0, systemInt(Settings.System.ACCELEROMETER_ROTATION));
    run(26, "0");
    assertEquals(1, systemInt(Settings.System.USER_ROTATION));
    run(27, "1");
    assertEquals(0, systemInt(Settings.System.USER_ROTATION));
    assertEquals("Portrait locked", ShadowToast.getTextOfLatestToast());
    run(29, null);
    assertEquals(0, systemInt(Settings.System.SCREEN_BRIGHTNESS_MODE));
    run(30, null);
    assertEquals(255, systemInt(Settings.System.SCREEN_BRIGHTNESS));
    run(40, null);
    assertEquals(185, systemInt(Settings.System.SCREEN_BRIGHTNESS));
    run(36, null);
    assertEquals(128, systemInt(Settings.System.SCREEN_BRIGHTNESS));
  }

  /** Without WRITE_SETTINGS nothing is written and the app's permission page is opened. */
  @Test
  public void settingCodeWithoutPermissionOpensPermissionPage() throws Exception {
    // With the op denied, code 38 must leave brightness at 100 and start only the
    // manage-write-settings page.
    writeSettings(AppOpsManager.MODE_ERRORED);
    Settings.System.putInt(service.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
    Settings.System.putInt(service.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
    run(38, null);
    assertEquals(100, systemInt(Settings.System.SCREEN_BRIGHTNESS));
    assertEquals(List.of(Settings.ACTION_MANAGE_WRITE_SETTINGS), startedActions());
  }

  @Test
  public void bluetoothDndAndWakeCodes() throws Exception {
    // Without BLUETOOTH_CONNECT the code starts RequestPermissionActivity, carrying the permission
    // and the code 28 to retry with.
    run(28, null);
    Intent ask = app.getNextStartedActivity();
    assertEquals(RequestPermissionActivity.class.getName(), ask.getComponent().getClassName());
    assertEquals(Manifest.permission.BLUETOOTH_CONNECT, ask.getStringExtra("permission"));
    assertEquals(28, ask.getIntExtra("action", 0));
    app.grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    // The starting adapter state is read rather than assumed, so the check below only requires
    // that code 28 flips it.
    boolean wasOn = ((BluetoothManager) service.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().isEnabled();
    run(28, null);
    assertEquals(!wasOn, ((BluetoothManager) service.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().isEnabled());

    NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification policy access must be granted, or the interruption filter cannot be changed by
    // code 32.
    shadowOf(nm).setNotificationPolicyAccessGranted(true);
    nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
    run(32, null);
    assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.getCurrentInterruptionFilter());

    run(42, null);
    // Code 42 leaves the most recent wake lock held after run returns.
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
  }

}

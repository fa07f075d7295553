/*
 * Runs device action 28 on a DeviceActionThread with BLUETOOTH_CONNECT denied, then catches the
 * activity that the action starts and builds it. The permission request it makes is kept in
 * fields, so each test must call askForBluetooth before it uses them. Each test then answers
 * onRequestPermissionsResult. A grant announces the pending action to the accessibility manager,
 * and a denial shows a toast naming the permission; both finish the activity.
 */
package nu.ixvolin.mylibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import app.actionpicker.DeviceActionThread;
import nu.taltatia.floating.service.NavigationBarService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccessibilityManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** The invisible permission request that the Bluetooth toggle (action 28) starts from the bar service. */
@RunWith(RobolectricTestRunner.class)
public class RequestPermissionActivityTest {

  /** Runs action 28 without BLUETOOTH_CONNECT and starts the activity it asks for, which requests the permission. */
  private void askForBluetooth(ShadowApplication app) throws Exception {
    // Denied first so the action can't run directly and has to ask for the permission.
    app.denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    DeviceActionThread t = new DeviceActionThread(
        Robolectric.buildService(NavigationBarService.class).create().get(), 28, null);
    t.start();
    // The join makes the action finish on its thread before the main looper is idled.
    t.join();
    // Runs what the action posted to the main thread, such as starting the permission activity.
    shadowOf(Looper.getMainLooper()).idle();
    Intent ask = app.getNextStartedActivity();
    // setup runs onCreate, where the activity requests the permission that is read on the next
    // line.
    RequestPermissionActivity activity = Robolectric.buildActivity(RequestPermissionActivity.class, ask).setup().get();
    request = shadowOf(activity).getLastRequestedPermission();
    this.activity = activity;
  }

  /**
   * Set only by askForBluetooth and null until it runs; JUnit makes a new instance for each test,
   * so nothing carries over between tests.
   */
  private RequestPermissionActivity activity;
  private ShadowActivity.PermissionsRequest request;

  @Test
  public void grantedPermissionAnnouncesThePendingAction() throws Exception {
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    ShadowAccessibilityManager am = shadowOf((AccessibilityManager)
        RuntimeEnvironment.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE));
    // The manager is enabled so the announcement can be sent and recorded as a sent event.
    am.setEnabled(true);
    askForBluetooth(app);
    assertEquals(Manifest.permission.BLUETOOTH_CONNECT, request.requestedPermissions[0]);
    // The grant is recorded before the callback, so any permission check the activity makes agrees
    // with the result array.
    app.grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    AccessibilityEvent announced = null;
    // Keeps the last announcement, because other events may have been sent earlier in the run.
    for (AccessibilityEvent e : am.getSentAccessibilityEvents()) {
      if (e.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT) announced = e;
    }
    assertEquals("performAction2,28,null", announced.getContentDescription().toString());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void deniedPermissionSaysSoAndFinishes() throws Exception {
    // The denial path needs no accessibility set-up; only the toast and the finish are checked.
    askForBluetooth(shadowOf(RuntimeEnvironment.getApplication()));
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("Please allow permission : " + Manifest.permission.BLUETOOTH_CONNECT, ShadowToast.getTextOfLatestToast());
    assertTrue(activity.isFinishing());
  }
}

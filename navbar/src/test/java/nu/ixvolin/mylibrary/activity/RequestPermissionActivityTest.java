package nu.ixvolin.mylibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.accessibility.AccessibilityManager;

import app.actionpicker.ActionCatalog;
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

/** The invisible permission request a call shortcut (action 24) starts from the bar service. */
@RunWith(RobolectricTestRunner.class)
public class RequestPermissionActivityTest {

  private static final String CALL = "tel:123#Intent;action=android.intent.action.CALL;end";

  /** Runs action 24 without CALL_PHONE and starts the activity it asks for, which requests the permission. */
  private void askForCall(ShadowApplication app) throws Exception {
    ActionCatalog.setExemptIds(null);
    app.denyPermissions(Manifest.permission.CALL_PHONE);
    DeviceActionThread t = new DeviceActionThread(
        Robolectric.buildService(NavigationBarService.class).create().get(), 24, CALL);
    t.start();
    t.join();
    shadowOf(Looper.getMainLooper()).idle();
    Intent ask = app.getNextStartedActivity();
    RequestPermissionActivity activity = Robolectric.buildActivity(RequestPermissionActivity.class, ask).setup().get();
    request = shadowOf(activity).getLastRequestedPermission();
    this.activity = activity;
  }

  private RequestPermissionActivity activity;
  private ShadowActivity.PermissionsRequest request;

  @Test
  public void grantedPermissionAnnouncesThePendingAction() throws Exception {
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    ShadowAccessibilityManager am = shadowOf((AccessibilityManager)
        RuntimeEnvironment.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE));
    am.setEnabled(true);
    askForCall(app);
    assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
    app.grantPermissions(Manifest.permission.CALL_PHONE);
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals("performAction2,24," + CALL,
        am.getSentAccessibilityEvents().get(0).getContentDescription().toString());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void deniedPermissionSaysSoAndFinishes() throws Exception {
    askForCall(shadowOf(RuntimeEnvironment.getApplication()));
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("Please allow permission : " + Manifest.permission.CALL_PHONE, ShadowToast.getTextOfLatestToast());
    assertTrue(activity.isFinishing());
  }
}

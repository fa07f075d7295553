/*
 * Finds the app's accessibility service by asking the package manager for the AccessibilityService
 * action within this package. It then makes that service the only entry in the shadowed manager's
 * enabled list and enables the manager. Tests call turnOn before a launch so the app sees its
 * service as on.
 */
package nu.taltatia.bar;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.accessibility.AccessibilityManager;
import java.util.Collections;
import java.util.List;
import org.robolectric.RuntimeEnvironment;

/** Turns the manifest's accessibility service on in the system's list of enabled services, as the user would. */
public final class BarService {
  /**
   * A holder for one static method; it is never instantiated.
   */
  private BarService() {
  }

  public static void turnOn() {
    Context app = RuntimeEnvironment.getApplication();
    List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
        new Intent("android.accessibilityservice.AccessibilityService").setPackage(app.getPackageName()), 0);
    AccessibilityServiceInfo info = new AccessibilityServiceInfo();
    // Takes the first match; if the manifest declares no such service the list is empty and get(0)
    // throws IndexOutOfBoundsException.
    info.setComponentName(new ComponentName(app.getPackageName(), found.get(0).serviceInfo.name));
    AccessibilityManager manager = (AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE);
    shadowOf(manager).setEnabledAccessibilityServiceList(Collections.singletonList(info));
    shadowOf(manager).setEnabled(true);
  }
}

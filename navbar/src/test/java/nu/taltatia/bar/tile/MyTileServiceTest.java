/*
 * Drives the quick settings tile service as the system would. The service class is found through
 * the manifest's QS_TILE intent filter, and the accessibility state is set through
 * ShadowAccessibilityManager. Commands the tile sends toward the bar service are read back as the
 * content descriptions of announcement events. The bar's reply is simulated with the
 * "nu.taltatia.one.is.on" broadcast. The tests check that the tile state follows that reply and
 * what a click does with the service on and with it off.
 */
package nu.taltatia.bar.tile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import java.util.ArrayList;
import java.util.List;

import nu.taltatia.bar.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccessibilityManager;

/** The quick settings tile, started as the system starts the tile service the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class MyTileServiceTest {

  private final Context app = RuntimeEnvironment.getApplication();

  /**
   * Queries only services in the app's own package that handle the action. GET_META_DATA makes the
   * returned info carry the service's meta-data for the AccessibilityServiceInfo built from it.
   * get(0) takes the first match and throws IndexOutOfBoundsException if there is none.
   */
  private ResolveInfo manifestService(String action) {
    return app.getPackageManager().queryIntentServices(
        new Intent(action).setPackage(app.getPackageName()), PackageManager.GET_META_DATA).get(0);
  }

  private MyTileService startTile() throws Exception {
    // The class name comes from the manifest entry, so the lookup follows whatever class the
    // manifest declares. The cast on the next line throws ClassCastException if that class is not
    // a MyTileService.
    Class<?> cls = Class.forName(manifestService("android.service.quicksettings.action.QS_TILE").serviceInfo.name);
    return (MyTileService) Robolectric.buildService(cls.asSubclass(android.app.Service.class)).create().get();
  }

  /** Turns the bar's accessibility service on in the accessibility settings, from its manifest entry. */
  private ShadowAccessibilityManager accessibilityOn() throws Exception {
    ShadowAccessibilityManager am = shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE));
    // Both the global enabled flag and the list of enabled services are set, and the list holds an
    // info built from the bar's own manifest entry.
    am.setEnabled(true);
    am.setEnabledAccessibilityServiceList(List.of(new AccessibilityServiceInfo(
        manifestService("android.accessibilityservice.AccessibilityService"), app)));
    return am;
  }

  /**
   * Keeps only TYPE_ANNOUNCEMENT events, in the order they were sent, and uses each one's content
   * description as the command text.
   */
  private static List<String> commands(ShadowAccessibilityManager am) {
    List<String> sent = new ArrayList<>();
    for (AccessibilityEvent e : am.getSentAccessibilityEvents()) {
      if (e.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT) sent.add(e.getContentDescription().toString());
    }
    return sent;
  }

  @Test
  public void tileMirrorsBarStateAndClickSwitchesBar() throws Exception {
    ShadowAccessibilityManager am = accessibilityOn();
    MyTileService tile = startTile();
    // The tile's state is read only after onStartListening, where the tile begins following the
    // bar.
    tile.onStartListening();
    // Before any reply arrives from the bar, the tile shows inactive.
    assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    // Simulates the bar's answer, confined to this package. The broadcast is delivered only when
    // the main looper is idled on the next line.
    app.sendBroadcast(new Intent("nu.taltatia.one.is.on").setPackage(app.getPackageName()).putExtra("isOn", true));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
    tile.onClick();
    // A click flips the tile at once, without waiting for a new reply.
    assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    // "check" is sent before the click, and the click then sends switchOn with false and the
    // source tag tile, in that order.
    assertEquals(List.of("check", "switchOn,false,tile"), commands(am));
  }

  /** While the accessibility service is off, a click opens the welcome screen and sends nothing. */
  @Test
  public void clickWhileServiceIsOffOpensWelcome() throws Exception {
    // accessibilityOn is not called here, so the shadow reports no enabled accessibility service.
    MyTileService tile = startTile();
    tile.onStartListening();
    tile.onClick();
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(WelcomeActivity.class.getName(), started.getComponent().getClassName());
    // Opening Welcome does not change the tile, which stays inactive.
    assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
  }
}

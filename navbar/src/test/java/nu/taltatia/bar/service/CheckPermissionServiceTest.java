/*
 * Checks the permission-wait flow under Robolectric. AppStart.launch must start
 * CheckPermissionService, which is then built from that same intent and started by hand. The main
 * looper is advanced in virtual time, first with the bar service off and then with it on, and the
 * started activities and the service's self-stop are read back. The steps must stay in this order
 * because each getNextStartedActivity call takes the oldest started intent off the shadow's queue.
 */
package nu.taltatia.bar.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import host.AppStart;
import java.time.Duration;
import nu.taltatia.bar.BarService;
import nu.taltatia.bar.activity.WelcomeActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class CheckPermissionServiceTest {

  /** The set-up screen starts the check; it polls while the service is off and opens Welcome once it is on. */
  @Test
  public void startsWelcomeOnceTheServiceIsOn() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ShadowApplication shadowApp = shadowOf(app);
    AppStart.launch(AppStart.startIntent());
    Intent check = shadowApp.getNextStartedService();
    assertEquals(CheckPermissionService.class.getName(), check.getComponent().getClassName());

    // Building the service from the captured intent gives it the extras that launch put there.
    // create followed by startCommand with flags 0 and start id 1 follows the order in which the
    // system calls a started service.
    ServiceController<CheckPermissionService> c = Robolectric.buildService(CheckPermissionService.class, check).create();
    c.startCommand(0, 1);
    // Three seconds of virtual main-looper time run every check posted in that span, and while the
    // service is off none of them may open an activity.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertNull(shadowApp.getNextStartedActivity());

    // After the service turns on, 300 ms of virtual time must be enough for the next check to
    // notice it.
    BarService.turnOn();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    Intent welcome = shadowApp.getNextStartedActivity();
    assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
    int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    // Masking with both flags ignores any other flags on the intent, and it requires both of these
    // to be set.
    assertEquals(task, welcome.getFlags() & task);
    assertTrue(welcome.getBooleanExtra("showHowto", false));
    // The service must have called stopSelf once Welcome was opened.
    assertTrue(shadowOf(c.get()).isStoppedBySelf());

    // No more checks after success.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertNull(shadowApp.getNextStartedActivity());
  }
}

/*
 * Builds the status notification for the on and the off state and checks its channel, ongoing flag
 * and text. It also checks that the first action's pending intent goes to NavigationBarService
 * with the opposite switch action.
 */
package notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import nu.taltatia.bar.R;
import nu.taltatia.floating.service.NavigationBarService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bar's status notification (id 556, pro users): it shows the state and switches the bar from its action. */
@RunWith(RobolectricTestRunner.class)
public class NotificationBuilderTest {

  @Test
  public void statusNotificationOffersTheOppositeSwitch() {
    Context app = RuntimeEnvironment.getApplication();
    Notification on = new NotificationBuilder().build(app, true);
    assertEquals(app.getPackageName() + ".one", on.getChannelId());
    // An ongoing flag keeps the notification from being swiped away while the bar runs.
    assertTrue((on.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals(app.getString(R.string.svc_status_on), on.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // getSavedIntent reads back the intent wrapped inside the action's PendingIntent.
    Intent toggle = shadowOf(on.actions[0].actionIntent).getSavedIntent();
    assertEquals(NavigationBarService.class.getName(), toggle.getComponent().getClassName());
    assertEquals("nu.taltatia.one.pro.OFF", toggle.getAction());
    Notification off = new NotificationBuilder().build(app, false);
    assertEquals("nu.taltatia.one.pro.ON", shadowOf(off.actions[0].actionIntent).getSavedIntent().getAction());
  }
}

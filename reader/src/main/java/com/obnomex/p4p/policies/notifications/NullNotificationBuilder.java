/*
 * Builder that posts nothing: buildAndNotify returns false at once, giving NullNotificationOutput
 * a builder to hand out.
 */
package com.obnomex.p4p.policies.notifications;

import android.content.Intent;

/** <p>Does nothing. Just being a place holder.</p> */
final class NullNotificationBuilder extends NotificationBuilder {
  NullNotificationBuilder(NotificationOutput notificationOutput, Intent intent) {
    super(notificationOutput, intent);
  }

  @Override
  public final boolean buildAndNotify() {
    return false;
  }
}

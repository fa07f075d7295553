/*
 * Inert NotificationOutput that BaseNotificationsPolicy returns for unmatched output names. Each
 * method does nothing or returns null or 0, and newNotification returns a NullNotificationBuilder,
 * so callers can still chain setters and buildAndNotify.
 */
package com.obnomex.p4p.policies.notifications;

import android.content.Intent;
import android.net.Uri;

import java.util.Map;

final class NullNotificationOutput implements NotificationOutput {
  @Override
  public final void clear() {}

  @Override
  public final void customizeSound(Uri sound) {}

  @Override
  public final String getChannelId() {
    return null;
  }

  @Override
  public final String getDefaultNotificationTitleForOutput() {
    return null;
  }

  @Override
  public final int getCurrentNotificationsCount() {
    return 0;
  }

  /**
   * Every call returns ID 0, but nothing is ever posted with it.
   */
  @Override
  public final int getNextNotificationId() {
    return 0;
  }

  @Override
  public final int getNotificationIconResource() {
    return 0;
  }

  @Override
  public final NotificationBuilder newNotification(Intent intent, Map<String, String> data) {
    return new NullNotificationBuilder(this, intent);
  }
}

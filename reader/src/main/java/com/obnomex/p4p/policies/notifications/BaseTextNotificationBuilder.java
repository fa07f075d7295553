/*
 * Builds and posts a plain text notification. buildAndNotify takes the next ID from the output,
 * createNotificationBuilder fills a NotificationCompat builder, and showNotification posts the
 * result through the policy's NotificationManager. The image subclass reuses these two protected
 * steps with its own posting timing.
 */
package com.obnomex.p4p.policies.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;

import com.obnomex.p4p.core.App;

public class BaseTextNotificationBuilder extends NotificationBuilder {
  /**
   * Tag read and written by the image subclass's loading listener through getTag and setTag.
   */
  protected Object mTag = null;

  public BaseTextNotificationBuilder(
    BaseNotificationsPolicy.BaseNotificationOutput output, Intent intent
  ) {
    super(output, intent);

    // The sound defaults to the system notification sound until setSound changes it; setting null
    // removes it.
    mSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
  }

  @Override
  public boolean buildAndNotify() {
    int notId;
    NotificationCompat.Builder builder;

    notId = mNotificationOutput.getNextNotificationId();
    builder = this.createNotificationBuilder(notId);
    this.showNotification(builder, notId);

    return false;
  }

  protected NotificationCompat.Builder createNotificationBuilder(int notId) {
    Context ctx;
    NotificationCompat.Builder builder;
    PendingIntent pIntent;

    ctx = App.get();
    // Request code 3000 plus the ID gives each notification its own PendingIntent; for example, ID
    // 100 uses 3100. Matching PendingIntents with the same code would otherwise be shared.
    pIntent = PendingIntent.getActivity(
      ctx, 3000 + notId, mIntent, PendingIntent.FLAG_IMMUTABLE
    );

    // The channel ID can carry a sound suffix. On Android 8.0 and later, the channel's sound
    // decides what plays, not the setSound call below.
    builder = new NotificationCompat.Builder(ctx, mNotificationOutput.getChannelId())
      .setSmallIcon(mNotificationOutput.getNotificationIconResource())
      .setAutoCancel(true)
      .setContentIntent(pIntent)
      .setStyle(new NotificationCompat.BigTextStyle())
    ;

    // Fall back to the output's default title
    if (mTitle != null) {
      builder.setContentTitle(mTitle);
    } else {
      builder.setContentTitle(mNotificationOutput.getDefaultNotificationTitleForOutput());
    }

    if (mBodyText != null) {
      builder.setContentText(mBodyText);
    }
    if (mSoundUri != null) {
      builder.setSound(mSoundUri);
    }
    if (mAccentColor != null) {
      builder.setColor(mAccentColor);
    }

    return builder;
  }

  protected void showNotification(NotificationCompat.Builder builder, int notificationId) {
    BaseNotificationsPolicy.BaseNotificationOutput out;
    NotificationManager nm;

    // The cast holds because the constructor takes a BaseNotificationOutput, and a null manager
    // skips posting. Posting an ID that is still shown replaces that notification.
    out = (BaseNotificationsPolicy.BaseNotificationOutput) mNotificationOutput;
    nm = out.getPolicy().getNotificationManager();
    if (nm != null) {
      nm.notify(notificationId, builder.build());
    }
  }
}

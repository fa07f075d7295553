package com.obnomex.p4p.policies.notifications;

import android.content.Intent;
import android.net.Uri;

import java.util.Map;

/**
 * An output is created once per id and then cached by NotificationsPolicy.getNotificationOutput.
 * Each output has its own channel id, small icon and default title, and getNextNotificationId
 * supplies the ids of its notifications.
 */
public interface NotificationOutput {

    /** Create a new builder for the notification with given intent and data. The data parameter can also be
     * null if no programmatically set data is required.
     * */
    NotificationBuilder newNotification(Intent intent, Map<String, String> data);
    /** Re-set the custom sound for the notification. */
    void customizeSound(Uri newSound);
    /** Clear all currently shown notifications for this notification output. */
    void clear();
    /** Retrieve the currently shown notifications count for this notification output. */
    int getCurrentNotificationsCount();
    /** Return the id of the notification icon to be used for this output as small icon
     * when showing a notification in the status bar. */
    int getNotificationIconResource();
    /** Retrieve the appropriate title (e.g; Notification/News) for the output.
     * This is given when the notification's title is missing. */
    String getDefaultNotificationTitleForOutput();
    /** Retrieve the notification channel's id. */
    String getChannelId();
    /** Return the next notification id. */
    int getNextNotificationId();
}

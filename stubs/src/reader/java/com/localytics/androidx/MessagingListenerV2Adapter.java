// Stand-in for Localytics' com.localytics.androidx.MessagingListenerV2Adapter: a MessagingListenerV2 whose
// callbacks leave the notification as it is, for subclasses to override.
package com.localytics.androidx;

import androidx.core.app.NotificationCompat;

public class MessagingListenerV2Adapter implements MessagingListenerV2 {
    @Override
    public NotificationCompat.Builder localyticsWillShowPushNotification(NotificationCompat.Builder builder,
            PushCampaign campaign) {
        return builder;
    }

    @Override
    public NotificationCompat.Builder localyticsWillShowPlacesPushNotification(NotificationCompat.Builder builder,
            PlacesCampaign campaign) {
        return builder;
    }
}

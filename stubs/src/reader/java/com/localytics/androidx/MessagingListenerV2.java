// Stand-in for Localytics' com.localytics.androidx.MessagingListenerV2, with only the callbacks the reader
// overrides: a chance to change a push notification before it is shown. (The stand-in shows no pushes.)
package com.localytics.androidx;

import androidx.core.app.NotificationCompat;

public interface MessagingListenerV2 {
    NotificationCompat.Builder localyticsWillShowPushNotification(NotificationCompat.Builder builder,
            PushCampaign campaign);

    NotificationCompat.Builder localyticsWillShowPlacesPushNotification(NotificationCompat.Builder builder,
            PlacesCampaign campaign);
}

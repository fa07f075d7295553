/*
 * Styles every notification the library shows, for both regular and places push campaigns, with
 * the app's push icon, accent color and app name as title. The Application passed in by
 * LocalyticsManager supplies the resources and theme for the color lookup.
 */
package com.obnomex.app.tracking;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;

import com.obnomex.app.R;

import com.localytics.androidx.MessagingListenerV2Adapter;
import com.localytics.androidx.PlacesCampaign;
import com.localytics.androidx.PushCampaign;

final class PushNotificationCustomizer extends MessagingListenerV2Adapter {
  final Application application;

  PushNotificationCustomizer(final Application application) {
    this.application = application;
  }

  /**
   * Returns the builder it was given, now styled, so the library displays that; the campaign
   * argument is not read.
   */
  @Override
  @NonNull
  public final NotificationCompat.Builder localyticsWillShowPushNotification(@NonNull final NotificationCompat.Builder builder, @NonNull final PushCampaign pushCampaign) {
    return builder.
        setSmallIcon(R.drawable.ic_push).
        setColor(ResourcesCompat.getColor(application.getResources(), R.color.accent, application.getTheme())).
        setContentTitle(application.getString(R.string.app_name));
  }

  @Override
  @NonNull
  public final NotificationCompat.Builder localyticsWillShowPlacesPushNotification(@NonNull final NotificationCompat.Builder builder, @NonNull final PlacesCampaign placesCampaign) {
    return builder.
        setSmallIcon(R.drawable.ic_push).
        setColor(ResourcesCompat.getColor(application.getResources(), R.color.accent, application.getTheme())).
        setContentTitle(application.getString(R.string.app_name));
  }
}

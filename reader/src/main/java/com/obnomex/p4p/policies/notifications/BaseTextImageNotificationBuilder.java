/*
 * Extends the text builder so that a notification whose data has a "media-url" entry shows the
 * loaded picture. The ID and the base builder are prepared first, and then the images policy loads
 * the bitmap. The listener posts the notification with the picture on success, or as plain text on
 * failure. Without a URL, the notification is posted at once as plain text.
 */
package com.obnomex.p4p.policies.notifications;

import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.images.BitmapLoadingListener;

public class BaseTextImageNotificationBuilder extends BaseTextNotificationBuilder {
  public static final String IMAGE_MEDIA_URL_KEY = "media-url";

  public BaseTextImageNotificationBuilder(
    BaseNotificationsPolicy.BaseNotificationOutput output, Intent intent
  ) {
    super(output, intent);
  }

  @Override
  public boolean buildAndNotify() {
    BitmapLoadingListener bitmapLoadingListener;
    int notificationId;
    NotificationCompat.Builder builder;
    String imageUrl;

    // The ID is reserved before loading, so the listener posts under the same ID whichever way the
    // load ends.
    notificationId = mNotificationOutput.getNextNotificationId();
    builder = createNotificationBuilder(notificationId);

    // Get the image URL for image loading if exists
    if (mData != null) {
      imageUrl = mData.get(BaseTextImageNotificationBuilder.IMAGE_MEDIA_URL_KEY);
    } else {
      imageUrl = null;
    }

    if (imageUrl != null && imageUrl.length() > 0) {
      bitmapLoadingListener = new BitmapLoadingListener() {
        @Override
        public final boolean bitmapLoadFailed(String originalUrl) {
          BaseTextImageNotificationBuilder.this.showNotification(builder, notificationId);
          return false;
        }

        @Override
        public final boolean bitmapLoaded(String originalUrl, Bitmap bmp) {
          // bigLargeIcon(null) hides the large icon while the notification is expanded, so the
          // picture is not shown twice; the collapsed view keeps the bitmap as its large icon.
          builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bmp).bigLargeIcon(null));
          builder.setLargeIcon(bmp);
          BaseTextImageNotificationBuilder.this.showNotification(builder, notificationId);
          return true;
        }

        @Override
        public final Object getTag(String originalUrl) {
          // Tags are kept only for this builder's URL, compared ignoring case; any other URL gets
          // null here and is not stored by setTag.
          if (originalUrl != null && originalUrl.equalsIgnoreCase(imageUrl)) {
            return BaseTextImageNotificationBuilder.this.mTag;
          }

          return null;
        }

        @Override
        public final void setTag(String originalUrl, Object tag) {
          if (originalUrl != null && originalUrl.equalsIgnoreCase(imageUrl)) {
            BaseTextImageNotificationBuilder.this.mTag = tag;
          }
        }
      };
      App.get().getImagesPolicy()
      .loadBitmap(imageUrl, imageUrl, bitmapLoadingListener);
    } else {
      this.showNotification(builder, notificationId);
    }

    // Returns false even when the listener posts the notification later.
    return false;
  }
}

package com.obnomex.p4p.policies.notifications;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.obnomex.p4p.core.App;

import java.util.Map;

/**
 * Collects content through chained setters, and subclasses read the fields in buildAndNotify.
 * Fields left null are skipped when building.
 */
public abstract class NotificationBuilder {
  /**
   * Boxed so that null means no color was set.
   */
  protected Integer mAccentColor;
  protected String mBodyText;
  protected Map<String, String> mData;
  protected Intent mIntent;
  protected NotificationOutput mNotificationOutput;
  protected Uri mSoundUri;
  protected String mTitle;

  /**
   * Package-private, so only builders in this package can extend it.
   */
  NotificationBuilder(NotificationOutput notificationOutput, Intent intent) {
    mNotificationOutput = notificationOutput;
    mIntent = intent;
  }

  /**
   * <p>Changes the notification color. Use {@code setAccentColorResource(int)}
   * to use color from a color resource.</p>
   *
   * @see #setAccentColorResource(int)
   * @param accentColor Changes the notification color
   * @return The same object instance for chaining calls
   */
  public NotificationBuilder setAccentColor(int accentColor) {
    mAccentColor = accentColor;
    return this;
  }

  /**
   * <p>Changes the notification color using a color resource.</p>
   * <p>Use {@code setAccentColor(...)} if using the color directly.</p>
   *
   * @see #setAccentColor(int)
   * @param accentColorRes Color resource ID
   * @return The same object instance for chaining calls
   */
  public NotificationBuilder setAccentColorResource(int accentColorRes) {
    mAccentColor = ContextCompat.getColor(App.get(), accentColorRes);
    return this;
  }

  /**
   * <p>Sets the body text shown under the title.</p>
   * <p>null means no body text.</p>
   *
   * @param str Body text, under the title
   * @return The same object instance for chaining calls
   */
  public NotificationBuilder setBodyText(String str) {
    mBodyText = str;
    return this;
  }

  /**
   * BaseTextImageNotificationBuilder reads its image URL from this map under "media-url".
   */
  public NotificationBuilder setData(Map<String, String> data) {
    mData = data;
    return this;
  }

  /**
   * <p>Sets the sound of the notification.</p>
   *
   * @param uri Sound URI, may be null
   * @return The same object instance for chaining calls
   */
  public NotificationBuilder setSound(Uri uri) {
    mSoundUri = uri;
    return this;
  }

  /**
   * <p>Sets the title of the notification.</p>
   *
   * @param str Title. May be null, in which case the output's default title is used
   * @return The same object instance for chaining calls
   */
  public NotificationBuilder setTitle(String str) {
    mTitle = str;
    return this;
  }

  /**
   * The resource is resolved at call time, not at build time.
   */
  public NotificationBuilder setBodyText(int strRes) {
    mBodyText = App.get().getString(strRes);
    return this;
  }

  public abstract boolean buildAndNotify();

  public NotificationBuilder setTitle(int strRes) {
    mTitle = App.get().getString(strRes);
    return this;
  }
}

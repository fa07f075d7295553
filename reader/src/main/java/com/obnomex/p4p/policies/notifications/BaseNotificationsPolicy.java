/*
 * Maps output names to Android notification channels and to per-channel notification ID ranges.
 * createNotificationOutput turns a "NO_MAIN_..." prefix into a single-ID output, a ranged output,
 * or an inert NullNotificationOutput. On Android 8.0 and later, each output resolves its channel
 * through getNotificationChannel. That method deletes same-family channels whose sound differs and
 * creates a sound-suffixed channel via getCustomizedChannelId and createNotificationChannel.
 * Outputs take IDs from a counter kept in shared preferences and create text or text-and-image
 * builders, which post through the lazily fetched NotificationManager. Subclasses supply the
 * default icon and title.
 */
package com.obnomex.p4p.policies.notifications;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.obnomex.p4p.core.App;
import com.obnomex.p4plib.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BaseNotificationsPolicy extends NotificationsPolicy {
  /**
   * The multiple-silent and silent channels are created with no sound and no vibration. The single
   * and multiple channel IDs below can gain a "_SOUND_..." suffix.
   */
  public static final String MAIN_MULTIPLE_SILENT_NOTIFICATION_CHANNEL_ID
  = "mainMultipleSilentNotificationChannel";
  public static final int MAIN_SILENT_NOTIFICATION_CHANNEL_FIRST_NOTIFICATION_ID = 1;
  public static final String MAIN_SILENT_NOTIFICATION_CHANNEL_ID
  = "mainSilentNotificationChannel";

  /**
   * Ranged outputs use IDs 100 through 199: a first ID of 100 plus 100 slots.
   */
  public static final int MAIN_MULTIPLE_NOTIFICATION_CHANNEL_FIRST_NOTIFICATION_ID = 100;
  public static final String MAIN_MULTIPLE_NOTIFICATION_CHANNEL_ID
  = "mainMultipleNotificationChannel";
  public static final int MAIN_MULTIPLE_NOTIFICATION_MAX_NOTIFICATIONS = 100;

  /**
   * This is the same first ID as the silent channel, so single and silent outputs both post under
   * ID 1.
   */
  public static final int MAIN_SINGLE_NOTIFICATION_CHANNEL_FIRST_NOTIFICATION_ID = 1;
  public static final String MAIN_SINGLE_NOTIFICATION_CHANNEL_ID
  = "mainSingleNotificationChannel";

  /**
   * Fetched on first use by getNotificationManager and reused afterwards.
   */
  private NotificationManager mNotificationManager;

  /**
   * Single and multiple IDs are matched by prefix, so sound-suffixed IDs from
   * getCustomizedChannelId get the same name, importance and settings; the silent IDs are matched
   * exactly. The single channel gets high importance and the others default importance. Android
   * keeps a channel's sound fixed once it is created, which is why a different sound needs a
   * different channel ID.
   */
  @TargetApi(Build.VERSION_CODES.O)
  protected NotificationChannel createNotificationChannel(String channelId, Uri sound) {
    NotificationChannel ret;
    App app;

    if (channelId.startsWith(BaseNotificationsPolicy.MAIN_SINGLE_NOTIFICATION_CHANNEL_ID)) {
      app = App.get();

      ret = new NotificationChannel(
        channelId,
        app.getString(R.string.mainSingleNotificationChannelName),
        NotificationManager.IMPORTANCE_HIGH
      );

      ret.setDescription(app.getString(R.string.mainSingleNotificationChannelDescription));
      ret.enableLights(true);
      ret.enableVibration(true);
      // only a non-default sound is set on the channel
      if (sound != null && !RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).equals(sound)) {
        ret.setSound(sound, new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION)
          .build());
      }
      // Registering an ID that already exists does not change its sound or importance, under
      // Android's channel rules.
      getNotificationManager().createNotificationChannel(ret);
    } else if (channelId.startsWith(BaseNotificationsPolicy.MAIN_MULTIPLE_NOTIFICATION_CHANNEL_ID)) {
      app = App.get();

      ret = new NotificationChannel(
        channelId,
        app.getString(R.string.mainMultipleNotificationChannelName),
        NotificationManager.IMPORTANCE_DEFAULT
      );

      ret.setDescription(app.getString(R.string.mainMultipleNotificationChannelDescription));
      ret.enableLights(true);
      ret.enableVibration(true);
      if (sound != null && !RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).equals(sound)) {
        ret.setSound(sound, new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION)
          .build());
      }
      getNotificationManager().createNotificationChannel(ret);
    } else if (channelId.equals(BaseNotificationsPolicy.MAIN_SILENT_NOTIFICATION_CHANNEL_ID)) {
      app = App.get();

      ret = new NotificationChannel(
        BaseNotificationsPolicy.MAIN_SILENT_NOTIFICATION_CHANNEL_ID,
        app.getString(R.string.mainSilentNotificationChannelName),
        NotificationManager.IMPORTANCE_DEFAULT
      );

      ret.setDescription(app.getString(R.string.mainSilentNotificationChannelDescription));
      ret.enableLights(true);
      ret.enableVibration(false);
      // A null sound makes the channel silent; vibration is also turned off just above.
      ret.setSound(null, null);
      getNotificationManager().createNotificationChannel(ret);
    } else if (channelId.equals(BaseNotificationsPolicy.MAIN_MULTIPLE_SILENT_NOTIFICATION_CHANNEL_ID)) {
      app = App.get();

      ret = new NotificationChannel(
        BaseNotificationsPolicy.MAIN_MULTIPLE_SILENT_NOTIFICATION_CHANNEL_ID,
        app.getString(R.string.mainMultipleSilentNotificationChannelName),
        NotificationManager.IMPORTANCE_DEFAULT
      );

      ret.setDescription(app.getString(R.string.mainMultipleSilentNotificationChannelDescription));
      ret.enableLights(true);
      ret.enableVibration(false);
      ret.setSound(null, null);
      getNotificationManager().createNotificationChannel(ret);
    } else {
      // An unrecognized ID reuses the system "miscellaneous" channel when it exists. Otherwise a
      // default-importance channel is registered under the single channel's ID, not under
      // channelId.
      ret = getNotificationManager().getNotificationChannel("miscellaneous");

      if (ret == null) {
        app = App.get();

        ret = new NotificationChannel(
          BaseNotificationsPolicy.MAIN_SINGLE_NOTIFICATION_CHANNEL_ID,
          app.getString(R.string.default_notification_channel_name),
          NotificationManager.IMPORTANCE_DEFAULT
        );

        ret.setDescription(app.getString(R.string.default_notification_channel_name));
        ret.enableLights(true);
        ret.enableVibration(true);
        getNotificationManager().createNotificationChannel(ret);
      }
    }

    return ret;
  }

  /**
   * A null name returns null, and a name matching no prefix returns a NullNotificationOutput that
   * posts nothing. Silent outputs pass null instead of the sound argument.
   */
  @Override
  protected NotificationOutput createNotificationOutput(String channelId, Uri sound) {
    if (channelId == null) {
      return null;
    }

    // For example, "NO_MAIN_SINGLE" yields a one-slot output on the single channel with ID 1,
    // while "NO_MAIN_MULTIPLE" yields an output rotating through IDs 100 to 199.
    if (channelId.startsWith("NO_MAIN_SINGLE")) {
      return new BaseNotificationsPolicy.BaseSingleNotificationOutput(
        BaseNotificationsPolicy.MAIN_SINGLE_NOTIFICATION_CHANNEL_ID,
        BaseNotificationsPolicy.MAIN_SINGLE_NOTIFICATION_CHANNEL_FIRST_NOTIFICATION_ID,
        sound
      );
    } else if (channelId.startsWith("NO_MAIN_SILENT")) {
      return new BaseNotificationsPolicy.BaseSingleNotificationOutput(
        BaseNotificationsPolicy.MAIN_SILENT_NOTIFICATION_CHANNEL_ID,
        BaseNotificationsPolicy.MAIN_SILENT_NOTIFICATION_CHANNEL_FIRST_NOTIFICATION_ID,
        null
      );
    } else if (channelId.startsWith("NO_MAIN_MULTIPLE_SILENT")) {
      // checked before "NO_MAIN_MULTIPLE", which is a prefix of it
      return new BaseMultipleNotificationOutput(
        BaseNotificationsPolicy.MAIN_MULTIPLE_SILENT_NOTIFICATION_CHANNEL_ID,
        BaseNotificationsPolicy.MAIN_MULTIPLE_NOTIFICATION_MAX_NOTIFICATIONS,
        BaseNotificationsPolicy.MAIN_MULTIPLE_NOTIFICATION_CHANNEL_FIRST_NOTIFICATION_ID,
        null
      );
    } else if (channelId.startsWith("NO_MAIN_MULTIPLE")) {
      return new BaseMultipleNotificationOutput(
        BaseNotificationsPolicy.MAIN_MULTIPLE_NOTIFICATION_CHANNEL_ID,
        BaseNotificationsPolicy.MAIN_MULTIPLE_NOTIFICATION_MAX_NOTIFICATIONS,
        BaseNotificationsPolicy.MAIN_MULTIPLE_NOTIFICATION_CHANNEL_FIRST_NOTIFICATION_ID,
        sound
      );
    }

    return new NullNotificationOutput();
  }

  /**
   * A null or default sound leaves the ID unchanged; otherwise the sound URI's last path segment
   * is appended. For example, a last segment "chime" turns "mainSingleNotificationChannel" into
   * "mainSingleNotificationChannel_SOUND_chime". A URI with no segments, or an empty last segment,
   * also keeps the original ID.
   */
  protected String getCustomizedChannelId(String originalChannelId, Uri sound) {
    String customizedChannelId;
    Uri defaultSound;

    if (originalChannelId == null) {
      return null;
    }

    // Check if a customized sound is used
    customizedChannelId = originalChannelId;
    defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    if (sound != null && !sound.equals(defaultSound)) {
      List<String> soundPathSegments;

      soundPathSegments = sound.getPathSegments();
      if (soundPathSegments != null && soundPathSegments.size() > 0) {
        String soundLastPart;

        soundLastPart = soundPathSegments.get(soundPathSegments.size() - 1);
        if (soundLastPart != null && soundLastPart.length() > 0) {
          customizedChannelId = originalChannelId + "_SOUND_" + soundLastPart;
        }
      }
    }

    return customizedChannelId;
  }

  /**
   * Without a sound, the exact ID is looked up. With a sound, every existing channel whose ID
   * starts with the base ID is deleted unless its sound equals the requested one; a matching
   * channel is kept as the result, and if several match, the last in the list wins. When no
   * channel is found, one is created under the customized ID.
   */
  @TargetApi(Build.VERSION_CODES.O)
  protected final NotificationChannel getNotificationChannel(
    String originalChannelId, Uri sound
  ) {
    List<NotificationChannel> originalChannels;
    NotificationManager mgr;
    NotificationChannel ret;

    if (originalChannelId == null) {
      return null;
    }

    // 1) Initialize
    ret = null;
    mgr = getNotificationManager();
    // 2) If has no sound
    if (sound == null) {
      ret = mgr.getNotificationChannel(originalChannelId);
    } else {
      originalChannels = new ArrayList<>(mgr.getNotificationChannels());
      for (NotificationChannel originalChannel : originalChannels) {
        String originalChannelDetailedId;

        originalChannelDetailedId = originalChannel.getId();
        // Prefix matching covers the base ID itself and every earlier _SOUND_ variant. The silent
        // IDs do not share a prefix with the single or multiple IDs, so these families stay apart.
        if (originalChannelDetailedId.startsWith(originalChannelId)) {
          if (
            originalChannel.getSound() == null || !originalChannel.getSound().equals(sound)
          ) {
            // Delete every channel of this family with a different sound
            mgr.deleteNotificationChannel(originalChannel.getId());
          } else {
            ret = originalChannel;
          }
        }
      }
    }

    // 3) Else: create the channel under the sound-customized ID
    if (ret == null) {
      // Example: for a sound whose last segment is X, with existing channels for the base ID
      // (default sound) and base_SOUND_Y, both are deleted and base_SOUND_X is created. With no
      // sound and no existing channel, the base ID itself is created.
      ret = this.createNotificationChannel(this.getCustomizedChannelId(originalChannelId, sound), sound);
    }

    return ret;
  }

  /**
   * A null result from getSystemService is not cached, so the next call asks again.
   */
  protected NotificationManager getNotificationManager() {
    if (mNotificationManager == null) {
      mNotificationManager = (NotificationManager)(
        App.get().getSystemService(Context.NOTIFICATION_SERVICE)
      );
    }

    return mNotificationManager;
  }

  public abstract int getDefaultNotificationIconRes();

  public abstract String getDefaultNotificationTitle();

  @Override
  protected boolean onNotificationClick(NotificationInfo notificationInfo) {
    return false;
  }

  protected class BaseMultipleNotificationOutput
  extends BaseNotificationsPolicy.BaseNotificationOutput {
    protected BaseMultipleNotificationOutput(
      String channelId, int maxNotifications, int firstNotificationId, Uri sound
    ) {
      super(channelId, maxNotifications, firstNotificationId, sound);
    }

    @Override
    public void clear() {
      // Cancels every ID of the range that the output may have posted.
      for (int i = 0; i < mMaxNotifications; i++) {
        // For the ranged outputs shown, this cancels IDs 100 through 199, including IDs never
        // posted; Android treats cancelling those as a no-op.
        BaseNotificationsPolicy.this
        .getNotificationManager().cancel(mFirstNotificationId + i);
      }
    }
  }

  /**
   * With one slot the counter wraps straight back: a first ID of 1 gives 1 on every call.
   */
  protected class BaseSingleNotificationOutput
  extends BaseNotificationsPolicy.BaseNotificationOutput {
    protected BaseSingleNotificationOutput(
      String channelId, int firstNotificationId, Uri sound
    ) {
      super(channelId, 1, firstNotificationId, sound);
    }

    @Override public void clear() {
      BaseNotificationsPolicy.this
      .getNotificationManager().cancel(mFirstNotificationId);
    }
  }

  /**
   * Holds a channel's base ID, its notification ID range and, on Android 8.0 and later, the
   * resolved channel. The constructor can delete or create system channels as a side effect of
   * getNotificationChannel.
   */
  public class BaseNotificationOutput implements NotificationOutput {
    protected String mChannelId;
    protected int mFirstNotificationId;
    /** <p>Only set on Android 8.0+; its ID may carry a sound suffix.</p> */
    protected NotificationChannel mNotificationChannel;
    protected int mMaxNotifications;

    protected BaseNotificationOutput(
      String channelId, int maxNotifications, int firstNotificationId,
      Uri sound
    ) {
      mChannelId = channelId;
      mMaxNotifications = maxNotifications;
      mFirstNotificationId = firstNotificationId;

      // Channels exist only from Android 8.0; earlier versions keep just the base ID.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        mNotificationChannel = BaseNotificationsPolicy.this.getNotificationChannel(
          channelId, sound
        );
      }
    }

    @Override
    public void clear() {
      // Cancels only the first ID; the ranged subclass overrides this to cancel the whole range.
      getNotificationManager().cancel(mFirstNotificationId);
    }

    /**
     * Resolves the channel again for the new sound. This can delete channels that hold other
     * sounds and create a new suffixed one, and later builders pick up the new ID through
     * getChannelId.
     */
    @Override
    public void customizeSound(Uri sound) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        mNotificationChannel = BaseNotificationsPolicy.this.getNotificationChannel(
          mChannelId, sound
        );
      }
    }

    @Override
    public String getChannelId() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotificationChannel != null) {
        // Use the ID of the channel instance, which may be sound-customized
        return mNotificationChannel.getId();
      } else {
        // Return the default channel ID
        return mChannelId;
      }
    }

    @Override
    public String getDefaultNotificationTitleForOutput() {
      return getDefaultNotificationTitle();
    }

    /**
     * No count is tracked, so this returns 0.
     */
    @Override
    public int getCurrentNotificationsCount() {
      return 0;
    }

    /**
     * Reads the stored ID for this base channel ID (defaulting to the first ID), stores the next
     * one, and returns the value it read. The next ID wraps to the first when it reaches first
     * plus max. Example for the ranged outputs: a stored 199 returns 199 and stores 100, because
     * 200 reaches the end. The key is the base ID, so sound-suffixed variants share one counter;
     * synchronized serializes calls only on this output instance.
     */
    @Override
    public synchronized int getNextNotificationId() {
      int notId, notIdNext, max;
      SharedPreferences nextIdsPrefs;

      max = mFirstNotificationId + mMaxNotifications;
      nextIdsPrefs = App.get().getPreferences("BaseNotificationPolicyChannelNextNotificationId");
      notId = nextIdsPrefs.getInt(mChannelId, mFirstNotificationId);
      notIdNext = notId + 1;
      if (notIdNext >= max) {
        notIdNext = mFirstNotificationId;
      }

      // apply updates the in-memory preferences at once and writes to disk later, so the next call
      // already sees the new value.
      nextIdsPrefs.edit().putInt(mChannelId, notIdNext).apply();

      return notId;
    }

    @Override
    public int getNotificationIconResource() {
      return getPolicy().getDefaultNotificationIconRes();
    }

    public BaseNotificationsPolicy getPolicy() {
      return BaseNotificationsPolicy.this;
    }

    /**
     * The image builder is chosen only for a non-empty "media-url" value; a null map or a missing
     * key gives the text builder.
     */
    @Override
    public NotificationBuilder newNotification(Intent intent, Map<String, String> data) {
      String imageUrl;

      // Get the image URL for image loading if exists
      imageUrl = null;
      if (data != null) {
        imageUrl = data.get(BaseTextImageNotificationBuilder.IMAGE_MEDIA_URL_KEY);
      }

      if (imageUrl != null && imageUrl.length() > 0) {
        return new BaseTextImageNotificationBuilder(this, intent);
      } else {
        return new BaseTextNotificationBuilder(this, intent);
      }
    }
  }
}

package com.obnomex.p4p.policies.notifications;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.obnomex.p4p.core.App;

import java.util.HashMap;

/** This defines a flexible notifications system, where multiple notification outputs and channels
 * can be defined. A notification is a description text + other params shown in the status bar
 * with an intent that will start the app when clicked.
 *
 * Default notification outputs:
 * - a silent notification output;
 * - a single notification output;
 * - a multiple notifications output;
 * - a multiple silent notifications output.
 *
 * Subclasses create the outputs in createNotificationOutput. */
public abstract class NotificationsPolicy {

    // The default notification channel for this app.
    public static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "NO_MAIN_SINGLE";
    // The notification outputs supplied by default.
    protected static final String NOTIFICATION_OUTPUT_MAIN_SILENT = "NO_MAIN_SILENT";
    /**
     * Same string as DEFAULT_NOTIFICATION_CHANNEL_ID.
     */
    protected static final String NOTIFICATION_OUTPUT_MAIN_SINGLE = "NO_MAIN_SINGLE";
    protected static final String NOTIFICATION_OUTPUT_MAIN_MULTIPLE = "NO_MAIN_MULTIPLE";
    protected static final String NOTIFICATION_OUTPUT_MAIN_MULTIPLE_SILENT = "NO_MAIN_MULTIPLE_SILENT";
    // Extras used with an intent used to create notifications, and the permission request code.
    public static String EXTRA_NOTIFICATION_TITLE = "extraNotificationTitle";
    public static String EXTRA_NOTIFICATION_DESCRIPTION = "extraNotificationDescription";
    public static String EXTRA_NOTIFICATION_ACTION = "extraNotificationAction";
    /**
     * Passed to requestPermissions. The activity's onRequestPermissionsResult gets this code back.
     */
    public static final int POST_NOTIFICATIONS_REQUEST_CODE = 192837;

    /** Reference all created notification outputs as key value pairs, by their ids. */
    protected HashMap<String, NotificationOutput> mNotificationOutputs = new HashMap<>();

    // ///////////// METHODS TO IMPLEMENT /////////////

    /** Handle a clicked notification. Returns true if the notification data should then be
     * cleared from the intent. */
    protected abstract boolean onNotificationClick(NotificationInfo notificationInfo);
    /** Method used internally to create a notification output, with a specified sound. */
    protected abstract NotificationOutput createNotificationOutput(String outputId, Uri notificationSound);
    /** Retrieve the custom notification sound uri on an output basis. */
    public Uri getCustomSoundUri(String outputId) {
        // By default no output has a custom sound. Subclasses override this to choose one per
        // output.
        return null;
    }

    // //////////////////////////////////

    protected NotificationsPolicy() {
    }

    // //////////////////////////////////

    public NotificationInfo extractNotificationInfo(Intent intent, boolean clearFromIntent) {
        if(intent == null) return null;

        // hasExtra alone is not enough: a present extra whose value isn't a String still reads as
        // null here.
        String title = intent.hasExtra(EXTRA_NOTIFICATION_TITLE) ?
                intent.getStringExtra(EXTRA_NOTIFICATION_TITLE) : null;
        String description = intent.hasExtra(EXTRA_NOTIFICATION_DESCRIPTION) ?
                intent.getStringExtra(EXTRA_NOTIFICATION_DESCRIPTION) : null;
        String action = intent.hasExtra(EXTRA_NOTIFICATION_ACTION) ?
                intent.getStringExtra(EXTRA_NOTIFICATION_ACTION) : null;

        // Returns null when none of the three extras holds a string, even if the keys are present.
        if(title != null || description != null || action != null) {
            // The strings were read above, so removing the extras doesn't change the returned
            // info. Its intent field refers to the same intent, now without them.
            if(clearFromIntent) clearNotificationDataFromIntent(intent);
            return new NotificationInfo(intent, title, description, action);
        }else {
            return null;
        }
    }

    /** Clear the notification data from an intent's extras. */
    public void clearNotificationDataFromIntent(Intent intent) {
        if(intent == null) return;

        intent.removeExtra(EXTRA_NOTIFICATION_TITLE);
        intent.removeExtra(EXTRA_NOTIFICATION_DESCRIPTION);
        intent.removeExtra(EXTRA_NOTIFICATION_ACTION);
    }

    /** Create the default app open Intent carrying the given notification data as extras. */
    public Intent createAppLaunchIntent(String title, String description, String action) {
        Intent intent = App.get().getDefaultAppOpenIntent();

        // A null argument leaves that extra unset, so extraction later reports it as null.
        if(title != null) intent.putExtra(EXTRA_NOTIFICATION_TITLE, title);
        if(description != null) intent.putExtra(EXTRA_NOTIFICATION_DESCRIPTION, description);
        if(action != null) intent.putExtra(EXTRA_NOTIFICATION_ACTION, action);

        // Existing flags are kept. CLEAR_TOP brings an existing instance of the target activity
        // forward and finishes the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | intent.getFlags());
        return intent;
    }

    /** Given an intent that was started by the OS by a notification being clicked, check the extras
     * and process the data from the intent. */
    public void processIntent(Intent intent) {
        if(intent == null) return;

        if(isNotificationOriginatedIntent(intent)) {
            // Extract the notification's info. The extras will be cleared from the original intent
            // after the processing has been completed, to avoid multiple notification processing.
            NotificationInfo info = extractNotificationInfo(intent, false);
            // A null info means the keys exist but hold no string values. They are cleared too, so
            // the intent isn't picked up as a notification again.
            if(info == null || onNotificationClick(info)) clearNotificationDataFromIntent(intent);
        }
    }

    /** Retrieve the main single notification output, using the given sound. */
    public final NotificationOutput getMainSingleNotificationOutput(Uri sound) {
        return getNotificationOutput(NOTIFICATION_OUTPUT_MAIN_SINGLE, sound);
    }
    /** Get a notification output that emits a silent notification. */
    public final NotificationOutput getMainSilentNotificationOutput() {
        return getNotificationOutput(NOTIFICATION_OUTPUT_MAIN_SILENT, null);
    }
    /** Get the main multiple notifications output, using the given sound. */
    public final NotificationOutput getMainMultipleNotificationOutput(Uri sound) {
        return getNotificationOutput(NOTIFICATION_OUTPUT_MAIN_MULTIPLE, sound);
    }
    /** Get the main multiple silent notifications output. */
    public final NotificationOutput getMainMultipleSilentNotificationOutput() {
        return getNotificationOutput(NOTIFICATION_OUTPUT_MAIN_MULTIPLE_SILENT, null);
    }

    /** Retrieve a notification output by its id, creating it if needed. */
    protected NotificationOutput getNotificationOutput(String outputId, Uri sound) {
        // An output is created with the first caller's sound. Every later lookup passes the given
        // sound to customizeSound, null included.
        NotificationOutput output = mNotificationOutputs.get(outputId);
        if(output == null) {
            output = createNotificationOutput(outputId, sound);
            mNotificationOutputs.put(outputId, output);
        }else {
            output.customizeSound(sound);
        }
        return output;
    }

    /** Return true if the given intent carries notification data. */
    public boolean isNotificationOriginatedIntent(Intent intent) {
        if(intent == null) return false;
        // Only key presence counts here, unlike extractNotificationInfo, which also needs a
        // non-null string value.
        return intent.hasExtra(EXTRA_NOTIFICATION_TITLE)
                || intent.hasExtra(EXTRA_NOTIFICATION_DESCRIPTION)
                || intent.hasExtra(EXTRA_NOTIFICATION_ACTION);
    }


    public boolean areNotificationsEnabled() {
        // Reflects the system setting for the whole app, not for a single channel.
        return NotificationManagerCompat.from(App.get()).areNotificationsEnabled();
    }

    /** Request the notifications permission if needed - no-op if not. */
    public void requestNotificationsPermission(Activity fromActivity) {
        if(fromActivity == null) return;

        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that nothing is
        // requested.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if(ContextCompat.checkSelfPermission(fromActivity,
                    Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) {
                // ok
            }else {
                // Returns at once. The user's answer arrives later in the activity's permission
                // callback.
                fromActivity.requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS },
                        POST_NOTIFICATIONS_REQUEST_CODE);
            }
        }
    }
}

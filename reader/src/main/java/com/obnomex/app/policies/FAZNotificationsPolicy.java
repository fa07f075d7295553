/*
 * Supplies the app's defaults for push notifications and builds the launch intent for
 * topic-monitor pushes.
 */
package com.obnomex.app.policies;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.notifications.BaseNotificationsPolicy;
import com.obnomex.p4p.policies.notifications.NotificationsPolicy;

import java.util.Map;

public class FAZNotificationsPolicy extends BaseNotificationsPolicy {

    @Override
    public int getDefaultNotificationIconRes() {
        return R.drawable.new_icon;
    }

    @Override
    public String getDefaultNotificationTitle() {
        return App.get().getString(R.string.app_name);
    }

    @Override
    public android.net.Uri getCustomSoundUri(String soundFile) {
        if (soundFile != null) {
            if (soundFile.equalsIgnoreCase("push.mp3")) {
                return Uri.parse(new StringBuilder()
                        .append(ContentResolver.SCHEME_ANDROID_RESOURCE)
                        .append("://")
                        .append(App.get().getPackageName())
                        .append("/")
                        .append(R.raw.pushsound).toString());
            }
        }

        return super.getCustomSoundUri(soundFile);
    }

    /**
     * Starts MainActivity with launchTMGS set, and adds the title, body and raw action as extras
     * only when they are non-null, so the receiver must handle absent extras.
     */
    public Intent createTMGSLaunchIntent(final String pushTitle, final String pushBody, final String rawAction, final Map<String, String> providedParameters) {
        final Intent startIntent;
        startIntent = new Intent(App.get(), MainActivity.class);
        startIntent.putExtra("launchTMGS", true);

        if (pushTitle != null) {
            startIntent.putExtra(NotificationsPolicy.EXTRA_NOTIFICATION_TITLE, pushTitle);
        }

        if (pushBody != null) {
            startIntent.putExtra(NotificationsPolicy.EXTRA_NOTIFICATION_DESCRIPTION, pushBody);
        }

        if (rawAction != null) {
            startIntent.putExtra(NotificationsPolicy.EXTRA_NOTIFICATION_ACTION, rawAction);
        }

        // ORs CLEAR_TOP into the existing flags, so an instance of MainActivity already in the
        // task gets the intent and the activities above it are closed.
        startIntent.setFlags(startIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return startIntent;
    }
}

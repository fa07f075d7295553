/*
 * Each call registers the low-importance channel, then builds two PendingIntents: a toggle that
 * restarts NavigationBarService with the opposite action, and a tap intent to the app's launch
 * activity. The result reflects only the isOn argument, so callers rebuild it after every on or
 * off change.
 */
package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import nu.taltatia.bar.R;
import nu.taltatia.floating.service.NavigationBarService;

/**
 * Builds the ongoing status notification of the bar (id 556, posted by NavigationBarService for
 * pro users). It shows whether the bar is on, opens the app on tap, and carries one action that
 * switches the bar: it starts the service with "nu.taltatia.one.pro.OFF" or "...pro.ON".
 */
public class NotificationBuilder {

    public Notification build(Context context, boolean isOn) {
        // The builder below must use this same id. On API 26+ a notification whose channel does
        // not exist is not shown.
        String channelId = context.getPackageName() + ".one";
        // Channels exist only from API 26. Creating an existing channel again does not reset a
        // user's changes to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                NotificationChannel channel = new NotificationChannel(channelId,
                        context.getString(R.string.svc_status_channel), NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }
        // FLAG_IMMUTABLE exists from API 23 and is required on API 31+. Older versions get 0.
        int immutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

        Intent toggle = new Intent(context, NavigationBarService.class);
        // The action is the reverse of the current state: while the bar is on, the button sends
        // OFF.
        toggle.setAction(isOn ? "nu.taltatia.one.pro.OFF" : "nu.taltatia.one.pro.ON");
        PendingIntent togglePending = PendingIntent.getService(context, 0, toggle,
                PendingIntent.FLAG_UPDATE_CURRENT | immutable);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(isOn ? R.drawable.ic_circle_on : R.drawable.ic_circle_off)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(isOn ? R.string.svc_status_on : R.string.svc_status_off))
                .setOngoing(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .addAction(0, context.getString(isOn ? R.string.svc_action_turn_off : R.string.svc_action_turn_on),
                        togglePending);

        // This is null when the package has no launcher activity, and then a tap opens nothing.
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (open != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | immutable));
        }
        return builder.build();
    }
}

package com.obnomex.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obnomex.audio.media.BaseMediaBrowserService;

/**
 * Gets the broadcast of a swiped away player notification (BaseMediaBrowserService's dismiss
 * intent) and closes the player: the app's media browser service is sent
 * "<applicationId>.mediabrowser.action.CLOSE_PLAYER", which stops playback.
 */
public abstract class NotificationDismissedReceiver extends BroadcastReceiver {

    public abstract Class<? extends BaseMediaBrowserService> getBrowserServiceClass();

    public abstract String getApplicationId();

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent close = new Intent(context, getBrowserServiceClass());
        close.setAction(getApplicationId() + BaseMediaBrowserService.MEDIA_BROWSER_CLOSE_PLAYER);
        try {
            context.startService(close);
        } catch (IllegalStateException e) {
            // the app is in the background and its service is not running: nothing plays
        }
    }
}

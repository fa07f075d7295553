/*
 * Points the shared notification-dismissed receiver at FAZMediaBrowserService and supplies the
 * application id the receiver needs.
 */
package com.obnomex.app.audio

import com.obnomex.audio.NotificationDismissedReceiver
import com.obnomex.audio.media.BaseMediaBrowserService

class FAZNotificationDismissedReceiver : NotificationDismissedReceiver() {

    override fun getBrowserServiceClass(): Class<out BaseMediaBrowserService> {
        return FAZMediaBrowserService::class.java
    }
    override fun getApplicationId(): String  = "net.faz.FAZAndroid"
}

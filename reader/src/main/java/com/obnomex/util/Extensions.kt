/*
 * Top-level helpers that get string resources and the notification manager through the App
 * singleton, so callers without a Context can still use them.
 */
package com.obnomex.util

import android.app.NotificationManager
import android.content.Context
import androidx.annotation.StringRes
import com.obnomex.p4p.core.App

fun getString(@StringRes resId: Int): String {
    return App.get().getString(resId)
}

val Context.notificationManager: NotificationManager get() {
    return getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}

/**
 * Calls the Context extension above on the App instance, looking the service up again on each
 * access.
 */
val notificationManager: NotificationManager get() {
    return App.get().notificationManager
}

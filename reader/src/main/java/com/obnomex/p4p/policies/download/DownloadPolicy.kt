/*
 * Decides whether an incoming push asks for an automatic issue download. If it does, the policy
 * keeps it as a pending AutoDownloadAction, asks the app to refresh user data, and starts
 * AutoDownloadWorker once "evAppInitDone" arrives and the app state is up to date. The user's
 * auto-download and mobile-network settings live in the app's default SharedPreferences, along
 * with the time of the last accepted action. The notifications shown while a download initializes,
 * progresses and finishes share one lazily created channel and a common base builder.
 */
package com.obnomex.p4p.policies.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.edit
import com.obnomex.events.EV
import com.obnomex.events.EvReceiver
import com.obnomex.p4p.autodownload.AutoDownloadAction
import com.obnomex.p4p.autodownload.AutoDownloadWorker
import com.obnomex.p4p.core.App
import com.obnomex.p4p.model.Issue
import com.obnomex.p4p.policies.storage.IssueDir
import com.obnomex.p4plib.R
import com.obnomex.util.notificationManager
import com.obnomex.util.getString
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONObject

abstract class DownloadPolicy : EvReceiver {
    /**
     * These are substrings matched against the raw action string in isAutoDownloadPush, not JSON
     * keys looked up by name.
     */
    object Action {
        const val DOWNLOAD = "download"
        const val DOWNLOAD_PDF_IDS = "pdfDocumentIds"
        const val DOWNLOAD_GROUP_IDS = "pdfPlaceIds"
    }

    /**
     * Supplied by subclasses; nothing in this class reads downloadQueue or isIdle.
     */
    abstract val downloadQueue: List<IssueDir>?
    abstract fun isIdle(): Boolean

    /**
     * Lazy, so App.get() is first called when a preference is first read or written, not at
     * construction.
     */
    private val preferences: SharedPreferences by lazy { App.get().defaultPreferences }

    /**
     * Used by isAutoDownloadEnabled only when the user has never stored a choice.
     */
    open val isAutoDownloadEnabledByDefault: Boolean
        get() = false
    /**
     * While this is false, processPush never queues an action, whatever the stored setting says.
     */
    open val isAutoDownloadAvailable: Boolean
        get() = false

    open val isAutoDownloadEnabled: Boolean
        get() = preferences.getBoolean("prefAutoDownloadEnabled", isAutoDownloadEnabledByDefault)

    /**
     * apply() makes the new value visible to reads at once and writes it to disk in the
     * background.
     */
    open fun setAutoDownloadEnabled(enabled: Boolean) {
        preferences.edit()
                .putBoolean("prefAutoDownloadEnabled", enabled)
                .apply()
    }

    val isMobileNetworkAllowed: Boolean
        get() = preferences.getBoolean("prefAutoDownloadAllowMobileNetwork", false)

    fun setMobileNetworkAllowed(allowed: Boolean) {
        preferences.edit()
                .putBoolean("prefAutoDownloadAllowMobileNetwork", allowed)
                .apply()
    }

    /**
     * True only when the "secureDownload" parameter is exactly the string "1". A missing state,
     * app data or parameter object makes the chain null, and null is not equal to "1", so the
     * result is false.
     */
    val isSecureDownload: Boolean
        get() = App.get().state?.p4PAppData?.parameters?.optString("secureDownload", "0") == "1"

    /**
     * Holds at most one action waiting for "evAppInitDone". A later push overwrites an action that
     * has not started yet, and the field is cleared only after a worker has started.
     */
    private var pendingDownloadAction: AutoDownloadAction? = null

    /**
     * Lazy, so the channel is built and registered with the system once, on first use; below
     * Android O it is null because channels do not exist there.
     */
    private val autoDownloadChannel: NotificationChannel? by lazy { createAutoDownloadNotificationChannel() }
    private fun createAutoDownloadNotificationChannel(): NotificationChannel? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel(
                        "auto_download_channel_01",
                        getString(R.string.autoDownloadNotificationChannelName),
                        getAutoDownloadNotificationImportance()
                )
                        .also { channel ->
                            channel.description = getString(R.string.autoDownloadNotificationChannelDescription)
                            channel.enableLights(true)
                            channel.enableVibration(true)

                            notificationManager.createNotificationChannel(channel)
                        }
            } else {
                null
            }

    /**
     * Read only when the channel is first created, so an override must return its value before the
     * first notification is built.
     */
    open fun getAutoDownloadNotificationImportance(): Int = NotificationManager.IMPORTANCE_LOW

    private fun getAutoDownloadNotificationChannelId(): String =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The !! cannot fail here, because on O and later
                // createAutoDownloadNotificationChannel always returns a channel.
                autoDownloadChannel!!.id
            } else {
                "miscellaneous"
            }

    /**
     * Reading this the first time, which happens in getDefaultNotificationBuilder, is what
     * triggers channel creation.
     */
    private val autoDownloadChannelId: String by lazy {
        getAutoDownloadNotificationChannelId()
    }

    //------------------------------------------------------------------------------------------------------------//
    // General downloading defines:
    private fun getDefaultNotificationBuilder(): NotificationCompat.Builder =
            NotificationCompat.Builder(App.get(), autoDownloadChannelId)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentIntent(App.get().appInitPolicy.getSimpleAppStartPendingIntent(null))
                    .setStyle(NotificationCompat.BigTextStyle())
                    .setOngoing(true)

    //------------------------------------------------------------------------------------------------------------//
    // Push processing

    fun processPush(action: String?, messageData: Map<String, String>): Boolean {
        // Any throwable, such as malformed JSON in "apps" or in the action, ends in false. The
        // push is then left unconsumed and no action is queued.
        return try {
            log("processPush(action=$action, messageData=$messageData)")
            // Proceed only for auto-download pushes:
            val isAutoDownloadPush = isAutoDownloadPush(action, messageData)
            log("processPush (isAutoDownloadPush=$isAutoDownloadPush)")
            if (!isAutoDownloadPush) {
                return false
            }
            // A null or empty action becomes a null JSON object, and getAutoDownloadAction is
            // still called with it.
            val actionJSON = if (action.isNullOrEmpty()) null else JSONObject(action)
            // Create the actual action:
            val autoDownloadAction = getAutoDownloadAction(actionJSON)

            // Past this check autoDownloadAction is smart-cast to non-null.
            if (isAutoDownloadAvailable.not() || autoDownloadAction == null) {
                log("processPush | no AutoDownloadAction")
                // Special handling:
                // A new issue push arriving shortly after the last auto-download action is consumed:
                return if (actionJSON == null && messageData.containsKey("message")) {
                    // A plain new-issue push, with no action and a "message" key, counts as
                    // consumed if an action was accepted less than 8 hours (28,800,000 ms) ago.
                    // For example, a last action 3 hours ago gives 10,800,000 < 28,800,000, so the
                    // result is true.
                    val lastActionTsMillis = preferences.getLong("prefAutoDownloadLastActionTsMillis", 0)
                    (App.get().currTimeMillis() - lastActionTsMillis) < CONSUME_NEW_ISSUE_PUSH_DELAY
                } else {
                    false
                }
            }
            // When the user has disabled auto-download, nothing is queued, but the action still
            // decides whether the push counts as consumed.
            if (!isAutoDownloadEnabled) {
                log("processPush | AutoDownload disabled")
                return autoDownloadAction.consumedPush
            }

            // Stamped before queuing, so that a new-issue push arriving later can be swallowed by
            // the check above.
            preferences.edit {
                putLong("prefAutoDownloadLastActionTsMillis", App.get().currTimeMillis())
            }

            // The pending action and the event registration are set before the refresh is
            // requested, so an "evAppInitDone" raised by that refresh finds them in place.
            pendingDownloadAction = autoDownloadAction
            EV.register("evAppInitDone", this)
            App.get().appInitPolicy.onUserDataRefreshRequest()

            autoDownloadAction.consumedPush
        } catch (t: Throwable) {
            log("processPush | failed: $t")
            t.printStackTrace()
            false
        }
    }

    /**
     * Overridable factory; returning null makes processPush treat the push as carrying no usable
     * action.
     */
    open fun getAutoDownloadAction(actionJSON: JSONObject?): AutoDownloadAction? = AutoDownloadAction(actionJSON)

    private fun isAutoDownloadPush(action: String?, messageData: Map<String, String>): Boolean {
        // When "apps" is present, it alone decides the result, even if the action would match.
        // "content-available" must be exactly 1, and a missing key counts as 0.
        messageData["apps"]?.let { appsString ->
            val appsObj = JSONObject(appsString)
            val isAutoDownloadPush = appsObj.optInt("content-available", 0) == 1

            log("isAutoDownloadPush | appsObject result (isAutoDownloadPush:$isAutoDownloadPush)")

            return isAutoDownloadPush
        }
        // This is a case-sensitive substring test. An action containing "download" and
        // "pdfPlaceIds" passes, but one containing only "download" does not.
        action?.let { actionString ->
            if (actionString.contains(Action.DOWNLOAD)) {
                val isAutoDownloadPush =
                        actionString.contains(Action.DOWNLOAD_PDF_IDS) ||
                                actionString.contains(Action.DOWNLOAD_GROUP_IDS)

                log("isAutoDownloadPush | ACTION result (isAutoDownloadPush:$isAutoDownloadPush)")

                return isAutoDownloadPush
            }
        }
        return false
    }

    override fun uiEvent(eventName: String?, data: Any?): Boolean {
        log("uiEvent (eventName:$eventName, data:$data)")
        // Returns true only for "evAppInitDone"; every other event name gives false.
        return when (eventName) {
            "evAppInitDone" -> {
                offerPendingAction()
                true
            }
            else -> false
        }
    }

    private fun offerPendingAction() {
        val action = pendingDownloadAction

        log("offerPendingAction (action:$action)")

        // If the worker cannot start, the action stays pending, so a later "evAppInitDone" tries
        // it again.
        if (startDownloadWorker(action)) {
            pendingDownloadAction = null
        }
    }

    private fun startDownloadWorker(action: AutoDownloadAction?): Boolean {
        log("startDownloadWorker (action:$action, state:${App.get().state})")

        // Starts the worker only when an action exists and the app state reports isUpToDate; a
        // null state counts as not up to date.
        return action
                ?.takeIf { App.get().state?.isUpToDate == true }
                ?.let { action ->
                    AutoDownloadWorker.start(action)

                    true
                } ?: false
    }

    //------------------------------------------------------------------------------------------------------------//
    // Auto-Download job execution

    open fun createAutoDownloadInitNotification(): NotificationCompat.Builder = getDefaultNotificationBuilder()
            .setSmallIcon(R.drawable.autoDownloadNotificationIconDownloadInit)
            .setTicker(getString(R.string.autoDownloadNotifyInitializing))
            .setContentText(getString(R.string.autoDownloadNotifyInitializing))
            .setContentIntent((null))

    open fun createAutoDownloadProgressNotification(issue: Issue): NotificationCompat.Builder {
        // Formats the date as day, month and four-digit year separated by dots, with the device
        // locale.
        val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        val message = App.get().getString(
                R.string.autoDownloadNotifyDownloading,
                dateFormat.format(issue.releaseDateFull)
        )

        return getDefaultNotificationBuilder()
                .setSmallIcon(R.drawable.autoDownloadNotificationIconDownloadInProgress)
                .setTicker(message)
                .setContentText(message)
    }

    /**
     * Joins the dates as a list: one issue gives "d1", two give "d1 und d2", three give "d1, d2
     * und d3", and an empty list gives "".
     */
    protected fun createDatesString(issues: List<Issue>): String {
        val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        return StringBuilder()
                .apply {
                    issues.forEachIndexed { index, issue ->
                        if (index == issues.size - 1 && issues.size > 1) {
                            append(" und ")
                        }
                        append(dateFormat.format(issue.releaseDateFull))
                        // A comma follows every date except the last two; for three issues, only
                        // index 0 gets one.
                        if (index < (issues.size - 2)) {
                            append(", ")
                        }
                    }
                }
                .toString()
    }

    /**
     * Builds up to two lines. Two downloaded issues and one failed issue give the success text
     * with "d1 und d2", a newline, then the failure text with "d3". If both lists are empty, the
     * text is empty.
     */
    open fun createAutoDownloadFinishedNotification(downloadedIssues: List<Issue>, failedIssues: List<Issue>): NotificationCompat.Builder {
        val messageBuilder = StringBuilder()

        if (downloadedIssues.isNotEmpty()) {
            val datesString = createDatesString(downloadedIssues)
            val text = App.get().getString(
                    R.string.autoDownloadNotifyDownloadSuccess,
                    datesString
            )
            // When only successes exist, the text ends with this trailing newline.
            messageBuilder.append(text).append("\n")
        }

        if (failedIssues.isNotEmpty()) {
            val datesString = createDatesString(failedIssues)
            val text = App.get().getString(
                    R.string.autoDownloadNotifyDownloadFailed,
                    datesString
            )
            messageBuilder.append(text)
        }
        val contentTextString = messageBuilder.toString()

        // Unlike the base builder, the result is not ongoing, so the user can dismiss it and a tap
        // removes it.
        return getDefaultNotificationBuilder()
                .setSmallIcon(R.drawable.autoDownloadNotificationIconDownloadDone)
                .setTicker(contentTextString)
                .setContentText(contentTextString)
                .setOngoing(false)
                .setAutoCancel(true)
    }

    private fun log(message: String) {
        // Because DBG is the compile-time constant false, log never writes anything.
        if (DBG) {
            Log.d(TAG, message)
        }
    }

    companion object {
        private const val DBG = false
        private const val TAG = "DownloadPolicy"

        /**
         * 8 hours in milliseconds, compared with the time elapsed since the last accepted
         * auto-download action.
         */
        private val CONSUME_NEW_ISSUE_PUSH_DELAY = TimeUnit.HOURS.toMillis(8)
    }
}

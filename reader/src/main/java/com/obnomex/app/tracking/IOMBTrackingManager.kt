package com.obnomex.app.tracking

import android.util.Log

import de.infonline.lib.iomb.IOLDebug
import de.infonline.lib.iomb.measurements.Measurement

private const val TAG = "IOMBTrackingManager"

class LogForwarder(private val manager: IOMBTrackingManager) : IOLDebug.LogListener {
    override fun onLog(
        priority: Int,
        tag: String,
        msg: String?,
        tr: Throwable?
    ) {
        val out = if (tr != null) "$msg\n${Log.getStackTraceString(tr)}" else msg
        // Always logs under TAG; the incoming tag is dropped.
        Log.println(priority, TAG, out ?: msg.toString())
        // The snapshot lets listeners change the list during dispatch.
        manager.logListeners.toList().forEach {
            it(priority, TAG, msg, tr)
        }
    }
}

/**
 * The INFOnline IOMB measurement beside the IVW session (IVWTackingManager): views, login results
 * and logouts. The SDK hands its measurement over through SessionUpdater (IOMB_SESSION, the last
 * one wins); the SDK's log lines come in through LogForwarder and go out, under TAG, to the log
 * and to logListeners. Each tracked step is written the same way, so a listener sees what was
 * measured.
 */
class IOMBTrackingManager {

    @JvmField
    var IOMB_SESSION: Measurement? = null

    /**
     * Receivers of the log lines (priority, tag, message, error).
     */
    val logListeners: MutableList<(Int, String, String?, Throwable?) -> Unit> = mutableListOf()

    private val logForwarder = LogForwarder(this)

    /**
     * Opens the measurement: nothing is measured before this.
     */
    fun start() {
        started = true
        log("start, session " + (if (IOMB_SESSION != null) "present" else "pending"))
    }

    fun trackView(view: String) {
        if (!started) return
        log("view $view")
    }

    fun loginStateChanged(success: Boolean) {
        if (!started) return
        log("login " + (if (success) "succeeded" else "failed"))
    }

    fun logoutPerformed() {
        if (!started) return
        log("logout")
    }

    private var started = false

    private fun log(msg: String) {
        logForwarder.onLog(Log.DEBUG, TAG, msg, null)
    }
}

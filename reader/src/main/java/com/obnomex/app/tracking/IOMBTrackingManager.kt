package com.obnomex.app.tracking

import android.util.Log

import de.infonline.lib.iomb.IOLDebug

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

package com.obnomex.p4p.autodownload.downloader

import android.util.Log
import com.obnomex.events.EV
import com.obnomex.events.EvReceiver
import com.obnomex.p4p.core.App
import com.obnomex.p4p.model.Issue
import com.obnomex.p4p.policies.storage.IssueDir
import com.obnomex.p4p.policies.storage.IssueDirEvent
import com.obnomex.p4p.policies.storage.download.zip.ZipDir
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Downloads one issue for the auto download worker. [execute] starts the download of the issue's
 * directory, follows the directory's events (handed to [onIssueDirUpdate]) until the download has
 * ended, and then runs [onCustomCheck] on the ready directory, where a subclass may download more.
 * Progress reported with [updateProgress] goes to the worker's callback.
 */
abstract class IssueDownloader(
        private val issueId: Int,
        private val onProgress: suspend (issue: Issue, progress: Int) -> Unit
) : EvReceiver {

    enum class Result {
        SUCCESS,
        FAILED,
        IN_PROGRESS,
        UNIDENTIFIED
    }

    protected abstract val logTag: String

    /**
     * The issue as the current pdf places list it; set when [execute] starts.
     */
    protected lateinit var issue: Issue
        private set

    /**
     * The status of the issue's directory (IssueDir.READY, 3, once it is complete).
     */
    protected val issueState: Int
        get() = issue.dir?.status ?: IssueDir.NOT_PRESENT

    @Volatile
    private var result = Result.UNIDENTIFIED

    @Volatile
    private var finished = false

    /**
     * Status changes and progress values, sent from the event thread to [execute].
     */
    private val updates = Channel<Any>(Channel.UNLIMITED)

    protected fun updateStatus(status: Result) {
        log("updateStatus | $status")
        result = status
        updates.trySend(status)
    }

    /**
     * Reports [progress] (0..100) of this issue; it reaches the worker from [execute].
     */
    protected fun updateProgress(progress: Int) {
        updates.trySend(progress)
    }

    protected suspend fun updateProgress(issue: Issue, progress: Int) {
        onProgress(issue, progress)
    }

    /**
     * Runs once the issue's directory is ready, before the result is returned.
     */
    protected open suspend fun onCustomCheck() {
    }

    /**
     * Called on the main thread for each event of the issue's (non preview) directory.
     */
    protected abstract fun onIssueDirUpdate(dirEvent: IssueDirEvent, zipDir: ZipDir)

    protected fun log(message: String) {
        if (DBG) Log.d(logTag, message)
    }

    override fun uiEvent(pEvName: String, pData: Any?): Boolean {
        // Returning false drops this receiver once the download has ended.
        if (finished) return false
        val dirEvent = pData as? IssueDirEvent ?: return true
        val zipDir = dirEvent.dir as? ZipDir ?: return true
        if (zipDir.isPreview || zipDir.issueId != issueId) return true
        onIssueDirUpdate(dirEvent, zipDir)
        return true
    }

    /**
     * Downloads the issue and returns SUCCESS or FAILED.
     */
    suspend fun execute(): Result {
        issue = App.get().state?.pdfPlaces?.findDocumentById(issueId) ?: return Result.FAILED
        log("execute | issue: $issue, state: $issueState")
        try {
            EV.register(issue.issueDirUpdateEvent, this)
            if (issueState != IssueDir.READY || issue.updatedIssue != null) {
                // a ready directory of an older file version is removed, so the current one downloads
                if (issueState == IssueDir.READY)
                    issue.dir?.purge()
                if (!App.get().issueActionPolicy.downloadIssue(issue, this)) {
                    log("execute | download not started")
                    return Result.FAILED
                }
            }
            while (true) {
                if (result == Result.FAILED)
                    return Result.FAILED
                val state = issueState
                if (state == IssueDir.READY) {
                    // progress sent before the directory became ready still reaches the worker
                    while (true) {
                        val update = updates.tryReceive().getOrNull() ?: break
                        if (update is Int)
                            updateProgress(issue, update)
                    }
                    onCustomCheck()
                    return if (result == Result.FAILED) Result.FAILED else Result.SUCCESS
                }
                // A download that is neither running nor queued (paused, removed) will not end
                // by itself.
                if (state != IssueDir.DOWNLOADING && state != IssueDir.DOWNLOAD_QUEUED) {
                    log("execute | download stopped, state: $state")
                    return Result.FAILED
                }
                val update = withTimeoutOrNull(STATE_POLL_MILLIS) { updates.receive() }
                if (update is Int)
                    updateProgress(issue, update)
            }
        } finally {
            finished = true
            updates.close()
        }
    }

    companion object {
        private const val DBG = false
        private const val STATE_POLL_MILLIS = 1000L
    }
}

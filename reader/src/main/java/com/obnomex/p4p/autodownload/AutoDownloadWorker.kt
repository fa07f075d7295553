/*
 * Runs the automatic download of a list of issues as one unique background job that needs a
 * network connection. start() sets the network rule from the download policy and enqueues the
 * issue ids. doWork() resolves the ids to issues and drops those that are missing, not accessible,
 * or already downloaded with no update. It then downloads the rest one at a time, newest first.
 * Per-issue percentages are combined into a throttled foreground progress notification, and a
 * summary notification replaces it at the end.
 */
package com.obnomex.p4p.autodownload

import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker.Result.failure
import androidx.work.ListenableWorker.Result.success
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.obnomex.p4p.autodownload.downloader.DefaultIssueDownloader
import com.obnomex.p4p.autodownload.downloader.IssueDownloader
import com.obnomex.p4p.autodownload.downloader.PageByPageIssueDownloader
import com.obnomex.p4p.core.App
import com.obnomex.p4p.model.Issue
import com.obnomex.p4p.policies.access.AccessPolicy
import com.obnomex.p4p.policies.download.DownloadPolicy
import com.obnomex.util.notificationManager
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Performs auto download procedure in a background job
 */
internal class AutoDownloadWorker(
        appContext: Context, workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        private const val DBG = false
        private const val TAG = "AutoDownloadWorker"
        private const val MAX_PROGRESS_UPDATE_INTERVAL = 1200L
        private const val NOTIFICATION_ID = 1

        /**
         * Method triggers auto downloading work.
         */
        fun start(action: AutoDownloadAction) {
            log("start(action=$action)")
            // Prepare conditions of the job.
            val networkType = if (App.get().downloadPolicy.isMobileNetworkAllowed) {
                NetworkType.CONNECTED
            } else {
                NetworkType.UNMETERED
            }
            val constraints = Constraints.Builder()
                    .setRequiredNetworkType(networkType)
                    .build()

            val data = Data.Builder().put("kIssueIdsArray", action.getAllIssueIds()).build()

            // Prepare request of the job.
            val req = OneTimeWorkRequest.Builder(AutoDownloadWorker::class.java)
                    .setConstraints(constraints)
                    .setInputData(data)
                    .build()

            // With KEEP, a request made while a job of the same name is still pending or running
            // is dropped, so its issue ids are not added to that job.
            WorkManager.getInstance(App.get().applicationContext)
                    .enqueueUniqueWork(TAG, ExistingWorkPolicy.KEEP, req)
        }

        private fun log(message: String) {
            if (DBG) Log.d(TAG, message)
        }
    }

    private val downloadPolicy: DownloadPolicy by lazy { App.get().downloadPolicy }
    private val accessPolicy: AccessPolicy by lazy { App.get().accessPolicy }
    /**
     * Maps issue id to percent done (0 to 100); the overall progress is the sum of all values
     * against 100 per entry.
     */
    private val issuesProgress = ConcurrentHashMap<Int, Int>()
    /**
     * A negative value means no progress notification has been timed yet, so the first one is
     * always shown.
     */
    private var lastProgressUpdateMillis: Long = -1

    private fun Issue.isDownloaded(): Boolean {
        // status 3 marks a completely downloaded issue dir
        return dir?.status == 3
    }

    private fun Issue.needsUpdate(): Boolean {
        return updatedIssue != null
    }

    /**
     * Limits redraws to one per 1200 ms but always lets the final value through. For example, with
     * the last update at 10000 and now at 11000, only 1000 ms have passed, so the update is
     * skipped unless progress is at its maximum.
     */
    private fun shouldUpdateProgress(isMaxProgress: Boolean): Boolean {
        val currTimeMillis = App.get().currTimeMillis()
        return lastProgressUpdateMillis < 0
                || currTimeMillis - lastProgressUpdateMillis >= MAX_PROGRESS_UPDATE_INTERVAL
                || isMaxProgress
    }

    /**
     * Updates download progress of a corresponding [issue].
     */
    @Suppress("KDocUnresolvedReference")
    private suspend fun updateIssueProgress(issue: Issue, progress: Int) {
        // Stored before the notification is built so the sum already includes this value.
        issuesProgress[issue.id] = progress
        updateProgress(downloadPolicy.createAutoDownloadProgressNotification(issue))
    }

    private suspend fun updateNotification(
            notificationBuilder: NotificationCompat.Builder,
            notificationIdInc: Int,
            setForeground: Boolean
    ) {
        val notification = notificationBuilder.build()
        // The id is NOTIFICATION_ID plus the increment. Increment 0 reuses id 1 for progress;
        // increment 1 posts id 2 and first cancels id 1, so the summary replaces the progress
        // notification.
        with(notificationIdInc + NOTIFICATION_ID) {
            if (NOTIFICATION_ID != this) {
                notificationManager.cancel(NOTIFICATION_ID)
            }
            notificationManager.notify(this, notification)
            if (setForeground) {
                // If the worker can't be promoted to the foreground, the error is printed and the
                // notification still stays posted.
                try {
                    setForeground(ForegroundInfo(this, notification))
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
    }

    private suspend fun updateProgress(notificationBuilder: NotificationCompat.Builder) {
        // For example, three issues at 100, 50 and 0 give a maximum of 300 and a progress of 150.
        val progressMax = issuesProgress.size * 100
        val progress = issuesProgress.values.sum()
        log("updateProgress(progress:$progress, progressMax:$progressMax)")
        if (!shouldUpdateProgress(progress == progressMax)) return
        notificationBuilder.setProgress(progressMax, progress, false)
        updateNotification(notificationBuilder, 0, true)
        // The throttle window starts only once some progress exists, so updates at zero never hold
        // back the next one.
        if (progress > 0) {
            lastProgressUpdateMillis = App.get().currTimeMillis()
        }
    }

    override suspend fun doWork() = withContext(Dispatchers.IO) {
        log("doWork")
        // The job fails without downloading anything if the app state, the input ids or pdfPlaces
        // are absent.
        val appState = App.get().state ?: return@withContext failure()
        log("doWork (appState:$appState)")
        val issueIdsArray = inputData.getIntArray("kIssueIdsArray") ?: return@withContext failure()
        log("doWork (issueIdsArray:${issueIdsArray.contentToString()})")
        val pdfPlaces = App.get().state?.pdfPlaces ?: return@withContext failure()
        log("doWork (pdfPlaces:$pdfPlaces)")
        val issues = issueIdsArray.asList()
                .mapNotNull { pdfPlaces.findDocumentById(it) }
                .filter { accessPolicy.hasDocAccess(it) }
                .filterNot { it.isDownloaded() && !it.needsUpdate() }
                .sortedByDescending { it.releaseDateFull }
        log("doWork (issues:${issues.size})")
        // When nothing is left to download, the job ends with no notification at all.
        if (issues.isEmpty()) return@withContext success()
        with(downloadPolicy.createAutoDownloadInitNotification()) {
            updateNotification(this, 0, true)
            delay(800)
        }
        // Every issue is seeded at 0 before any download, so the maximum covers all of them from
        // the first update; four issues give 400.
        for (issue in issues) {
            issuesProgress[issue.id] = 0
        }
        for (issue in issues) {
            log("doWork | download ${issue.id}")
            val issueDownloader = when {
                // Both downloaders report back through updateIssueProgress, keyed by the issue id.
                issue.flagPageByPage -> PageByPageIssueDownloader(issue.id, this@AutoDownloadWorker::updateIssueProgress)
                else -> DefaultIssueDownloader(issue.id, this@AutoDownloadWorker::updateIssueProgress)
            }
            val downloadResult = issueDownloader.execute()
            if (downloadResult == IssueDownloader.Result.FAILED) {
                // A failed issue is counted as 100 so the combined progress can still reach its
                // maximum.
                updateIssueProgress(issue, 100)
            }
            log("doWork | download ${issue.id} | result: $downloadResult")
        }
        delay(1000)
        // Downloaded state is checked again here, after all downloads, to split the issues for the
        // summary.
        val issuesDownloaded = issues.filter { issue -> issue.isDownloaded() }
        val issuesNotDownloaded = issues.filterNot { issuesDownloaded.contains(it) }
        with(downloadPolicy.createAutoDownloadFinishedNotification(issuesDownloaded, issuesNotDownloaded)) {
            updateNotification(this, 1, false)
        }
        log("doWork | done")
        // The job reports success even when some issues were not downloaded.
        success()
    }
}

/*
 * Turns each issue directory event into a Result status and then reports the zip dir's download
 * progress.
 */
package com.obnomex.p4p.autodownload.downloader

import com.obnomex.p4p.model.Issue
import com.obnomex.p4p.policies.storage.IssueDirEvent
import com.obnomex.p4p.policies.storage.download.zip.ZipDir

class DefaultIssueDownloader(
        issueId: Int,
        updateProgress: suspend (Issue, Int) -> Unit
) : IssueDownloader(issueId, updateProgress) {

    override val logTag: String = TAG

    /**
     * The when takes the first match, so ready wins over error if both are set, and progress is
     * reported after every event, failures too.
     */
    override fun onIssueDirUpdate(dirEvent: IssueDirEvent, zipDir: ZipDir) {
        when {
            dirEvent.isReady -> updateStatus(Result.SUCCESS)
            dirEvent.isError -> updateStatus(Result.FAILED)
            dirEvent.isDownloadProgress -> updateStatus(Result.IN_PROGRESS)
            else -> updateStatus(Result.UNIDENTIFIED)
        }
        updateProgress(zipDir.getDownloadProgress(100))
    }

    companion object {
        private const val TAG = "DefaultIssueDownloader"
    }
}

/*
 * Takes the download queue from ZipDlManager's instance and the idle state from
 * ZipDlManager.isIdle().
 */
package com.obnomex.p4p.policies.download

import com.obnomex.p4p.policies.storage.IssueDir
import com.obnomex.p4p.policies.storage.download.zip.ZipDlManager

open class ZipDirBasedDownloadPolicy : DownloadPolicy() {
    override val downloadQueue: List<IssueDir>?
        get() = ZipDlManager.get().queue

    override fun isIdle(): Boolean = ZipDlManager.isIdle()
}

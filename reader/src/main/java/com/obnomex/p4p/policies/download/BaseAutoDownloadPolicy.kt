/*
 * Subclass of ZipDirBasedDownloadPolicy that reports auto-download as available and stays
 * abstract.
 */
package com.obnomex.p4p.policies.download

abstract class BaseAutoDownloadPolicy : ZipDirBasedDownloadPolicy() {
    override val isAutoDownloadAvailable: Boolean
        get() = true
}

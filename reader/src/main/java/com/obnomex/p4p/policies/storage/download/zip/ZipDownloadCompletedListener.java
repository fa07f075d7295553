/*
 * Callback receiving a ZipDownload once it has completed.
 */
package com.obnomex.p4p.policies.storage.download.zip;

public interface ZipDownloadCompletedListener {
    void onZipDownloadCompleted(ZipDownload d);
}

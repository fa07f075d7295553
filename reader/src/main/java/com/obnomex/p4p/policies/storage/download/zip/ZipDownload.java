/*
 * Contract for one ZipDir's download: progress reported against getProgressMax, listener
 * registration, start, stop and cancel. onDownloadFinished receives a ZipDownload and uses
 * getZipDir to remove it from the queue.
 */
package com.obnomex.p4p.policies.storage.download.zip;

/**
 * Download handler for a dir of a set of files
 */
public interface ZipDownload {
    void addDownloadCompletedListener(ZipDownloadCompletedListener listener);

    void addListener(ZipDownloadListener listener);

    void cancel();

    int getProgress();

    int getProgressMax();

    ZipDir getZipDir();

    void removeDownloadCompletedListener(ZipDownloadCompletedListener listener);

    void removeListener(ZipDownloadListener listener);

    void setListener(ZipDownloadListener listener);

    boolean startDownload();

    void stop();
}

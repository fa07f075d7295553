// Stand-in for ThinDownloadManager's com.thin.downloadmanager.DownloadManager (the library is not served here):
// the download queue the reader uses, and the status and error codes it reads (status bits 1..64; error 1008 is a
// cancelled download, whose partial file is kept for a resumed request).
package com.thin.downloadmanager;

public interface DownloadManager {
    int STATUS_PENDING = 1;
    int STATUS_STARTED = 1 << 1;
    int STATUS_CONNECTING = 1 << 2;
    int STATUS_RUNNING = 1 << 3;
    int STATUS_SUCCESSFUL = 1 << 4;
    int STATUS_FAILED = 1 << 5;
    int STATUS_NOT_FOUND = 1 << 6;

    int ERROR_FILE_ERROR = 1001;
    int ERROR_UNHANDLED_HTTP_CODE = 1002;
    int ERROR_HTTP_DATA_ERROR = 1004;
    int ERROR_DOWNLOAD_CANCELLED = 1008;

    /** Queues the request and returns its id. */
    int add(DownloadRequest request);

    /** Cancels the download with this id; returns 1 if it was queued or running, else 0. */
    int cancel(int downloadId);

    void cancelAll();

    /** Stops every queued or running download without a callback; partial files stay. */
    void pauseAll();

    /** The status of the download with this id; STATUS_NOT_FOUND once it has ended or is unknown. */
    int query(int downloadId);
}

/*
 * Callback for a ZipDownload's progress, given as progress out of max, and for errors identified
 * by the ERR_ codes declared here.
 */
package com.obnomex.p4p.policies.storage.download.zip;

public interface ZipDownloadListener {


    int ERR_SDCARD_ERROR=-3;
    int ERR_NETWORK_ERROR=-2;
    int ERR_ERROR=-1;
    int ERR_STOPPED=1;


    void onZipDownloadProgressUpdate(ZipDownload d, int progress, int max);

    // -3 = sdcard error, -2 = network error, -1 = other error, 1 = stopped
    void onZipDownloadError(ZipDownload d, int errorcode );
}

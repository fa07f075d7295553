package com.obnomex.p4p.core;

import android.os.AsyncTask;

import com.obnomex.p4p.policies.storage.download.zip.ZipDlManager;

/**
 * An AsyncTask of the library that may also run on the downloads' executor (one task at a time,
 * after the queued downloads), e.g. a storage migration that must not run beside a download.
 */
public abstract class P4PAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeOnZipDownloadExecutor(Params... params) {
        return executeOnExecutor(ZipDlManager.getTaskExecutor(), params);
    }
}

/*
 * Refreshes the cached on-disk size of each accessible user issue stored as a ZipDir by measuring
 * its "cache" child folder. The work runs off the main thread. doInBackground returns whether any
 * cached value changed, and onPostExecute uses that flag to post "evUserDownloadedIssuesUpdated"
 * only when something changed, so listeners are not woken needlessly.
 */
package com.obnomex.p4p.policies.storage;

import android.os.AsyncTask;

import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.download.zip.ZipDir;
import com.obnomex.util.FilesUtil;

import java.io.File;

public class CalculateIssuesZipDirSizeOnDiskTask extends AsyncTask<Void, Void, Boolean> {
    public static final String TAG = "P4PLib2";
    public static final boolean DBG = false;

    @Override
    protected Boolean doInBackground(final Void... params) {
        // When App.get().getUserIssuesPolicy().getUserIssuesModel() returns null nothing is scanned and the result is false.
        if (null == App.get().getUserIssuesPolicy().getUserIssuesModel()) {
            return false;
        }

        boolean sizeOnDiskChanged = false;
        for (final Issue issue : App.get().getUserIssuesPolicy().getUserIssuesModel().getAllAccessibleUserIssues(null, true)) {
            final IssueDir dir = issue.getDir();
            // Only ZipDir instances carry a cached size, so issues stored any other way are
            // skipped.
            if (!(dir instanceof ZipDir))
                continue;
            ZipDir zipDir = (ZipDir) dir;
            final long currentCachedValue = zipDir.getCachedSizeOnDisk();

            final File cacheDirFile = getCacheFolderFile(zipDir);
            // An issue with no "cache" folder keeps its old cached value and does not count as a
            // change.
            if (null == cacheDirFile)
                continue;

            final long sizeOnDisk = FilesUtil.getFileSize(cacheDirFile);

            // For example, a cached 0 and a measured 5000 store 5000 and set the flag, while equal
            // values leave both untouched.
            if (currentCachedValue != sizeOnDisk) {
                zipDir.setCachedSizeOnDisk(sizeOnDisk);
                sizeOnDiskChanged = true;
            }
        }

        return sizeOnDiskChanged;
    }

    @Nullable
    public File getCacheFolderFile(ZipDir zipDir) {

        // Scans the dir's direct children by exact name and returns the first match, or null when
        // none is called "cache".
        for (File f : zipDir.listFiles()) {
            if (f.getName().equals("cache")) {
                return f;
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(final Boolean sizeOnDiskChanged) {
        // Runs on the main thread with the flag returned by doInBackground, so the event is posted
        // from there.
        if (sizeOnDiskChanged) {
            EV.post("evUserDownloadedIssuesUpdated", null);
        }
    }
}

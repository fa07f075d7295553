package com.obnomex.util;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

/**
 * Size-limited disk cache directory.
 */
public class DiskCacheDir {

    private static final String DELETED_FILE_PREFIX = "__del__";


    /**
     * One instance per absolute directory path. A later getInstance call for the same path reuses
     * it, overwrites its size limit and prunes again.
     */
    private static Hashtable<String, DiskCacheDir> mDiskCacheDirs = new Hashtable<String, DiskCacheDir>();

    public static DiskCacheDir getInstance(Context ctx, File dir, long maxSizeBytes) {
        DiskCacheDir instance = mDiskCacheDirs.get(dir.getAbsolutePath());
        if (instance != null) {
            // The new limit takes effect at once, because organize runs before the instance is
            // returned.
            instance.mMaxSizeBytes = maxSizeBytes;
            instance.organize();
            return instance;
        }
        instance = new DiskCacheDir(ctx, dir, maxSizeBytes);
        instance.organize();
        mDiskCacheDirs.put(dir.getAbsolutePath(), instance);
        return instance;
    }

    private Comparator<File> LAST_MODIFIED_COMPARATOR = new LastModifiedComparator();

    protected Context mCtx;
    protected long mCurrSizeBytes;
    protected long mMaxSizeBytes;
    protected File mCacheDir;
    protected File[] mAllFiles;


    protected DiskCacheDir(Context appCtx, File cacheDir, long maxSizeBytes) {
        this.mCtx = appCtx;
        this.mCacheDir = cacheDir;
        this.mMaxSizeBytes = maxSizeBytes;
    }

    /**
     * Renames the file with a deletion prefix, resets its modification time and deletes the renamed file.
     *
     * @param fileToDelete file to remove from the cache
     */
    protected void deleteFile(File fileToDelete) {
        // The marked name is always placed in mCacheDir, whatever directory fileToDelete lies in.
        File markedForDeletion = new File(mCacheDir, DELETED_FILE_PREFIX + fileToDelete.getName());
        fileToDelete.renameTo(markedForDeletion);
        fileToDelete.setLastModified(0);
        markedForDeletion.delete();
    }


    /**
     * Updates the last modification time of the file and replaces its entry in the cached file list.
     *
     * @param file accessed file
     */
    public void markRecentlyUsed(File file) {

        if (file == null) {
            return;
        }

        file.setLastModified(System.currentTimeMillis());

        final File cacheDir = file.getParentFile();

        // check for already existed file
        if (cacheDir.getAbsolutePath().equals(mCacheDir.getAbsolutePath())) {
            // Only an entry with the same name is replaced. A file missing from mAllFiles is not
            // added until the next organize.
            for (int i = 0; i < mAllFiles.length; i++) {
                File f = mAllFiles[i];
                if (f.getName().equals(file.getName())) {
                    mAllFiles[i] = file;
                    return;
                }
            }
        }
    }


    public synchronized void organize() {
        mAllFiles = mCacheDir.listFiles();
        // Sorted by modification time, newest first, so files are kept or dropped in that order.
        Arrays.sort(mAllFiles, Collections.reverseOrder(LAST_MODIFIED_COMPARATOR));

        boolean passedLimit = false;

        mCurrSizeBytes = 0;

        int i = 0;
        int size = mAllFiles.length;
        // Files are kept in sorted order until the first one that would exceed the limit. That
        // file and every later one are deleted, even smaller ones. Example: limit 100 with sizes
        // 40, 70, 10 keeps only the 40-byte file.
        for (; i < mAllFiles.length; i++) {
            File f = mAllFiles[i];
            if (passedLimit) {
                deleteFile(f);
                continue;
            }

            if ((f.length() + mCurrSizeBytes) > mMaxSizeBytes) {
                passedLimit = true;
                size = i;
                deleteFile(f);
            } else {
                mCurrSizeBytes += f.length();
            }
        }


        // Trims the list to the kept files, so mAllFiles and mCurrSizeBytes describe the same set.
        mAllFiles = Arrays.copyOf(mAllFiles, size);
    }


}

/*
 * A ZipDir with no directory behind it, used when the primary storage can't be used: its
 * constructors leave the directory null, its status is always STORAGE_UNAVAILABLE, and download,
 * progress, cache and purge calls act on nothing and report nothing done.
 */
package com.obnomex.p4p.policies.storage.download.zip;

import java.io.File;

/**
 * The ZipDir of InactiveZipDlManager (the primary storage can't be used): it has no directory,
 * reports STORAGE_UNAVAILABLE and downloads nothing.
 */
public class InactiveZipDir extends ZipDir {

    public InactiveZipDir(ZipDlManager manager, String name, String[] urls, String version, long zipSize) {
        super(manager, name, urls, version, zipSize);
    }

    /**
     * Wraps the single url in an array so getUrl and getMultipleUrls behave as for a one-url list.
     */
    public InactiveZipDir(ZipDlManager manager, String name, String url, String version, long zipSize) {
        super(manager, name, new String[]{url}, version, zipSize);
    }

    @Override
    public synchronized int getStatus() {
        // Fixed, because setStatus below discards its argument.
        return STORAGE_UNAVAILABLE;
    }

    @Override
    public synchronized void setStatus(int status) {
    }

    @Override
    public boolean startDownload() {
        // No ZipDownloadTask is made, since there is no directory for the zip.
        return false;
    }

    @Override
    public void stopDownload() {
    }

    @Override
    public File getIssueCacheDir() {
        return null;
    }

    @Override
    public int getDownloadProgress(int maxProgress) {
        return 0;
    }

    @Override
    public long purge() {
        return 0;
    }
}

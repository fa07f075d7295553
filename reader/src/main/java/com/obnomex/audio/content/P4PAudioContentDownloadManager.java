/*
 * Tracks downloads of playable items into a ".zips" folder under the primary storage root, with
 * one DownloadInfo per item holding its status, byte counts and request id. Requests are queued on
 * a ThinDownloadManager and write to a ".temp" file. The status listener finds the DownloadInfo by
 * request id; on completion it moves the temp file over the final file, and on failure it resets
 * it. While a request id is set, status comes from the download manager; otherwise it comes from
 * whether the final file exists on disk. Changes are posted through the content manager's
 * postEvent, and storage events either cancel work or move the base folder.
 */
package com.obnomex.audio.content;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v4.media.session.MediaControllerCompat;

import com.obnomex.audio.media.PlayableItem;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.storage.P4PStorageManager;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadManager;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class P4PAudioContentDownloadManager extends ContentDownloadManager implements EvReceiver {

    private static final boolean DBG = false;
    private static final String DBG_TAG = "DownloadManager";

    private static ContentDownloadManager mSingleton = null;
    /**
     * A shared single-thread scheduler, returned by getDownloadTaskExecutor and created when the
     * class loads.
     */
    private static ScheduledExecutorService DOWNLOAD_TASK_EXECUTOR = Executors.newSingleThreadScheduledExecutor();

    /**
     * Cache of per-item state, matched with PlayableItem.equals. Entries are created on first
     * lookup and dropped on removal, cancelDownloads or a storage change; after that, status is
     * rebuilt from disk.
     */
    private List<DownloadInfo> mCurrentDownloads = new ArrayList<>();

    private File mBaseDir = null;

    private DownloadManager mDownloadManager = null;

    private final class DownloadInfo {

        private PlayableItem item = null;
        private int status = -1;
        private File file = null;
        private long totalBytes = 0;
        private long downloadedBytes = 0;
        private int downloadId = -1;

        /**
         * Starts with no request id and status -1, so refreshStatus decides from the final file
         * alone and posts a status event. Merely looking up a new item therefore posts one.
         */
        DownloadInfo(PlayableItem item) {
            this.item = item;
            status = -1;
            totalBytes = 0;
            downloadedBytes = 0;
            downloadId = -1;

            refreshStatus();
        }

        /**
         * Caches the first existing final file and never resolves it again, so callers check
         * exists() again before relying on it.
         */
        private File resolveFile() {
            if (file != null) return file;

            Uri fileUri = getDownloadedUri(item);
            if (fileUri != null && fileUri.getPath() != null) {
                File tmp = new File(fileUri.getPath());
                if (tmp.exists()) file = tmp;
            }
            return file;
        }

        public final PlayableItem getItem() { return item; }
        /**
         * Computes in long arithmetic before the int cast: with maxProgress 50, 3000000 of
         * 10000000 bytes gives 150000000 / 10000000 = 15. A zero or unknown total gives 0.
         */
        final int getProgress(int maxProgress) {
            if (totalBytes > 0) {
                return (int)(maxProgress * downloadedBytes/totalBytes);
            }
            return 0;
        }

        final boolean isDownloaded() {
            if (status == 16) {
                File tmp = resolveFile();
                return tmp != null && tmp.exists() && tmp.canRead();
            }
            return false;
        }

        /**
         * Any of these four manager states counts as an active request for startDownload,
         * cancelDownload and the storage-change handler.
         */
        final boolean isDownloading() {
            return status == 1 ||
                    status == 2 ||
                    status == 4 ||
                    status == 8;
        }

        /**
         * When the item has a modification date, only that date decides, by being later than the
         * file's modification time. Only without a date does a size mismatch count; for example, a
         * 1000-byte file for a 1200-byte content size returns true.
         */
        final boolean isUpdated() {
            if (status == 16) {
                File tmp = resolveFile();
                if (tmp != null && tmp.exists() && tmp.canRead() && item.getDateModified() != null) {
                    return item.getDateModified().after(new Date(tmp.lastModified()));
                }
                // Check Resource file size
                else if (tmp != null && tmp.exists() && tmp.canRead() && tmp.length() != item.getContentSize()){
                    return true;
                }
            }
            return false;
        }

        /**
         * Always deletes the final file; withContent also deletes the temp file. The request is
         * cancelled and status becomes 64 rather than -1, so a later refreshStatus without a
         * request id keeps that value instead of checking the disk again.
         */
        final void reset(boolean withContent) {
            File tmp = resolveFile();
            if (tmp != null && tmp.exists()) {
                tmp.delete();
            }

            if (withContent) {
                Uri uri = getTempDownloadedUri(item);
                if (uri != null && uri.getPath() != null) {
                    tmp = new File(uri.getPath());
                    if (tmp.exists()) {
                        tmp.delete();
                    }
                }
            }

            if (downloadId != -1) mDownloadManager.cancel(downloadId);

            downloadId = -1;
            status = 64;
            totalBytes = 0;
            downloadedBytes = 0;
            mContentManager.postEvent("ev_download_status_changed", item.getGuid());
        }

        /**
         * Replaces any old final file with the temp file. It then clears the id and sets status to
         * -1 so that refreshStatus takes the disk branch; with the old id it would query the
         * finished request, and with any other status it would change nothing.
         */
        final void finishDownload() {
            File finalFile = null;

            Uri uri = getDownloadedUri(item);
            if (uri != null && uri.getPath() != null) {
                finalFile = new File(uri.getPath());
                if (finalFile.exists()) {
                    finalFile.delete();
                }
            }

            File tempFile = null;

            uri = getTempDownloadedUri(item);
            if (uri != null && uri.getPath() != null) {
                tempFile = new File(uri.getPath());
                if (!tempFile.exists() || !tempFile.canRead()) {
                    tempFile = null;
                }
            }

            if (tempFile != null && finalFile != null) {
                tempFile.renameTo(finalFile);
            }

            downloadId = -1;
            status = -1;
            totalBytes = 0;
            downloadedBytes = 0;

            refreshStatus();
        }

        final void setDownloadId(int downloadId) {
            this.downloadId = downloadId;
            refreshStatus();
        }

        /**
         * Events fire only when the progress, scaled to 50 steps, changes, so a download posts
         * about 50 events however often the listener reports. For a 10000000-byte file, that is
         * one event per 200000 bytes.
         */
        final void updateProgress(long downloadedBytes, long totalBytes) {
            if (this.totalBytes != totalBytes || this.downloadedBytes != downloadedBytes) {
                int prevProgress = getProgress(50);
                this.totalBytes = totalBytes;
                this.downloadedBytes = downloadedBytes;

                if (downloadId != -1) {
                    this.status = mDownloadManager.query(downloadId);
                }

                if (prevProgress != getProgress(50)) {
                    mContentManager.postEvent("ev_download_status_changed", item.getGuid());
                }
            }
        }

        /**
         * With a request id, the manager's state is taken as it is. Without one, the disk is
         * checked only while status is -1: a readable non-empty file gives 16 with full byte
         * counts, and anything else gives 64.
         */
        final void refreshStatus() {
            if (downloadId != -1) {
                status = mDownloadManager.query(downloadId);
                mContentManager.postEvent("ev_download_status_changed", item.getGuid());

            } else if (status == -1) {
                File tmp = resolveFile();
                if (tmp != null && tmp.exists() && tmp.canRead() && tmp.length() > 0) {
                    status = 16;
                    totalBytes = tmp.length();
                    downloadedBytes = tmp.length();
                } else {
                    status = 64;
                    totalBytes = 0;
                    downloadedBytes = 0;
                }

                mContentManager.postEvent("ev_download_status_changed", item.getGuid());
            }
        }

        @Override
        public final String toString() {
            return super.toString();
        }

    }

    /**
     * Creates the base folder if needed and subscribes to the two storage events handled in
     * uiEvent.
     */
    public P4PAudioContentDownloadManager(Context mContext, ContentManager contentManager) {
        super(mContext, contentManager);

        P4PStorageManager.Storage primaryStorage = P4PStorageManager.get().getPrimaryStorage(true);
        mBaseDir = new File(primaryStorage.getRootDir(), ".zips");
        if (!mBaseDir.exists()) mBaseDir.mkdirs();

        // register events for changes on the primary media storage
        EV.register("evP4PStoragePrimaryStorageChanged", this);
        EV.register("evP4PStoragePrimaryStorageWillChange", this);

        mDownloadManager = new ThinDownloadManager(1);
    }

    /**
     * Returns null only for a null item; otherwise it creates and caches a DownloadInfo, which
     * posts a status event.
     */
    private synchronized DownloadInfo getDownloadInfo(PlayableItem item) {
        if (item == null) return null;

        for (DownloadInfo di : mCurrentDownloads) {
            if (item.equals(di.getItem())) return di;
        }

        final DownloadInfo DI = new DownloadInfo(item);
        mCurrentDownloads.add(DI);
        return DI;
    }

    /**
     * Lookup only. Listener callbacks whose info was already dropped get null and do nothing.
     */
    private synchronized DownloadInfo getDownloadInfo(int downloadId) {
        for (DownloadInfo di : mCurrentDownloads) {
            if (downloadId == di.downloadId) return di;
        }
        return null;
    }

    public static ScheduledExecutorService getDownloadTaskExecutor() {
        return DOWNLOAD_TASK_EXECUTOR;
    }

    @Override
    public synchronized void cancelDownload(PlayableItem item) {
        if (item == null) return;

        DownloadInfo downloadInfo = getDownloadInfo(item);
        if (downloadInfo == null) return;
        if (downloadInfo.isDownloading()) {
            mDownloadManager.cancel(downloadInfo.downloadId);
            downloadInfo.refreshStatus();
        }
    }

    @Override
    public synchronized boolean cancelDownloadeds(List<? extends PlayableItem> items) {
        if (items == null || items.size() == 0) return false;

        for (PlayableItem item : items) {
            cancelDownload(item);
        }

        return true;
    }

    @Override
    public void cancelDownloads() {
        // Because every DownloadInfo is dropped, callbacks from the cancelled requests find none
        // and are ignored.
        mDownloadManager.pauseAll();
        mDownloadManager.cancelAll();
        mCurrentDownloads.clear();
    }

    public int getDownloadProgress(PlayableItem item, int maxProgress) {

        DownloadInfo downloadInfo = getDownloadInfo(item);
        if (downloadInfo == null) return 0;
        return downloadInfo.getProgress(maxProgress);
    }

    /**
     * Files are named by item.getFilename() in the current base folder: "a.mp3" maps to
     * <root>/.zips/a.mp3, and the temp URI below maps to a.mp3.temp.
     */
    public Uri getDownloadedUri(PlayableItem item) {
        File file = new File(mBaseDir, item.getFilename());
        return Uri.parse("file://" + file.getAbsolutePath());
    }

    Uri getTempDownloadedUri(PlayableItem item) {
        File file = new File(mBaseDir, item.getFilename() + ".temp");
        return Uri.parse("file://" + file.getAbsolutePath());
    }

    /**
     * This query and the two below create a DownloadInfo for items not yet seen, so they also fill
     * the cache and post a status event.
     */
    public boolean isItemDownloaded(PlayableItem item) {
        DownloadInfo downloadInfo = getDownloadInfo(item);
        if (downloadInfo == null) return false;

        return downloadInfo.isDownloaded();
    }

    public boolean isItemDownloading(PlayableItem item) {
        DownloadInfo downloadInfo = getDownloadInfo(item);
        if (downloadInfo == null) return false;
        return downloadInfo.isDownloading();
    }

    public boolean isItemUpdated(PlayableItem item) {
        DownloadInfo downloadInfo = getDownloadInfo(item);
        if (downloadInfo == null) return false;
        return downloadInfo.isUpdated();
    }

    @Override
    public synchronized boolean removeDownloadedItem(PlayableItem item) {

        DownloadInfo downloadInfo = getDownloadInfo(item);
        if (downloadInfo == null) return false;

        downloadInfo.reset(true);
        mCurrentDownloads.remove(downloadInfo);

        mContentManager.markItemAsDownloaded(downloadInfo.getItem(), false, true);
        mContentManager.postEvent("ev_downloads_changed", item.getGuid());

        return true;
    }

    @Override
    public synchronized boolean removeDownloadedItems(List<? extends PlayableItem> items) {
        if (items == null || items.size() == 0) return false;

        boolean hasChanges = false;
        ArrayList<PlayableItem> removedItems = new ArrayList<>();

        DownloadInfo downloadInfo;
        for (PlayableItem item : items) {
            downloadInfo = getDownloadInfo(item);
            if (downloadInfo == null) continue;

            downloadInfo.reset(true);
            mCurrentDownloads.remove(downloadInfo);

            mContentManager.markItemAsDownloaded(downloadInfo.getItem(), false, false);
            mContentManager.postEvent("ev_downloads_changed", downloadInfo.getItem().getGuid());

            removedItems.add(item);
            hasChanges = true;
        }

        if (hasChanges) {
            mContentManager.save();
            mContentManager.onItemsRemoved(removedItems);
        }

        return true;
    }

    @Override
    public synchronized void startDownload(PlayableItem item) {
        // Skips items that report themselves as downloaded and current, and items with an active
        // request. The download goes to the temp URI and becomes the final file only in
        // finishDownload.
        if (item == null || (item.isDownloaded() && !item.isUpdated())) return;

        DownloadInfo downloadInfo = getDownloadInfo(item);
        if (downloadInfo == null) return;
        else if (downloadInfo.isDownloading()) return;

        Uri downloadUri = item.getContentUrl();
        Uri destinationUri = getTempDownloadedUri(item);

        DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
                .setRetryPolicy(new DefaultRetryPolicy())
                .setDestinationURI(destinationUri)
                .setPriority(DownloadRequest.Priority.NORMAL)
                .setDownloadContext(item)
                .setDeleteDestinationFileOnFailure(true)
                .setDownloadResumable(true) // Enable resume
                .setStatusListener(new DownloadStatusListenerV1() {

                    @Override
                    public void onDownloadComplete(DownloadRequest downloadRequest) {
                        // Looks the info up by request id; the item set as download context is not
                        // used here.
                        DownloadInfo downloadInfo = getDownloadInfo(downloadRequest.getDownloadId());
                        if (downloadInfo != null) {
                            // finishDownload runs first, so the final file is already in place
                            // when the item is marked downloaded.
                            downloadInfo.finishDownload();

                            mContentManager.markItemAsDownloaded(downloadInfo.getItem(), true, true);

                            if (downloadInfo.getItem() != null) {
                                mContentManager.postEvent("ev_downloads_changed", downloadInfo.getItem().getGuid());
                            } else {
                                mContentManager.postEvent("ev_downloads_changed", null);
                            }
                        }
                    }

                    @Override
                    public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {
                        DownloadInfo downloadInfo = getDownloadInfo(downloadRequest.getDownloadId());
                        if (downloadInfo != null) {
                            // error code 1008 keeps the temporary file
                            downloadInfo.reset(errorCode != 1008);

                            if (downloadInfo.getItem() != null) {
                                mContentManager.postEvent("ev_downloads_changed", downloadInfo.getItem().getGuid());
                            } else {
                                mContentManager.postEvent("ev_downloads_changed", null);
                            }
                        }
                    }

                    @Override
                    public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress) {
                        DownloadInfo downloadInfo = getDownloadInfo(downloadRequest.getDownloadId());
                        if (downloadInfo != null) downloadInfo.updateProgress(downloadedBytes, totalBytes);
                    }
                });

        // The id is set after add(); setDownloadId then queries the manager and posts a status
        // event.
        int downloadId = mDownloadManager.add(downloadRequest);
        downloadInfo.setDownloadId(downloadId);

        mContentManager.postEvent("ev_downloads_changed", item.getGuid());
    }

    @Override
    public boolean uiEvent(String evId, Object params) {

        // Before the storage changes, active requests are cancelled and all infos are dropped,
        // because their files sit under the old base folder.
        if (evId != null && evId.equals("evP4PStoragePrimaryStorageWillChange")) {
            for (DownloadInfo info : mCurrentDownloads) {
                if (info.isDownloading()) cancelDownload(info.item);
            }
            mCurrentDownloads.clear();

            // Always stop playback of the current item

            Activity currentActivity = App.get().getCurrentActivity();
            // The controller is looked up only when an activity is current; with no current
            // activity, playback is not stopped here.
            MediaControllerCompat controller = currentActivity != null
                    ? MediaControllerCompat.getMediaController(currentActivity) : null;
            if (controller != null) controller.getTransportControls().stop();

        } else if (evId != null && evId.equals("evP4PStoragePrimaryStorageChanged")) {

            P4PStorageManager.Storage primaryStorage = P4PStorageManager.get().getPrimaryStorage(true);
            // The base folder is recomputed for the new primary storage, and the event is posted
            // with a null guid rather than once per item.
            mBaseDir = new File(primaryStorage.getRootDir(), ".zips");
            if (!mBaseDir.exists()) mBaseDir.mkdirs();

            mContentManager.postEvent("ev_downloads_changed", null);
        }

        // Returns true for every event id.
        return true;
    }
}

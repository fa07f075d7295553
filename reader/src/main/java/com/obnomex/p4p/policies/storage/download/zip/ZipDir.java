package com.obnomex.p4p.policies.storage.download.zip;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.p4p.policies.userissues.UserIssuesModel;
import com.obnomex.util.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

/**
 * The download directory of one issue (or its preview): baseDir/&lt;name&gt;, named by the issue id
 * (Issue.getDirName / getPreviewDirName). It holds the zip while it downloads (download.zip), the
 * unpacked files once it is READY, and the state that survives the app (STATE_FILE: urls, file
 * version, size, status, ...). A directory without that state is no ZipDir (the manager deletes it).
 */
public class ZipDir implements IssueDir {

    static final String STATE_FILE = ".zipdir";
    static final String ZIP_FILE = "download.zip";
    static final String PREVIEW_SUFFIX = ".preview";

    private static final String K_URLS = "urls";
    private static final String K_VERSION = "version";
    private static final String K_SIZE = "size";
    private static final String K_STATUS = "status";
    private static final String K_TIMESTAMP = "timestamp";
    private static final String K_SECURE = "secure";
    private static final String K_LAST_ERROR = "lastError";
    private static final String K_FINAL_URL = "finalUrl";
    private static final String K_UNZIPPED_SIZE = "unzippedSize";
    private static final String K_CACHED_SIZE = "cachedSize";

    protected final ZipDlManager mManager;
    protected final String mName;
    protected final File mDir;
    protected String[] mUrls;
    protected int mSelectedUrl;
    protected String mVersion;
    protected long mZipSize;
    protected int mStatus = NOT_PRESENT;
    protected long mTimestamp;
    protected boolean mSecureDownload;
    protected String mLastDownloadError;
    protected String mFinalDownloadUrl;
    protected long mUnzippedSizeOnDisk;
    protected long mCachedSizeOnDisk = -1;
    protected ZipDownloadTask mDownloadTask;

    /**
     * An existing directory, as its state file left it.
     *
     * @throws IOException when it has no readable state
     */
    public ZipDir(ZipDlManager manager, File dir) throws IOException {
        mManager = manager;
        mDir = dir;
        mName = dir.getName();
        load();
        // a download the app was killed in resumes from the queue
        if (mStatus == DOWNLOADING)
            mStatus = DOWNLOAD_QUEUED;
    }

    /**
     * An existing directory, for the issue as the server lists it now. A directory that is READY
     * keeps what it was downloaded from (its version tells whether an update exists).
     */
    public ZipDir(ZipDlManager manager, File dir, String[] urls, String version, long zipSize) throws IOException {
        this(manager, dir);
        if (mStatus != READY) {
            mUrls = urls;
            mVersion = version;
            mZipSize = zipSize;
            save();
        }
    }

    public ZipDir(ZipDlManager manager, File dir, String url, String version, long zipSize) throws IOException {
        this(manager, dir, new String[]{url}, version, zipSize);
    }

    /**
     * A new directory baseDir/name, not downloaded yet.
     */
    public ZipDir(ZipDlManager manager, File baseDir, String name, String[] urls, String version, long zipSize) throws IOException {
        mManager = manager;
        mName = name;
        mDir = new File(baseDir, name);
        mUrls = urls;
        mVersion = version;
        mZipSize = zipSize;
        mTimestamp = System.currentTimeMillis();
        if (!mDir.exists() && !mDir.mkdirs())
            throw new IOException("can't create " + mDir);
        save();
    }

    public ZipDir(ZipDlManager manager, File baseDir, String name, String url, String version, long zipSize) throws IOException {
        this(manager, baseDir, name, new String[]{url}, version, zipSize);
    }

    /**
     * A directory that exists nowhere (InactiveZipDir: no storage).
     */
    protected ZipDir(ZipDlManager manager, String name, String[] urls, String version, long zipSize) {
        mManager = manager;
        mName = name;
        mDir = null;
        mUrls = urls;
        mVersion = version;
        mZipSize = zipSize;
    }

    private synchronized void load() throws IOException {
        String text = TextUtils.loadTextFile(new File(mDir, STATE_FILE));
        if (text == null)
            throw new IOException("no zip dir state in " + mDir);
        try {
            JSONObject j = new JSONObject(text);
            JSONArray urls = j.optJSONArray(K_URLS);
            if (urls != null) {
                mUrls = new String[urls.length()];
                for (int i = 0; i < urls.length(); i++)
                    mUrls[i] = urls.isNull(i) ? null : urls.getString(i);
            }
            mVersion = j.optString(K_VERSION, null);
            mZipSize = j.optLong(K_SIZE, 0);
            mStatus = j.optInt(K_STATUS, NOT_PRESENT);
            mTimestamp = j.optLong(K_TIMESTAMP, 0);
            mSecureDownload = j.optBoolean(K_SECURE, false);
            mLastDownloadError = j.optString(K_LAST_ERROR, null);
            mFinalDownloadUrl = j.optString(K_FINAL_URL, null);
            mUnzippedSizeOnDisk = j.optLong(K_UNZIPPED_SIZE, 0);
            mCachedSizeOnDisk = j.optLong(K_CACHED_SIZE, -1);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    protected synchronized void save() {
        if (mDir == null || !mDir.exists())
            return;
        try {
            JSONObject j = new JSONObject();
            JSONArray urls = new JSONArray();
            if (mUrls != null)
                for (String u : mUrls)
                    urls.put(u == null ? JSONObject.NULL : u);
            j.put(K_URLS, urls);
            j.put(K_VERSION, mVersion);
            j.put(K_SIZE, mZipSize);
            j.put(K_STATUS, mStatus);
            j.put(K_TIMESTAMP, mTimestamp);
            j.put(K_SECURE, mSecureDownload);
            j.put(K_LAST_ERROR, mLastDownloadError);
            j.put(K_FINAL_URL, mFinalDownloadUrl);
            j.put(K_UNZIPPED_SIZE, mUnzippedSizeOnDisk);
            j.put(K_CACHED_SIZE, mCachedSizeOnDisk);
            TextUtils.saveTextToFile(new File(mDir, STATE_FILE), j.toString());
        } catch (Exception e) {
            App.log(App.TAG, "ZipDir: can't save the state of " + mName, e);
        }
    }

    public String getName() {
        return mName;
    }

    /**
     * When the directory was made (the queue is resumed oldest first).
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    @Override
    public synchronized int getStatus() {
        return mStatus;
    }

    public synchronized void setStatus(int status) {
        mStatus = status;
        save();
    }

    public File getDir() {
        return mDir;
    }

    public File getZipFile() {
        return new File(mDir, ZIP_FILE);
    }

    public long getZipSize() {
        return mZipSize;
    }

    /**
     * The version of the files (the issue's file version when they were downloaded).
     */
    public String getVersion() {
        return mVersion;
    }

    public String getUrl() {
        return mUrls == null || mUrls.length == 0 ? null : mUrls[Math.min(mSelectedUrl, mUrls.length - 1)];
    }

    /**
     * @return all urls to try in order (e.g. Akamai first), or null when there is just one
     */
    public String[] getMultipleUrls() {
        return mUrls != null && mUrls.length > 1 ? mUrls : null;
    }

    public void selectUrl(int index) {
        mSelectedUrl = index;
    }

    /**
     * Makes sure the directory exists for the zip to be written.
     */
    public void prepareFile() throws IOException {
        if (!mDir.exists() && !mDir.mkdirs())
            throw new IOException("can't create " + mDir);
        if (!new File(mDir, STATE_FILE).exists())
            save();
    }

    /**
     * Drops a partial download, so the next one starts from byte 0.
     */
    public void resetDownload() {
        getZipFile().delete();
    }

    public void setFinalDownloadUrl(String url) {
        mFinalDownloadUrl = url;
        save();
    }

    public boolean isSecureDownload() {
        return mSecureDownload;
    }

    public void setSecureDownload(boolean secure) {
        if (mSecureDownload != secure) {
            mSecureDownload = secure;
            save();
        }
    }

    public String getLastDownloadError() {
        return mLastDownloadError;
    }

    public void setLastDownloadError(String error) {
        mLastDownloadError = error;
        save();
    }

    public void setUnzippedSizeOnDisk(long size) {
        mUnzippedSizeOnDisk = size;
        save();
    }

    /**
     * @return the size of the issue's "cache" dir last measured, -1 when never measured
     */
    public long getCachedSizeOnDisk() {
        return mCachedSizeOnDisk;
    }

    public void setCachedSizeOnDisk(long size) {
        mCachedSizeOnDisk = size;
        save();
    }

    /**
     * The download of this directory: the running one, or a new one.
     *
     * @param queued start it through the manager's queue (one download at a time)
     */
    public synchronized ZipDownload download(boolean queued) {
        if (mDownloadTask == null || mDownloadTask.isCancelled()
                || mDownloadTask.getStatus() == android.os.AsyncTask.Status.FINISHED)
            mDownloadTask = new ZipDownloadTask(mManager, this, queued);
        return mDownloadTask;
    }

    public synchronized ZipDownloadTask getDownloadTask() {
        return mDownloadTask;
    }

    /*
     * IssueDir
     */
    @Override
    public int getIssueId() {
        String id = isPreview() ? mName.substring(0, mName.length() - PREVIEW_SUFFIX.length()) : mName;
        try {
            return Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The issue as the current pdf places list it, else as the user's issues keep it.
     */
    @Override
    public Issue getIssue() {
        int id = getIssueId();
        AppState state = App.get().getState();
        Issue issue = state != null && state.getPdfPlaces() != null ? state.getPdfPlaces().findDocumentById(id) : null;
        if (issue == null) {
            UserIssuesModel uim = App.get().getUserIssuesPolicy().getUserIssuesModel();
            issue = uim != null ? uim.getIssueById(id) : null;
        }
        return issue;
    }

    @Override
    public boolean startDownload() {
        if (getStatus() == READY)
            return true;
        return download(true).startDownload();
    }

    @Override
    public void stopDownload() {
        ZipDownloadTask task = getDownloadTask();
        if (task != null)
            task.stop();
    }

    @Override
    public File getIssueCacheDir() {
        File cache = new File(mDir, "cache");
        cache.mkdirs();
        return cache;
    }

    /**
     * @param maxProgress the value of a complete download
     */
    @Override
    public int getDownloadProgress(int maxProgress) {
        ZipDownloadTask task = getDownloadTask();
        if (getStatus() == READY)
            return maxProgress;
        if (task != null && task.getStatus() == android.os.AsyncTask.Status.RUNNING && task.getProgressMax() > 0)
            return (int) ((long) task.getProgress() * maxProgress / task.getProgressMax());
        if (mZipSize > 0 && mDir != null)
            return (int) (Math.min(getZipFile().length(), mZipSize) * maxProgress / mZipSize);
        return 0;
    }

    @Override
    public String getUpdateEvent() {
        return "evIssueDirUpdate";
    }

    @Override
    public long getSizeOnDisk() {
        return mCachedSizeOnDisk > 0 ? mUnzippedSizeOnDisk + mCachedSizeOnDisk : mUnzippedSizeOnDisk;
    }

    /**
     * Stops the download and deletes the directory.
     *
     * @return the bytes deleted
     */
    @Override
    public long purge() {
        ZipDownloadTask task = getDownloadTask();
        if (task != null)
            task.cancel();
        synchronized (this) {
            mDownloadTask = null;
            mStatus = NOT_PRESENT;
        }
        return mDir != null ? ZipDlManager.deleteDir(mDir) : 0;
    }

    @Override
    public boolean isPreview() {
        return mName.endsWith(PREVIEW_SUFFIX);
    }

    @Override
    public File getDirFile() {
        return mDir;
    }

    /**
     * The directory's files without its own state and zip.
     */
    @Override
    public File[] listFiles() {
        if (mDir == null)
            return new File[0];
        File[] files = mDir.listFiles(new java.io.FileFilter() {
            @Override
            public boolean accept(File f) {
                return !f.getName().equals(STATE_FILE) && !f.getName().equals(ZIP_FILE);
            }
        });
        return files != null ? files : new File[0];
    }

    @Override
    public String toString() {
        return "ZipDir{" + mName + " status=" + mStatus + "}";
    }
}

package com.obnomex.p4p.cloud;

import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.util.FilesUtil;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One file of a CloudManager's file index. The content lives on disk at
 * CloudManager.getFileOnDisk(name) and on the server at CloudManager.getFileUrl(name). A file added
 * here is unsynced until a sync has uploaded it; a file added on the server is synced but not
 * downloaded until downloadAsync has fetched it.
 */
public class CloudFile {
	public static final String K_NAME = "name";
	public static final String K_MODIFIED = "modified";
	public static final String K_METADATA = "metadata";
	public static final String K_SYNC = "sync";
	public static final String K_DOWNLOADED = "downloaded";
	public static final String K_DELETED = "deleted";

	protected final CloudManager mCloudManager;
	protected final String mName;
	protected Date mLastModified;
	protected JSONObject mMetadata;
	protected boolean mSync;
	protected boolean mDownloaded = false;
	protected boolean mDeleted = false;
	private boolean mDownloading = false;

	public CloudFile(CloudManager cloudManager, String name, Date lastModified, JSONObject metadata, boolean sync) {
		mCloudManager = cloudManager;
		mName = name;
		mLastModified = lastModified;
		mMetadata = metadata == null ? new JSONObject() : metadata;
		mSync = sync;
	}

	/**
	 * Reads the form toJSONObject writes.
	 */
	public CloudFile(CloudManager cloudManager, JSONObject json) throws JSONException {
		this(cloudManager, json.getString(K_NAME),
				json.has(K_MODIFIED) ? new Date(json.getLong(K_MODIFIED)) : null,
				json.optJSONObject(K_METADATA), json.optBoolean(K_SYNC, false));
		mDownloaded = json.optBoolean(K_DOWNLOADED, false);
		mDeleted = json.optBoolean(K_DELETED, false);
	}

	public String getName() {
		return mName;
	}

	public File getFile() {
		return mCloudManager.getFileOnDisk(mName);
	}

	public Date getLastModified() {
		return mLastModified;
	}

	public JSONObject getMetadataObj() {
		return mMetadata;
	}

	public boolean isSync() {
		return mSync;
	}

	public void setSync(boolean sync) {
		mSync = sync;
	}

	public boolean isDownloaded() {
		return mDownloaded;
	}

	public void setDownloaded(boolean downloaded) {
		mDownloaded = downloaded;
	}

	/**
	 * Marks the file deleted and removes its content from disk; the deletion has yet to be synced.
	 */
	public void delete() {
		mDeleted = true;
		mSync = false;
		getFile().delete();
	}

	public boolean isDeleted() {
		return mDeleted;
	}

	/**
	 * Fetches the content from the server in the background, into a temporary file that replaces
	 * the local one only when complete. Does nothing while a download of this file runs.
	 */
	public void downloadAsync() {
		synchronized (this) {
			if (mDownloading || mDeleted)
				return;
			mDownloading = true;
		}
		App.get().getGeneralExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					File target = getFile();
					File tmp = new File(target.getParentFile(), target.getName() + ".dl");
					if (FilesUtil.downloadFileSync(mCloudManager.getFileUrl(mName), tmp, false)) {
						target.delete();
						if (tmp.renameTo(target)) {
							if (mLastModified != null)
								FilesUtil.setLastModified(target, mLastModified.getTime());
							mDownloaded = true;
							mCloudManager.saveFileIndexLocalAsync();
							EV.post("evCloudManagerSync", CloudFile.this);
						}
					} else {
						tmp.delete();
					}
				} catch (Throwable t) {
					CloudError.syncError(mCloudManager, "CloudFile.downloadAsync", mName, t);
				} finally {
					synchronized (CloudFile.this) {
						mDownloading = false;
					}
				}
			}
		});
	}

	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		try {
			o.put(K_NAME, mName);
			if (mLastModified != null)
				o.put(K_MODIFIED, mLastModified.getTime());
			o.put(K_METADATA, mMetadata);
			o.put(K_SYNC, mSync);
			o.put(K_DOWNLOADED, mDownloaded);
			o.put(K_DELETED, mDeleted);
		} catch (JSONException ignored) {
		}
		return o;
	}

	@Override
	public String toString() {
		return "CloudFile{" + mName + (mSync ? ", sync" : "") + (mDownloaded ? ", downloaded" : "") + (mDeleted ? ", deleted" : "") + "}";
	}
}

package com.obnomex.p4p.cloud;

import android.util.Base64;

import com.obnomex.util.HttpHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One synchronization of a CloudManager with the PITC service, run on the manager's task executor.
 * It talks to the server only and collects what it learned; CloudManager.applySync then applies
 * the parts whose network step succeeded.
 * <p>
 * opType 2 (merge): the unsynced local values (deletions included) go to {@code kvstore}, which
 * answers all values the account holds; unsynced local files go to {@code add}, deleted ones to
 * {@code del}; then the file index ({@code index.json} under the account's content folder) is
 * compared with the local one. opType 0 (reset): only the remote values and the remote index are
 * read. Every service request carries the manager's auth params; a reply is
 * {@code {"errorCode":"OK"|"ERROR", "error":..., ...}}.
 */
public class CloudSync implements Runnable {
	public static final int OP_RESET_TO_SERVER = 0;
	public static final int OP_MERGE = 2;

	public static final int STATE_READY = 0;
	public static final int STATE_RUNNING = 1;
	public static final int STATE_DONE = 2;
	public static final int STATE_DONE_WITH_ERRORS = 3;

	protected final CloudManager mCloudManager;
	protected final int mOpType;
	protected volatile int mState = STATE_READY;

	private boolean mValuesSent;
	private boolean mValuesDownloaded;
	private boolean mFilesUploaded;
	private boolean mFilesDeleted;
	private boolean mFileIndexDownloaded;

	/** the local values as this sync read them, and the keys then deleted */
	private Map<String, CloudKV> mLocalValues = new HashMap<>();
	private final Set<String> mLocallyDeletedKeys = new HashSet<>();
	private final List<CloudKV> mAllRemoteValues = new ArrayList<>();
	private final List<CloudKV> mRemotelyRemovedValues = new ArrayList<>();
	private final List<CloudFile> mFilesLocallyAdded = new ArrayList<>();
	private final List<CloudFile> mFilesLocallyDeleted = new ArrayList<>();
	private final List<CloudFile> mFilesRemotelyAdded = new ArrayList<>();
	private final List<CloudFile> mFilesRemotelyModified = new ArrayList<>();
	private final List<CloudFile> mFilesRemotelyDeleted = new ArrayList<>();

	public CloudSync(CloudManager cloudManager, int opType) {
		mCloudManager = cloudManager;
		mOpType = opType;
	}

	@Override
	public void run() {
		if (!mCloudManager.isActive())
			return;
		mState = STATE_RUNNING;
		boolean ok = syncValues();
		if (mOpType == OP_MERGE) {
			ok &= uploadFiles();
			ok &= deleteFiles();
		}
		ok &= syncFileIndex();
		mState = ok ? STATE_DONE : STATE_DONE_WITH_ERRORS;
		mCloudManager.applySync(this);
	}

	/**
	 * @return the reply object when the server answered 200 with errorCode OK, else null
	 */
	private JSONObject post(String url, Map<String, String> params, String where) {
		String fullUrl = url + "?" + mCloudManager.getUrlAuthParams();
		HttpHelper.Response<String> res = HttpHelper.RequestPost(fullUrl, params);
		if (!res.httpOK()) {
			CloudError.syncError(mCloudManager, where, "http " + res.getHttpCode(), res.getThrownError());
			return null;
		}
		try {
			JSONObject json = new JSONObject(res.getContent());
			if (!json.optString("errorCode", "ERROR").equalsIgnoreCase("OK")) {
				CloudError.syncError(mCloudManager, where, json.optString("error", "No Error Msg"), null);
				return null;
			}
			return json;
		} catch (Throwable t) {
			CloudError.syncError(mCloudManager, where, "bad reply", t);
			return null;
		}
	}

	private boolean syncValues() {
		Map<String, CloudKV> local = mCloudManager.getValuesByName();
		mLocalValues = local;
		JSONArray sent = new JSONArray();
		for (CloudKV kv : local.values()) {
			if (kv.isDeleted())
				mLocallyDeletedKeys.add(kv.key());
			if (mOpType == OP_MERGE && !kv.isSync())
				sent.put(kv.toJSONObject());
		}
		Map<String, String> params = new HashMap<>();
		params.put("kv", sent.toString());
		JSONObject reply = post(mCloudManager.getKVStoreUrl(), params, "kvstore");
		if (reply == null)
			return false;
		mValuesSent = true;
		try {
			JSONArray remote = reply.optJSONArray("kv");
			Set<String> remoteKeys = new HashSet<>();
			if (remote != null) {
				for (int i = 0; i < remote.length(); i++) {
					JSONObject o = remote.getJSONObject(i);
					CloudKV kv = new CloudKV(mCloudManager, o.getString(CloudKV.K_KEY), o.optString(CloudKV.K_VAL, ""));
					kv.setSync(true);
					mAllRemoteValues.add(kv);
					remoteKeys.add(kv.key());
				}
			}
			// sent deletions and synced values the server no longer holds leave the local store
			for (CloudKV kv : local.values()) {
				if (!remoteKeys.contains(kv.key()) && (kv.isDeleted() || kv.isSync()))
					mRemotelyRemovedValues.add(kv);
			}
			mValuesDownloaded = true;
			return true;
		} catch (Throwable t) {
			CloudError.syncError(mCloudManager, "kvstore", "bad values", t);
			return false;
		}
	}

	private static String readBase64(File f) throws Exception {
		InputStream is = new FileInputStream(f);
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0)
				bos.write(buf, 0, n);
			return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
		} finally {
			is.close();
		}
	}

	/**
	 * Each unsynced file goes up as {name, modified, metadata, data (base64)}.
	 */
	private boolean uploadFiles() {
		boolean ok = true;
		for (CloudFile cf : mCloudManager.getFiles()) {
			if (cf.isSync() || cf.isDeleted())
				continue;
			try {
				Map<String, String> params = new HashMap<>();
				params.put("name", cf.getName());
				params.put("modified", Long.toString(cf.getLastModified() == null ? 0 : cf.getLastModified().getTime()));
				params.put("metadata", cf.getMetadataObj().toString());
				params.put("data", readBase64(cf.getFile()));
				if (post(mCloudManager.getFileAddUrl(), params, "add " + cf.getName()) != null) {
					cf.setSync(true);
					cf.setDownloaded(true);
					mFilesLocallyAdded.add(cf);
				} else {
					ok = false;
				}
			} catch (Throwable t) {
				CloudError.syncError(mCloudManager, "add", cf.getName(), t);
				ok = false;
			}
		}
		mFilesUploaded = true;
		return ok;
	}

	private boolean deleteFiles() {
		boolean ok = true;
		for (CloudFile cf : mCloudManager.getFiles()) {
			if (!cf.isDeleted())
				continue;
			mFilesLocallyDeleted.add(cf);
			Map<String, String> params = new HashMap<>();
			params.put("name", cf.getName());
			if (post(mCloudManager.getFileDeleteUrl(), params, "del " + cf.getName()) != null) {
				// a synced deleted file leaves the index in applySync
				cf.setSync(true);
			} else {
				ok = false;
			}
		}
		mFilesDeleted = true;
		return ok;
	}

	/**
	 * index.json is {"files":[{name, modified, metadata}]}; an account without files has none
	 * (404), which counts as an empty index.
	 */
	private boolean syncFileIndex() {
		HttpHelper.Response<String> res = HttpHelper.RequestGet(mCloudManager.getFileIndexUrl());
		JSONArray files;
		try {
			if (res.httpOK()) {
				files = new JSONObject(res.getContent()).optJSONArray("files");
			} else if (res.commStatusOk() && res.getHttpCode() == 404) {
				files = null;
			} else {
				CloudError.syncError(mCloudManager, "index.json", "http " + res.getHttpCode(), res.getThrownError());
				return false;
			}
			Map<String, CloudFile> local = mCloudManager.getCloudFilesByName();
			Set<String> remoteNames = new HashSet<>();
			for (int i = 0; files != null && i < files.length(); i++) {
				JSONObject o = files.getJSONObject(i);
				String name = o.getString(CloudFile.K_NAME);
				Date modified = o.has(CloudFile.K_MODIFIED) ? new Date(o.getLong(CloudFile.K_MODIFIED)) : null;
				CloudFile remote = new CloudFile(mCloudManager, name, modified, o.optJSONObject(CloudFile.K_METADATA), true);
				remoteNames.add(name);
				CloudFile mine = local.get(name);
				if (mOpType == OP_RESET_TO_SERVER || mine == null) {
					mFilesRemotelyAdded.add(remote);
				} else if (!mine.isDeleted() && mine.isSync() && !sameTime(mine, remote)) {
					mFilesRemotelyModified.add(remote);
				}
			}
			if (mOpType == OP_MERGE) {
				for (CloudFile mine : local.values()) {
					if (mine.isSync() && !mine.isDeleted() && !remoteNames.contains(mine.getName()))
						mFilesRemotelyDeleted.add(mine);
				}
			}
			mFileIndexDownloaded = true;
			return true;
		} catch (Throwable t) {
			CloudError.syncError(mCloudManager, "index.json", "bad index", t);
			return false;
		}
	}

	private static boolean sameTime(CloudFile a, CloudFile b) {
		if (a.getLastModified() == null || b.getLastModified() == null)
			return a.getLastModified() == b.getLastModified();
		return a.getLastModified().getTime() == b.getLastModified().getTime();
	}

	/**
	 * @return whether the local value of the key is still the one this sync read (also none then), in
	 * the state it had: a value set or deleted since then keeps its change for the next sync
	 */
	public boolean sawLocalValue(String key, CloudKV current) {
		return current == mLocalValues.get(key) && (current == null || current.isDeleted() == mLocallyDeletedKeys.contains(key));
	}

	public int getOpType() {
		return mOpType;
	}

	/**
	 * @return STATE_READY, STATE_RUNNING, STATE_DONE or STATE_DONE_WITH_ERRORS
	 */
	public int getState() {
		return mState;
	}

	public boolean valuesSent() {
		return mValuesSent;
	}

	public boolean valuesDownloaded() {
		return mValuesDownloaded;
	}

	public boolean filesUploaded() {
		return mFilesUploaded;
	}

	public boolean filesDeleted() {
		return mFilesDeleted;
	}

	public boolean fileIndexDownloaded() {
		return mFileIndexDownloaded;
	}

	public List<CloudKV> getAllRemoteValues() {
		return mAllRemoteValues;
	}

	public List<CloudKV> getRemotelyRemovedValues() {
		return mRemotelyRemovedValues;
	}

	public List<CloudFile> getFilesLocallyAdded() {
		return mFilesLocallyAdded;
	}

	public List<CloudFile> getFilesLocallyDeleted() {
		return mFilesLocallyDeleted;
	}

	public List<CloudFile> getFilesRemotelyAdded() {
		return mFilesRemotelyAdded;
	}

	public List<CloudFile> getFilesRemotelyModified() {
		return mFilesRemotelyModified;
	}

	public List<CloudFile> getFilesRemotelyDeleted() {
		return mFilesRemotelyDeleted;
	}
}

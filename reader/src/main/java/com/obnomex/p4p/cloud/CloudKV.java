package com.obnomex.p4p.cloud;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One key/value entry of a CloudManager. A new or changed entry is unsynced until a sync has sent
 * it; a deleted entry stays in the store, marked deleted, until the sync has sent the deletion.
 */
public class CloudKV {
	public static final String K_KEY = "k";
	public static final String K_VAL = "v";
	public static final String K_DELETED = "d";
	public static final String K_SYNC = "s";

	protected final CloudManager mCloudManager;
	protected final String mKey;
	protected String mVal;
	protected boolean mSync = false;
	protected boolean mDeleted = false;

	public CloudKV(CloudManager cloudManager, String key, String val) {
		mCloudManager = cloudManager;
		mKey = key;
		// writeUTF cannot store null, so a missing value is kept as an empty string
		mVal = val == null ? "" : val;
	}

	/**
	 * Reads the form toJSONObject writes.
	 */
	public CloudKV(CloudManager cloudManager, JSONObject json) throws JSONException {
		this(cloudManager, json.getString(K_KEY), json.optString(K_VAL, ""));
		mSync = json.optBoolean(K_SYNC, false);
		mDeleted = json.optBoolean(K_DELETED, false);
	}

	public String key() {
		return mKey;
	}

	public String val() {
		return mVal;
	}

	public boolean isSync() {
		return mSync;
	}

	public void setSync(boolean sync) {
		mSync = sync;
	}

	/**
	 * Marks the entry deleted; the deletion has yet to be synced.
	 */
	public void delete() {
		mDeleted = true;
		mSync = false;
	}

	public boolean isDeleted() {
		return mDeleted;
	}

	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		try {
			o.put(K_KEY, mKey);
			o.put(K_VAL, mVal);
			o.put(K_SYNC, mSync);
			o.put(K_DELETED, mDeleted);
		} catch (JSONException ignored) {
		}
		return o;
	}

	@Override
	public String toString() {
		return "CloudKV{" + mKey + "=" + mVal + (mSync ? ", sync" : "") + (mDeleted ? ", deleted" : "") + "}";
	}
}

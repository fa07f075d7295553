package com.obnomex.analytics;

import java.io.File;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The tracker's server config, "<appId>.config.json" under the p4plife tracking URL:
 * {@code {url, minRequestIntervalSeconds, maxEventsPerRequest}}. It is kept in the tracker's config
 * file with the time it was fetched; it counts as valid for P4PLifeTracker.VALID_MAX_CONFIG_AGE_SECONDS
 * and is fetched again by refresh() once older than UP_TO_DATE_MAX_CONFIG_AGE_SECONDS.
 */
public class TrackingConfig {
	private static final String K_FETCHED = "fetched";
	private static final String K_DATA = "data";

	protected final P4PLifeTracker mTracker;
	/**
	 * The config's JSON, null until one was loaded or fetched.
	 */
	public volatile JSONObject mData;
	protected volatile long mFetchedSeconds;
	private boolean mRefreshing = false;

	public TrackingConfig(P4PLifeTracker tracker) {
		mTracker = tracker;
		load();
	}

	protected File getFile() {
		return mTracker.mInitParams.mCfgFile;
	}

	private void load() {
		try {
			File f = getFile();
			if (!f.exists())
				return;
			JSONObject o = new JSONObject(EventQueue.readObfuscatedText(f));
			mFetchedSeconds = o.getLong(K_FETCHED);
			mData = o.getJSONObject(K_DATA);
		} catch (Throwable t) {
			mTracker.log("TrackingConfig load", t);
		}
	}

	protected long ageSeconds() {
		return mTracker.getTimestamp() - mFetchedSeconds;
	}

	/**
	 * @return true when a config is there and not older than VALID_MAX_CONFIG_AGE_SECONDS (a
	 * fetch time in the future counts as too old)
	 */
	public boolean isValid() {
		long age = ageSeconds();
		return mData != null && age >= 0 && age < P4PLifeTracker.VALID_MAX_CONFIG_AGE_SECONDS;
	}

	/**
	 * Fetches the config on the tracker's executor unless it is up to date; queued events are
	 * flushed after a successful fetch.
	 */
	public void refresh() {
		long age = ageSeconds();
		if (mData != null && age >= 0 && age < P4PLifeTracker.UP_TO_DATE_MAX_CONFIG_AGE_SECONDS)
			return;
		synchronized (this) {
			if (mRefreshing)
				return;
			mRefreshing = true;
		}
		mTracker.mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					fetch();
				} finally {
					synchronized (TrackingConfig.this) {
						mRefreshing = false;
					}
				}
			}
		});
	}

	protected void fetch() {
		try {
			Request.Builder builder = new Request.Builder().url(mTracker.mInitParams.mConfigUrl).get();
			if (mTracker.mInitParams.mCustomUserAgent != null)
				builder.header(P4PLifeTracker.HTTP_UA_HEADER, mTracker.mInitParams.mCustomUserAgent);
			Response response = mTracker.getHttpClient().newCall(builder.build()).execute();
			try {
				if (!response.isSuccessful()) {
					mTracker.log("TrackingConfig fetch: http " + response.code());
					return;
				}
				JSONObject data = new JSONObject(response.body().string());
				long now = mTracker.getTimestamp();
				JSONObject o = new JSONObject();
				o.put(K_FETCHED, now);
				o.put(K_DATA, data);
				EventQueue.writeObfuscatedText(getFile(), o.toString());
				mData = data;
				mFetchedSeconds = now;
			} finally {
				response.close();
			}
			mTracker.flushEvents(false);
		} catch (Throwable t) {
			mTracker.log("TrackingConfig fetch", t);
		}
	}
}

/*
 * Reports one opened push notification, keyed by its trackId, to the P4PLife API as a queued
 * P4PLifeRequest. canExecute collects the API URL, application ID and udid and checks whether the
 * request can go out now. execute then posts those values synchronously and decides from the reply
 * whether the request is finished.
 */
package com.obnomex.p4p.life;

import android.text.TextUtils;

import com.obnomex.analytics.TrackingManager;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.core.P4PHttp;

import java.util.HashMap;

import org.json.JSONArray;

public class DirectPushOpenTrack extends P4PLifeRequest {
	
	public static final String PARAM_APPLICATION_ID = "applicationId";
	public static final String PARAM_UDID = "udid";
	public static final String PARAM_TRACK_ID = "trackId";
	public static final String TACK_URL_PATH = "/msg/pushmsg/confirm";
	
	// instance fields
	
	protected String mApiUrl;
	protected String mApplicationId;
	protected String mUdid;
	protected String mTrackId;
	
	public DirectPushOpenTrack(String trackId) {
		mTrackId = trackId;
	}
	
	@Override
	public boolean canExecute() {
        // With tracking off, canExecute and execute both return true without touching the network,
        // so the queue runs the request and drops it.
        if (TrackingManager.get().trackingIsOFF()) {
            // tracking is off: let it run, execute() sends nothing
            return true;
        }
		// The values fetched here are the ones execute sends. Any exception, a missing network or
		// state, or an empty value returns false, so QueueFlush puts the request back.
		try {
			mApiUrl = P4PLife.get().getApiBaseUrl();
			mApplicationId = App.get().getAppConsts().APPLICATION_ID();
			mUdid = App.get().p4pInstanceParams().getUDID();
			AppState state = App.get().getState();
			// trivial initial check
			return App.get().getNetworkPolicy().hasActiveNetwork() && 
					(state != null) && !TextUtils.isEmpty(mApiUrl) && 
					!TextUtils.isEmpty(mApplicationId) && !TextUtils.isEmpty(mUdid); 
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Equality, like hashCode, depends only on the trackId.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass()) 
			return false;
		DirectPushOpenTrack dpot = (DirectPushOpenTrack) o;
		return mTrackId != null ? mTrackId.equals(dpot.mTrackId) : dpot.mTrackId == null;
	}
	
	@Override
	public boolean execute() {
        if (TrackingManager.get().trackingIsOFF()) {
            // prevent execution if tracking is off
            return true;
        }
		try {
			HashMap<String, String> pp = new HashMap<>();
			pp.put(PARAM_APPLICATION_ID, mApplicationId);
			pp.put(PARAM_UDID, mUdid);
			pp.put(PARAM_TRACK_ID, mTrackId);
			P4PHttp.Response r = App.get().p4pHttp().p4pPOST(mApiUrl + TACK_URL_PATH).postParams(pp).execSync();
			// Returning true ends the request. A non-success or non-200 reply, any other status,
			// or an exception returns false, which lets RequestRunner re-queue the request while
			// trials are left.
			if (r.success() && r.code() == 200) {
				String cs = r.getContentStr();
				JSONArray jResponse = new JSONArray(cs);
				String status = jResponse.getJSONObject(0).getString("status");
				if (status.equalsIgnoreCase("OK")) {
					return true;
				} else if (status.equalsIgnoreCase("ERROR")) {
					// ERROR status is final as well, no retry
					return true;
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return mTrackId != null ? mTrackId.hashCode() : 0;
	}
	
}

package com.obnomex.analytics;

import java.util.Map;

/**
 * What the app tells P4PLifeTracker about its installation before each send.
 */
public interface AppInstanceDataProvider {
	/**
	 * @return the device id sent as "udid"
	 */
	String getUDID();

	/**
	 * Fills the app's custom params, sent as the "cp" JSON; null values are left out.
	 */
	void setupP4PLifeTrackingCustomParams(Map<String, Object> params);
}

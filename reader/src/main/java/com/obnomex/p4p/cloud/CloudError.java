package com.obnomex.p4p.cloud;

import android.util.Log;

/**
 * Where the cloud classes report their failures. Nothing is thrown from here: the errors are
 * logged under CloudManager.TAG, and the cloud keeps working with its local state.
 */
public class CloudError {

	private CloudError() {
	}

	/**
	 * @param cm the manager that failed to load or to be created, null when the factory failed
	 */
	public static void initError(CloudManager cm, Throwable t) {
		Log.w(CloudManager.TAG, "CloudManager init failed" + (cm == null ? "" : " for appId=" + cm.getAppId()), t);
	}

	public static void mergeToSsoError(CloudManager cm, String where, String msg, Throwable t) {
		Log.w(CloudManager.TAG, "CloudManager merge to sso failed: " + where + ": " + msg, t);
	}

	public static void saveLocalError(CloudManager cm, Throwable t) {
		Log.w(CloudManager.TAG, "CloudManager could not save its local state", t);
	}

	/**
	 * A failed step of a CloudSync; the sync goes on with its other steps.
	 */
	public static void syncError(CloudManager cm, String where, String msg, Throwable t) {
		Log.w(CloudManager.TAG, "CloudSync: " + where + ": " + msg, t);
	}
}

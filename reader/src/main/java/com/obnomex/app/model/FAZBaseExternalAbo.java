/*
 * Holds result fields shared by external-abo checks, which subclasses fill and callers read
 * through the getters.
 */
package com.obnomex.app.model;

import com.obnomex.p4p.model.ExternalAbo;

import java.util.List;

public abstract class FAZBaseExternalAbo extends ExternalAbo {

	protected volatile List<FAZExternalAbo.FAZExternalAboItem> mAbos;

	/**
	 * The status codes stay -1 and the error stays null until a subclass assigns them; this class
	 * never writes them.
	 */
	protected int mHttpStatus = -1;
	protected int mRequestStatus = -1;
	protected String mResponseError = null;

	public FAZBaseExternalAbo(int maxCheckIntervalMins, boolean hasExpireDate) {
		super(maxCheckIntervalMins, hasExpireDate);
	}

	public List<FAZExternalAbo.FAZExternalAboItem> getAbos() {
		return mAbos;
	}

	public int getHttpStatusCode() {
		return mHttpStatus;
	}

	public String getResponseErrorText() {
		return mResponseError;
	}

	public int getStatusCode() {
		return mRequestStatus;
	}
}

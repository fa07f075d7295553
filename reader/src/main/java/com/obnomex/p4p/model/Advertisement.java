/*
 * Holds one advertisement record read from a JSON object: its positions, image, link and subline
 * text, and the id of the group it belongs to. The object compares by value over every field and
 * can look up its group through the app state.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.core.App;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Advertisement {

	protected int mPositionId;
	protected int mIssuePositionId;
	protected int mGroupId;
	protected String mImage;
	protected String mModified;
	protected String mLinkText;
	protected String mUrl;
	protected String mSubline;

	/**
	 * Only positionId is mandatory. Missing ints become -1 and missing strings become null. The
	 * group id is read from the "pdfPlace" key.
	 */
	public static Advertisement fromJSON(JSONObject j) throws JSONException {
		Advertisement ad = new Advertisement();
		ad.mPositionId = j.getInt("positionId");
		ad.mIssuePositionId = j.optInt("issuePositionId", -1);
		ad.mImage = j.optString("image", null);
		ad.mModified = j.optString("modified", null);
		ad.mLinkText = j.optString("linkText", null);
		ad.mGroupId = j.optInt("pdfPlace", -1);
		ad.mUrl = j.optString("url", null);
		ad.mSubline = j.optString("subline", null);
		return ad;
	}

	/**
	 * Compares all eight fields, the same ones hashCode uses, so equal ads always hash alike.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Advertisement that = (Advertisement) o;
		return mPositionId == that.mPositionId && mIssuePositionId == that.mIssuePositionId && mGroupId == that.mGroupId && Objects.equals(mImage, that.mImage) && Objects.equals(mModified, that.mModified) && Objects.equals(mLinkText, that.mLinkText) && Objects.equals(mUrl, that.mUrl) && Objects.equals(mSubline, that.mSubline);
	}


	@Override
	public int hashCode() {
		return Objects.hash(mPositionId, mIssuePositionId, mGroupId, mImage, mModified, mLinkText, mUrl, mSubline);
	}

	/**
	 * A negative group id gives null without a lookup. Any exception from the app-state lookup is
	 * swallowed and also gives null.
	 */
	public Group getGroup() {
		if (getGroupId() < 0) return null;
		try {
			return App.get().getState().getPdfPlaces().findGroupById(getGroupId());
		} catch (Throwable ignored) {
		}
		return null;
	}

	public int getGroupId() {
		return mGroupId;
	}

	public String getImage() {
		return mImage;
	}

	public int getIssuePositionId() {
		return mIssuePositionId;
	}

	public String getLinkText() {
		return mLinkText;
	}

	public String getLinkUrl() {
		return mUrl;
	}

	public String getModified() {
		return mModified;
	}

	public int getPositionId() {
		return mPositionId;
	}

	public String getSubline() {
		return mSubline;
	}

	@Override
	public String toString() {
		return "Advertisement{" +
				"mPositionId=" + mPositionId +
				", mIssuePositionId=" + mIssuePositionId +
				", mGroupId=" + mGroupId +
				", mImage='" + mImage + '\'' +
				", mModified='" + mModified + '\'' +
				", mLinkText='" + mLinkText + '\'' +
				", mUrl='" + mUrl + '\'' +
				", mSubline='" + mSubline + '\'' +
				'}';
	}
}

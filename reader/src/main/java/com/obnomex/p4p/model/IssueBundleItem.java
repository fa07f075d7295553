/*
 * Holds one bundle element read from JSON: group id, issue id, subscription period and product id,
 * each -1 or null when absent. isValid resolves those ids against a PdfPlaces catalogue and keeps
 * the found Group and Issue, which the cover getters then use, preferring the issue.
 */
package com.obnomex.p4p.model;

import org.json.JSONObject;

public class IssueBundleItem
{
	protected int mLatestSingleIssue;
	protected int mIssueId;
	protected int mGroupId;
	protected int mSubscriptionPeriod;
	protected double mWebPrice;
	protected String mProductId;

	protected Issue mIssue;
	protected Group mGroup;

	public IssueBundleItem(JSONObject o)
	{
		mLatestSingleIssue = o.optInt("latestSingleIssue", -1);
		mIssueId = o.optInt("pdfDocumentId", -1);
		mGroupId = o.optInt("pdfPlaceId", -1);
		mSubscriptionPeriod = o.optInt("subscriptionPeriod", -1);
		mWebPrice = o.optDouble("webPrice", -1);
		mProductId = o.optString("productId", null);
	}

	public String getCoverUrl(boolean highres)
	{
		if (mIssue != null)
		{
			return mIssue.getCoverUrl(highres);
		}
		else if (mGroup != null)
		{
			return mGroup.getCoverUrl(highres);
		}
		else
		{
			return null;
		}
	}

	public String getCoverVersion()
	{
		if (mIssue != null)
		{
			return mIssue.getCoverVersion();
		}
		else if (mGroup != null)
		{
			return mGroup.getCoverVersion();
		}
		else
		{
			return null;
		}
	}

	public Group getGroup()
	{
		return mGroup;
	}

	public int getGroupId()
	{
		return mGroupId;
	}

	public Issue getIssue()
	{
		return mIssue;
	}

	public int getIssueId()
	{
		return mIssueId;
	}

	public int getLatestSingleIssue()
	{
		return mLatestSingleIssue;
	}

	public String getProductId()
	{
		return mProductId;
	}

	public int getSubscriptionPeriod()
	{
		return mSubscriptionPeriod;
	}

	/**
	 * Packs the group id into the upper 32 bits and the issue id into the lower; group 3 and issue
	 * 7 give 12884901895. A negative issue id sign-extends and sets every upper bit.
	 */
	public long getUniqueId()
	{
		final long uniqueId =
				((((long) mGroupId) << 32) |
						((long) mIssueId));
		return uniqueId;
	}

	public double getWebPrice()
	{
		return mWebPrice;
	}

	public boolean isAbo()
	{
		return (mSubscriptionPeriod > 1);
	}

	/**
	 * When set, the group id must name a group, and its latest document becomes the default issue,
	 * which must exist if latestSingleIssue is positive. When set, the issue id then replaces that
	 * issue and must be found.
	 */
	public boolean isValid(PdfPlaces places)
	{
		if (mGroupId >= 0)
		{
			mGroup = places.findGroupById(mGroupId);
			if (mGroup == null)
				return false;
			mIssue = mGroup.getLatestDoc();

			if (mLatestSingleIssue > 0)
			{
				if (mIssue == null)
					return false;
			}
		}

		if (mIssueId < 0)
			return true;
		mIssue = places.findDocumentById(mIssueId);
		return (mIssue != null);
	}
}

/*
 * Models a purchase record without a payload: the payload fields are filled from the app's own
 * instance parameters, and the product, bundle, group, issue and date are resolved by lookups.
 * Most getters cache what they find in inherited fields, so later calls reuse it. getPurchaseType
 * sets mBundle, which getGroup falls back to when no subscription product is found.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.core.App;
import com.obnomex.util.SimpleGMTDateFormat;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LegacyPurchaseTag
		extends GooglePlayPurchaseTag
{
	public LegacyPurchaseTag(
			long orderTimestamp,
			String orderId, String originProdID,
			String productId, boolean autoRenewing)
			throws UnsupportedEncodingException,
			ParseException
	{
		super(orderTimestamp, orderId, originProdID,
				productId, null,
				autoRenewing);

		mPayloadStr = null;
		mPayloadVersion = -1;
		mPayloadAppBuildType = 0;
		mPayloadAppVersionCode = App.get().p4pInstanceParams().getAppVersionCode();
		mP4PProductId = productId;
		mPayloadAppId = App.get().p4pInstanceParams().getAPPID();
		mPayloadP4PSsoId = App.get().p4pInstanceParams().getSSOID();
		mPayloadUdid = App.get().p4pInstanceParams().getUDID();
	}

	@Override
	public AboProduct getAboProduct()
	{
		if (mProduct != null)
			return mProduct;

		try
		{
			// If the product is not found, reading its period throws, the exception is swallowed
			// and null is returned; the lookup runs again on the next call.
			mProduct = App.get().getState().getPdfPlaces().findAboProduct(getP4PProductId());
			mPayloadAboDays = mProduct.getSubscribtionPeriod();
		}
		catch (Throwable t)
		{
		}

		return mProduct;
	}

	@Override
	public Date getDocDate()
	{
		Date ret = super.getDocDate();

		if (ret == null &&
				getP4PProductId() != null && getP4PProductId().length() > 0)
		{
			/*
			 * pattern: product id + docdate
			 * e.g. Product_2016_05_10
			 */
			String dateRegexStr = "yyyy_MM_dd";
			// Turns the format into the regex [0-9][0-9][0-9][0-9]_[0-9][0-9]_[0-9][0-9]. The
			// greedy leading group makes the match the last date-shaped run, so
			// "Product_2016_05_10" yields "2016_05_10".
			dateRegexStr = dateRegexStr
					.replace("y", "[0-9]")
					.replace("M", "[0-9]")
					.replace("d", "[0-9]");

			Pattern pat = Pattern.compile("(.*)(" + dateRegexStr + ")(.*)");
			Matcher matcher = pat.matcher(getP4PProductId());
			while (matcher.find())
			{
				try
				{
					String dateStr = matcher.group(2);
					ret = new SimpleGMTDateFormat("yyyy_MM_dd").parse(dateStr);
					mDocDate = ret;
				}
				catch (Throwable t)
				{
				}
			}
		}

		// With no inherited date and no parsable date in the product id, the purchase time is
		// used.
		return (ret != null) ? ret : new Date(mPurchaseTime);
	}

	@Override
	public int getDocId()
	{
		return (getIssue() == null) ? -1 : getIssue().getId();
	}

	@Override
	public Group getGroup()
	{
		if (getAboProduct() != null)
			return getAboProduct().getGroup();
		else if (mBundle != null)
			return mBundle.getPurchaseGroup();
		else
			return null;
	}

	@Override
	public int getGroupId()
	{
		return (getGroup() == null) ? -1 : getGroup().getGroupId();
	}

	@Override
	public Issue getIssue()
	{
		if (mDoc != null)
			return mDoc;

		Group g = getGroup();
		if (g != null)
		{
			// Tries the group's document tied to the product as a single purchase, then a date
			// lookup by purchase time before, then after; the first hit is cached in mDoc.
			AboProduct prod = getAboProduct();
			//find single purchase issue
			if (prod != null)
				mDoc = g.getDocumentWithSinglePurchaseProduct(prod);

			//try date
			if (mDoc == null)
				mDoc = g.getDocumentByDateOrClosestBefore(new Date(getPurchaseTime()));

			//try alternative date after
			if (mDoc == null)
				mDoc = g.getDocumentByDateOrClosestAfter(new Date(getPurchaseTime()));
		}
		return mDoc;
	}

	@Override
	public int getPurchaseType()
	{
		// Derives the type only while it is still -1 and the original store product is known. A
		// bundle match wins, then subscription, then the product's consumable flag, and
		// non-consumable otherwise; a thrown exception leaves -1 so a later call retries.
		if(mPurchaseType==-1 &&
				mOriginalStoreProduct!=null)
		{
			try
			{
				// includeElements is false, so only a bundle's own product id matches here, not
				// the ids of its items.
				mBundle = App.get().getState().getBundles().getBundleByProductId(mOriginalStoreProduct, false);
				AboProduct aboProduct = getAboProduct();
				if (mBundle != null)
				{
					mPurchaseType = PurchaseTag.PURCHASE_TYPE_BUNDLE;
					mPayloadBundleId = mBundle.getId();
				}
				else if (isSubscription() == true)
				{
					mPurchaseType = PurchaseTag.PURCHASE_TYPE_SUBSCRIPTION;
				}
				else if (aboProduct != null)
					mPurchaseType = aboProduct.isConsumable() ? PurchaseTag.PURCHASE_TYPE_CONSUMABLE : PurchaseTag.PURCHASE_TYPE_NON_CONSUMABLE;
				else
					mPurchaseType = PurchaseTag.PURCHASE_TYPE_NON_CONSUMABLE;
			} catch (Throwable t) { }

		}
		return super.getPurchaseType();
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("LegacyPurchaseTag={");
		sb.append("Product=").append(getAboProduct());
		sb.append(", OriginalStoreProduct='").append(getOriginalStoreProductId()).append('\'');
		sb.append(", Group=").append(getGroup());
		sb.append('}');
		return sb.toString();
	}

	@Override
	public boolean isLegacyPurchaseTag()
	{
		return true;
	}
}

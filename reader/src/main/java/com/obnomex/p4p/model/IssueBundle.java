/*
 * Parses one purchasable bundle from a JSON object, including its list of IssueBundleItem entries
 * from the "elements" array. getItems filters those entries against a PdfPlaces catalogue. As a
 * side effect it records the first valid item's issue and group as the bundle's purchase target,
 * which getPurchaseDocument and getPurchaseGroup compute lazily from the app's current places.
 * Prices arrive later: loadPrice queues the bundle in a shared bulk request on AboProduct, and
 * setSku stores the store item once its name matches the product id.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.core.App;
import com.obnomex.paylib.SkuItem;
import com.obnomex.util.SimpleGMTDateFormat;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IssueBundle
{
	public static Comparator<IssueBundle> NAME_AZ_COMPARATOR = (o1, o2) -> Collator.getInstance().compare(o1.getTitle(), o2.getTitle());
	/**
	 * Sorts the newest release first by comparing o2 to o1, then breaks ties by title through the
	 * collator; bundles whose release date failed to parse hold the epoch date and so sort last.
	 */
	public static Comparator<IssueBundle> RELEASE_DATE_COMPARATOR = (o1, o2) -> {
		int r = o2.getReleaseDateFull().compareTo(o1.getReleaseDateFull());

		if (r == 0)
			r = NAME_AZ_COMPARATOR.compare(o1, o2);

		return r;
	};

	protected final SimpleDateFormat mSdfTimestamp = new SimpleGMTDateFormat("yyyy-MM-dd HH:mm:ss");
	protected final SimpleDateFormat mSdf = new SimpleGMTDateFormat("dd/MM/yy");
	protected int mAvailable;
	protected int mCategoryId;
	protected String mCategory;
	protected String mSlug;
	protected String mCoverUrlSuffix;
	protected String mCoverModified;
	protected Date mCoverModifiedDate;
	protected String mDescription;
	protected String mFormat;
	protected int mId;
	protected String mInfoText;
	protected String mLanguageCode;
	protected String mLanguage;
	protected int mLanguageId;
	protected String mProductId;
	protected String mPublisher;
	protected String mRedAlertText;
	protected String mReleaseDateStr;
	protected String mReleaseDateFullStr;
	protected Date mReleaseDateFull;
	protected String mTitle;
	protected double mWebPrice;
	protected List<IssueBundleItem> mItems;

	protected SkuItem mSkuItem;
	protected Issue mPurchaseIssue;
	protected Group mPurchaseGroup;

	public IssueBundle(JSONObject o)
			throws JSONException
	{
		// Missing numeric keys fall back to 0 for availability and -1 for ids; missing string keys
		// give the empty string from optString.
		mAvailable = o.optInt("available", 0);
		mCategoryId = o.optInt("categoryId", -1);
		mCategory = o.optString("category");
		mSlug = o.optString("slug", "");
		mCoverUrlSuffix = o.optString("cover");
		mCoverModified = o.optString("coverModified");

		try
		{
			// An empty or malformed timestamp leaves mCoverModifiedDate null, since no fallback is
			// set here.
			mCoverModifiedDate = mSdfTimestamp.parse(mCoverModified);
		}
		catch (Throwable t)
		{
		}

		mDescription = o.optString("description");
		mFormat = o.optString("format");
		mId = o.optInt("id", -1);
		mInfoText = o.optString("infoText");
		mLanguageCode = o.optString("languageCode");
		mLanguage = o.optString("language");
		mLanguageId = o.optInt("languageId", -1);
		mProductId = o.optString("productId");
		mPublisher = o.optString("publisher");
		mRedAlertText = o.optString("redAlertText");
		mReleaseDateStr = o.optString("release_date");
		mReleaseDateFullStr = o.optString("release_date_full");

		try
		{
			mReleaseDateFull = mSdf.parse(mReleaseDateFullStr);
		}
		catch (Throwable t)
		{
			// The epoch fallback keeps getReleaseDateFull non-null, so RELEASE_DATE_COMPARATOR can
			// call compareTo without a null check.
			mReleaseDateFull = new Date(0);
		}

		mTitle = o.optString("title");
		mWebPrice = o.optDouble("webPrice", -1);

		JSONArray itemsArr = o.optJSONArray("elements");
		// Without an "elements" array mItems stays null; a non-object element throws out of the
		// constructor, and IssueBundles then skips the whole bundle.
		if (itemsArr != null)
		{
			mItems = new ArrayList<>();
			for (int i = 0; i < itemsArr.length(); i++)
			{
				IssueBundleItem item = new IssueBundleItem(itemsArr.getJSONObject(i));
				mItems.add(item);
			}
		}
	}

	public int getAvailable()
	{
		return mAvailable;
	}

	public String getCategory()
	{
		return mCategory;
	}

	public int getCategoryId()
	{
		return mCategoryId;
	}

	public String getCoverModified()
	{
		return mCoverModified;
	}

	public Date getCoverModifiedDate()
	{
		return mCoverModifiedDate;
	}

	/**
	 * Builds the URL from the app's base URL, "/pdf/" and the cover suffix; the highres argument
	 * does not change it.
	 */
	public String getCoverUrl(boolean highres)
	{
		return App.get().getAppInitPolicy().getP4PBaseUrl() + "/pdf/" + mCoverUrlSuffix;
	}

	public String getCoverUrlSuffix()
	{
		return mCoverUrlSuffix;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public String getFormat()
	{
		return mFormat;
	}

	public int getId()
	{
		return mId;
	}

	public String getInfoText()
	{
		return mInfoText;
	}

	/**
	 * A null argument returns the stored list unchanged, which is null if no elements were parsed;
	 * otherwise it returns a new list of the items that pass isValid, which also resolves each
	 * item's issue and group.
	 */
	public List<IssueBundleItem> getItems(PdfPlaces forPlaces)
	{
		if (forPlaces == null)
			return mItems;

		// Cleared so that the loop picks the first valid item having both an issue and a group;
		// later items never overwrite it.
		mPurchaseIssue = null;
		List<IssueBundleItem> validItems = new ArrayList<>();
		IssueBundleItem item;
		for (int i = 0; i < mItems.size(); i++)
		{

			item = mItems.get(i);
			if (item.isValid(forPlaces) == true)
			{
				if ((mPurchaseIssue ==
						null) || (mPurchaseGroup == null))
				{
					if ((item.mIssue != null) && (item.mGroup != null))
					{
						mPurchaseIssue = item.mIssue;
						mPurchaseGroup = item.mGroup;
					}
				}
				validItems.add(item);
			}
		}
		return validItems;
	}

	public String getLanguage()
	{
		return mLanguage;
	}

	public String getLanguageCode()
	{
		return mLanguageCode;
	}

	public int getLanguageId()
	{
		return mLanguageId;
	}

	/**
	 * Shows "--" until setSku has attached a matching store item.
	 */
	public String getPrice()
	{
		if (mSkuItem == null)
			return "--";
		return mSkuItem.getPrice();
	}

	public String getProductId()
	{
		return mProductId;
	}

	public String getPublisher()
	{
		return mPublisher;
	}

	/**
	 * Fills the purchase issue on demand by filtering items against the app's current places; any
	 * failure is swallowed and null is returned.
	 */
	public Issue getPurchaseDocument()
	{
		if (mPurchaseIssue == null)
		{
			try
			{
				getItems(App.get().getState().getPdfPlaces());
			}
			catch (Throwable t)
			{
			}
		}
		return mPurchaseIssue;
	}

	public Group getPurchaseGroup()
	{
		if (mPurchaseGroup == null)
		{
			try
			{
				getItems(App.get().getState().getPdfPlaces());
			}
			catch (Throwable t)
			{
			}
		}
		return mPurchaseGroup;
	}

	public String getRedAlertText()
	{
		return mRedAlertText;
	}

	public Date getReleaseDateFull()
	{
		return mReleaseDateFull;
	}

	public String getReleaseDateFullStr()
	{
		return mReleaseDateFullStr;
	}

	public String getReleaseDateStr()
	{
		return mReleaseDateStr;
	}

	public SkuItem getSku()
	{
		return mSkuItem;
	}

	public String getSlug()
	{
		return mSlug;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public double getWebPrice()
	{
		return mWebPrice;
	}

	public boolean isEmpty()
	{
		return mItems.isEmpty();
	}

	/**
	 * Every bundle joins one shared bulk price request; the loader is created and posted to the UI
	 * thread with a 300 delay only when AboProduct holds none yet.
	 */
	public void loadPrice()
	{
		if (AboProduct.mBulkPriceReq == null)
			AboProduct.mBulkPriceReq = new AboProduct.BulkPriceRequest();
		AboProduct.mBulkPriceReq.loadPriceFor(this);

		//init runnable
		if (AboProduct.mBulkPriceLoadTrigger == null)
		{
			AboProduct.mBulkPriceLoadTrigger = new AboProduct.BulkPriceLoader();
			App.get().runOnUiThread(AboProduct.mBulkPriceLoadTrigger, 300);
		}
	}

	/**
	 * Matches the bundle's product id ignoring case; a SKU for another product is ignored and
	 * false is returned.
	 */
	public boolean setSku(SkuItem sku)
	{
		if (mProductId.equalsIgnoreCase(sku.getName()))
		{
			mSkuItem = sku;
			return true;
		}
		else
			return false;
	}
}

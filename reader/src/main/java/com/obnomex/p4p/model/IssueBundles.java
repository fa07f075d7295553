/*
 * Holds the IssueBundle objects parsed from a JSON array, with a second index grouping them by
 * language code. Data arrives either through fromJSON or through the inherited stream loading, and
 * both keep the raw text for getUnparsedJsonData. In both paths an element that fails to parse is
 * skipped and the rest are kept. Queries filter by country, availability, id, product id, or
 * whether any item resolves against a PdfPlaces catalogue.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.core.JSONArrayDataSourceObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IssueBundles
		extends JSONArrayDataSourceObject
		implements P4PCache.P4PCacheable
{
	/**
	 * This one shared empty list is what forCountry and forPdfPlaces return when nothing matches,
	 * so adding to a returned empty result would leak into later results.
	 */
	protected final List<IssueBundle> mEmptyBundleList = new ArrayList<>(1);

	protected List<IssueBundle> mBundles;
	protected Map<String, List<IssueBundle>> mBundlesByCountry;
	protected String mUnparsedJsonData;

	public IssueBundles()
	{
		mBundles = new ArrayList<>();
		mBundlesByCountry = new HashMap<>();
	}

	public static IssueBundles fromJSON(String json)
	{
		IssueBundles ret;
		JSONArray jsonArr;
		JSONObject jsonObj;
		IssueBundle curBundle;

		try
		{
			jsonArr = new JSONArray(json);
			ret = new IssueBundles(json);
		}
		catch (Throwable t)
		{
			// Returns null, not an empty object, when the text is not a JSON array.
			return null;
		}

		for (int i = 0; i < jsonArr.length(); i++)
		{
			try
			{
				jsonObj = jsonArr.getJSONObject(i);
				curBundle = new IssueBundle(jsonObj);
				ret.mBundles.add(curBundle);
				List<IssueBundle> dbcBundles = ret.mBundlesByCountry.get(curBundle.getLanguageCode());
				if (dbcBundles == null)
				{
					dbcBundles = new ArrayList<>();
					ret.mBundlesByCountry.put(curBundle.getLanguageCode(),
							dbcBundles);
				}

				dbcBundles.add(curBundle);
			}
			catch (Throwable t)
			{
			}
		}
		return ret;
	}

	public List<IssueBundle> forCountry(String iso2Lang)
	{
		List<IssueBundle> ret = mBundlesByCountry.get(iso2Lang);
		if (ret == null)
			ret = mEmptyBundleList;
		return ret;
	}

	/**
	 * Keeps bundles with at least one item that resolves against the places; calling getItems here
	 * also updates each bundle's purchase issue and group.
	 */
	public List<IssueBundle> forPdfPlaces(PdfPlaces places)
	{
		List<IssueBundle> allBundles = mBundles;
		if (allBundles == null)
			return mEmptyBundleList;
		List<IssueBundle> ret = new ArrayList<IssueBundle>();

		IssueBundle curBundle;
		for (int i = 0; i < allBundles.size(); i++)
		{
			curBundle = allBundles.get(i);
			if (curBundle.mItems != null && curBundle.getItems(places).size() > 0)
				ret.add(curBundle);
		}

		return ret;
	}

	public List<IssueBundle> getAll()
	{
		return mBundles;
	}

	public List<IssueBundle> getAvailable()
	{
		List<IssueBundle> avail = new ArrayList<>();
		for (IssueBundle b : mBundles)
		{
			if (b.mAvailable > 0)
				avail.add(b);
		}
		return avail;
	}

	public IssueBundle getBundleById(int id)
	{
		for (int i = 0; i < mBundles.size(); i++)
		{
			if (mBundles.get(i).getId() == id)
				return mBundles.get(i);
		}
		return null;
	}

	/**
	 * Returns the first bundle in list order whose own product id matches ignoring case. With
	 * includeElements, a bundle also matches when one of its items carries the id, and this is
	 * checked before moving on to the next bundle.
	 */
	public IssueBundle getBundleByProductId(String prodId, boolean includeElements)
	{
		if (prodId == null)
			return null;
		IssueBundle curBundle;
		IssueBundleItem curItem;
		for (int i = 0; i < mBundles.size(); i++)
		{
			curBundle = mBundles.get(i);
			if (prodId.equalsIgnoreCase(curBundle.getProductId()) == true)
				return curBundle;
			if (includeElements == true && curBundle.mItems != null)
			{
				for (int k = 0; k < curBundle.mItems.size(); k++)
				{
					curItem = curBundle.mItems.get(k);
					if (prodId.equalsIgnoreCase(curItem.getProductId()) == true)
						return curBundle;
				}
			}
		}
		return null;
	}

	public String getUnparsedJsonData()
	{
		return mUnparsedJsonData;
	}

	@Override
	public void loadStateFromOriginalStream(long timestamp, InputStream stream)
			throws IOException, JSONException
	{
		super.loadStateFromOriginalStream(timestamp, stream);

		// Parsed bundles are appended to the existing lists without clearing them, so loading into
		// an already filled instance keeps the earlier entries.
		mUnparsedJsonData = mJSONArray.toString();

		JSONObject jsonObj;
		IssueBundle curBundle;
		for (int i = 0; i < mJSONArray.length(); i++)
		{
			try
			{
				jsonObj = mJSONArray.getJSONObject(i);
				curBundle = new IssueBundle(jsonObj);
				mBundles.add(curBundle);
				List<IssueBundle> dbcBundles = mBundlesByCountry.get(curBundle.getLanguageCode());
				if (dbcBundles == null)
				{
					dbcBundles = new ArrayList<>();
					mBundlesByCountry.put(curBundle.getLanguageCode(),
							dbcBundles);
				}

				dbcBundles.add(curBundle);
			}
			catch (Throwable t)
			{
			}
		}
	}

	protected IssueBundles(String unparsedJsonData)
	{
		mBundles = new ArrayList<>();
		mBundlesByCountry = new HashMap<>();
		mUnparsedJsonData = unparsedJsonData;
	}

	@Override
	public void p4pCacheSerialize(DataOutput dout)
	{
		//intentionally empty
	}

	@Override
	public void p4pCacheDeserialize(DataInput din)
	{
		//intentionally empty
	}
}

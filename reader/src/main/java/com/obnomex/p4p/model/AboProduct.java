/*
 * Builds the records for products a user can buy: subscriptions, trial access and single-issue
 * purchases. They are read from a Gson stream, from org.json objects or from the binary cache, and
 * written back to the cache and to a compact user-issues JSON. Each reader sorts a product into a
 * TYPE and a consumable flag using its subscription period and product-id prefix. loadPrice puts
 * each product into one shared static BulkPriceRequest and schedules a single BulkPriceLoader on
 * the UI thread. That loader detaches the batch and asks BasePayLib for item data, and the batch,
 * as listener, attaches matching SkuItems and posts a loading-done event for every queued product
 * or bundle.
 */
package com.obnomex.p4p.model;

import com.google.gson.stream.JsonReader;
import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.paylib.BasePayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.util.SimpleGMTDateFormat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a "possibility" for a user to buy a subscription/access or a single-purchase.
 */
public class AboProduct implements P4PCache.P4PCacheable {

	/**
	 * getEntitledProductId formats with this pattern and getReleaseDateForEntitledProduct parses
	 * with it, so the two stay in step only while both use this field.
	 */
	public static final SimpleDateFormat SINGLE_PURCHASE_SKU_DATE_FORMAT = new SimpleGMTDateFormat("dd-MM-yyyy");

	/**
	 * Each y, M and d becomes [0-9], so the regex matches any id that contains four digits,
	 * underscore, two digits, underscore, two digits. A period-1 product whose id matches is made
	 * non-consumable.
	 */
	public static final String SINGLE_PURCHASE_DATE_PATTERN = ".*yyyy_MM_dd.*".replace("y", "[0-9]").replace("M", "[0-9]").replace("d", "[0-9]");

	/**
	 * Returned by getPrice while no SkuItem has been attached.
	 */
	public static final String NO_PRICE = "--";

	/**
	 * The Gson readers match these keys case-insensitively, while the org.json readers look them
	 * up exactly.
	 */
	private static final String K_PRODUCT_ID = "productId";
	private static final String K_AVAILABLE = "available";
	private static final String K_SUBSCRIPTION_PERIOD = "subscriptionPeriod";
	private static final String K_SAP_ID = "sapId";
	private static final String K_WEB_PRICE = "webprice";
	private static final String K_TYPE = "type";
	private static final String K_CONSUMABLE = "consumable";


	/**
	 * matches() must cover the whole string, so any id of exactly eight ASCII letters or digits
	 * counts as a coupon, as does any id with the prefix. productId must be non-null.
	 */
	static public boolean productIdIsCoupon(String productId) {
		App.get().getP4PLibConsts();
		return productId.startsWith("COUPON-")
				||
				productId.matches("([[A-Z][a-z][0-9]]){8}");
	}

	/**
	 * Handles null, unlike the other prefix checks. The prefix comes from the app's constants.
	 */
	static public boolean productIdIsFreeIssue(String productId) {
		if (productId == null) return false;
		return productId.startsWith(App.get().getP4PLibConsts().FREE_ISSUE_PRODUCT_PREFFIX());
	}

	static public boolean productIdIsPrintAbo(String productId) {
		App.get().getP4PLibConsts();
		return productId.startsWith("PrintAbo.");
	}

	static public boolean productIdIsProbeAbo(String productId) {
		App.get().getP4PLibConsts();
		return productId.startsWith("probeAbo.");
	}

	/**
	 * The id is the group's single-purchase product id plus the issue's release date, built by
	 * getEntitledProductId. That returns null unless the group's product is SINGLE_PURCHASE. With
	 * no SKU, getPrice gives NO_PRICE.
	 */
	public static AboProduct createSinglePurchaseEntitledProduct(Issue issue) {
		AboProduct abo = new AboProduct();
		abo.mAvailable = 1;
		abo.mOwner = issue.getGroup();
		abo.mOwnerDocument = issue;
		abo.mSku = null;
		abo.mProductId = issue.getGroup().getSinglePurchaseProduct().getEntitledProductId(issue.getReleaseDateFull());
		abo.mSubscribtionPeriod = 1;
		abo.mType = TYPE.SINGLE_PURCHASE;
		abo.mIsConsumable = false;
		return abo;
	}

	/**
	 * Missing keys keep their defaults: available 0 and period 0, and a period of 0 with a plain
	 * id ends up INVALID. Reading the id happens during classification, so an absent productId
	 * throws there. An IOException is rethrown unchecked.
	 */
	public static AboProduct fromGSON(JsonReader reader, Group owner) {

		AboProduct prod = new AboProduct();
		prod.mOwner = owner;
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				final String name = reader.nextName();
				if (name.equalsIgnoreCase(K_AVAILABLE))
					prod.mAvailable = reader.nextInt();
				else if (name.equalsIgnoreCase(K_SUBSCRIPTION_PERIOD))
					prod.mSubscribtionPeriod = reader.nextInt();
				else if (name.equalsIgnoreCase(K_PRODUCT_ID))
					prod.mProductId = reader.nextString();
				else if (name.equalsIgnoreCase(K_SAP_ID))
					prod.mSapId = reader.nextString();
				else if (name.equalsIgnoreCase(K_WEB_PRICE)) {
					prod.mWebPrice = reader.nextString();
				} else {
					/*ignore unknowns*/
					reader.skipValue();
				}
			}
			reader.endObject();

			// Example: period 30 gives ABO_30. Period 7 with an id that is neither trial nor free
			// issue gives ABO_XDAYS. A trial-prefixed id becomes PROBE_ABO only when the group's
			// probe-days property is positive, and INVALID otherwise.
			switch (prod.mSubscribtionPeriod) {
				case 1:
					prod.mType = TYPE.SINGLE_PURCHASE;
					prod.mIsConsumable = !prod.mProductId.matches(SINGLE_PURCHASE_DATE_PATTERN);
					break;
				case 30:
					prod.mType = TYPE.ABO_30;
					prod.mIsConsumable = true;
					break;
				case 60:
					prod.mType = TYPE.ABO_60;
					prod.mIsConsumable = true;
					break;
				case 90:
					prod.mType = TYPE.ABO_90;
					prod.mIsConsumable = true;
					break;
				case 180:
					prod.mType = TYPE.ABO_180;
					prod.mIsConsumable = true;
					break;
				case 365:
					prod.mType = TYPE.ABO_365;
					prod.mIsConsumable = true;
					break;
				default:
					if (productIdIsProbeAbo(prod.mProductId)) {
						int days = prod.mOwner.getProperties().getProbeAboDays();
						if (days == 1)
							prod.mType = TYPE.PROBE_ABO;
						else
							if (days > 0)
								prod.mType = TYPE.PROBE_ABO;
							else
								prod.mType = TYPE.INVALID;
					}
					else if (productIdIsFreeIssue(prod.mProductId)) {/*Special case!!*/
						prod.mType = TYPE.SINGLE_PURCHASE;
					}
					else
						if (prod.mSubscribtionPeriod > 0)
							prod.mType = TYPE.ABO_XDAYS;
						else
							prod.mType = TYPE.INVALID;
					// Every product taking the default branch here is consumable, free-issue and
					// INVALID ones included.
					prod.mIsConsumable = true;
					break;
			}
		}catch(IOException ex){
			throw new RuntimeException(ex);
		}

		return prod;
	}

	/**
	 * Owned by the issue's parent group, or by the issue's own group if it has no parent. The type
	 * is fixed to non-consumable SINGLE_PURCHASE, even if the stream carries a subscriptionPeriod
	 * that overwrites the preset 1.
	 */
	public static AboProduct fromGSON(JsonReader reader, Issue owner) {
		AboProduct prod = new AboProduct();
		prod.mOwner = owner.getGroup().getParentGroupOrSelf();
		prod.mOwnerDocument = owner;
		prod.mSubscribtionPeriod = 1;
		prod.mType = TYPE.SINGLE_PURCHASE;
		prod.mIsConsumable = false;
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				final String name = reader.nextName();
				if (name.equalsIgnoreCase(K_AVAILABLE))
					prod.mAvailable = reader.nextInt();
				else if (name.equalsIgnoreCase(K_SUBSCRIPTION_PERIOD))
					prod.mSubscribtionPeriod = reader.nextInt();
				else if (name.equalsIgnoreCase(K_PRODUCT_ID))
					prod.mProductId = reader.nextString();
				else if (name.equalsIgnoreCase(K_SAP_ID))
					prod.mSapId = reader.nextString();
				else if (name.equalsIgnoreCase(K_WEB_PRICE)) {
					prod.mWebPrice = reader.nextString();
				} else {
					/*ignore unknowns*/
					reader.skipValue();
				}
			}
			reader.endObject();
		}catch(IOException ex){
			throw new RuntimeException(ex);
		}
		return prod;
	}

	/**
	 * getInt and getString make available, subscriptionPeriod and productId mandatory, throwing
	 * JSONException if one is absent. sapId defaults to empty, and webprice is not read.
	 */
	public static AboProduct fromJSON(JSONObject j, Group owner) throws JSONException {
		AboProduct prod = new AboProduct();
		prod.mOwner = owner;
		prod.mAvailable = j.getInt(K_AVAILABLE);
		prod.mSubscribtionPeriod = j.getInt(K_SUBSCRIPTION_PERIOD);
		prod.mProductId = j.getString(K_PRODUCT_ID);
		prod.mSapId = j.optString(K_SAP_ID, "");

		switch (prod.mSubscribtionPeriod) {
			case 1:
				prod.mType = TYPE.SINGLE_PURCHASE;
				prod.mIsConsumable = !prod.mProductId.matches(SINGLE_PURCHASE_DATE_PATTERN);
				break;
			case 30:
				prod.mType = TYPE.ABO_30;
				prod.mIsConsumable = true;
				break;
			case 60:
				prod.mType = TYPE.ABO_60;
				prod.mIsConsumable = true;
				break;
			case 90:
				prod.mType = TYPE.ABO_90;
				prod.mIsConsumable = true;
				break;
			case 180:
				prod.mType = TYPE.ABO_180;
				prod.mIsConsumable = true;
				break;
			case 365:
				prod.mType = TYPE.ABO_365;
				prod.mIsConsumable = true;
				break;
			default:
				if (productIdIsProbeAbo(prod.mProductId)) {
					int days = prod.mOwner.getProperties().getProbeAboDays();
					if (days == 1)
						prod.mType = TYPE.PROBE_ABO;
					else
						if (days > 0)
							prod.mType = TYPE.PROBE_ABO;
						else
							prod.mType = TYPE.INVALID;
					prod.mIsConsumable = true;

				} else if (productIdIsFreeIssue(prod.mProductId)) {/*Special case!!*/
					prod.mType = TYPE.SINGLE_PURCHASE;
					prod.mIsConsumable = false;
				} else
					if (prod.mSubscribtionPeriod > 0)
						prod.mType = TYPE.ABO_XDAYS;
					else
						prod.mType = TYPE.INVALID;

				prod.mIsConsumable = true;
				break;
		}

		return prod;
	}

	/**
	 * Only available and productId are mandatory, and the type is always non-consumable
	 * SINGLE_PURCHASE.
	 */
	public static AboProduct fromJSON(JSONObject j, Issue owner) throws JSONException {
		AboProduct prod = new AboProduct();
		prod.mOwner = owner.getGroup().getParentGroupOrSelf();
		prod.mOwnerDocument = owner;
		prod.mAvailable = j.getInt(K_AVAILABLE);
		prod.mSubscribtionPeriod = 1;
		prod.mType = TYPE.SINGLE_PURCHASE;
		prod.mIsConsumable = false;
		prod.mProductId = j.getString(K_PRODUCT_ID);
		prod.mSapId = j.optString(K_SAP_ID, "");
		return prod;
	}

	/**
	 * Counterpart of toUserIsusesModelJson. Each key that writer leaves out falls back to the
	 * default it omitted: available 1, period 1, SINGLE_PURCHASE and not consumable. Any failure
	 * returns null, for example a missing productId or a type ordinal out of range.
	 */
	public static AboProduct fromUserIssuesModelJson(JSONObject j, Issue owner) {
		try {
			AboProduct prod = new AboProduct();
			prod.mOwner = owner.getGroup().getParentGroupOrSelf();
			prod.mOwnerDocument = owner;
			prod.mAvailable = j.optInt(K_AVAILABLE, 1);
			prod.mSubscribtionPeriod = j.optInt(K_SUBSCRIPTION_PERIOD, 1);
			// The type is stored as an enum ordinal, so stored data depends on TYPE's declaration
			// order.
			prod.mType = TYPE.values()[j.optInt(K_TYPE, TYPE.SINGLE_PURCHASE.ordinal())];
			prod.mIsConsumable = j.optBoolean(K_CONSUMABLE, false);
			prod.mProductId = j.getString(K_PRODUCT_ID);
			prod.mSapId = j.optString(K_SAP_ID, "");
			return prod;
		} catch (Throwable e) {
			return null;
		}
	}

	static public Date getReleaseDateForEntitledProduct(String productId) {
		// the release date is the part after the last '_'
		try {
			// With no '_' the index is -1, so the whole id is parsed. Unparsable text, or a null
			// id, gives null.
			String datePart = productId.substring(productId.lastIndexOf('_') + 1);
			return SINGLE_PURCHASE_SKU_DATE_FORMAT.parse(datePart);
		}
		catch (Throwable ex) {
			return null;
		}
	}

	/**
	 * Keeps list order and duplicates, unlike BulkPriceRequest.getSkus.
	 */
	public static List<String> getSkus(List<AboProduct> products) {
		Vector<String> list = new Vector<>();
		for (int i = 0; i < products.size(); i++) {
			list.add(products.get(i).getProductId());
		}
		return list;
	}

	public static List<String> getSkus(AboProduct product) {
		Vector<String> list = new Vector<>();
		list.add(product.getProductId());
		return list;
	}

	/**
	 * Sort with shortest subscription period first
	 *
	 * @param list
	 * @return The sorted list.
	 */
	public static List<AboProduct> sortBySubscriptionPeriod(List<AboProduct> list) {
		// Sorts the caller's list in place in ascending period order and returns that same list.
		Collections.sort(list, new Comparator<AboProduct>() {
			@Override
			public int compare(AboProduct o1, AboProduct o2) {
				return o1.getSubscribtionPeriod() - o2.getSubscribtionPeriod();
			}
		});
		return list;
	}
	public static final String TAG = "P4PLib2";

	/*Lists all possible types users can buy*/
	public enum TYPE
	{
		/**
		 * Ordinals of these values go into the cache and the user-issues JSON, so changing their
		 * order changes what stored data decodes to.
		 */
		PROBE_ABO, /*Possibility for test access, for a given number of days*/
		SINGLE_PURCHASE, // supports free issues
		COUPON_PURCHASE,
		ABO_30,
		ABO_60,
		ABO_90,
		ABO_180,
		ABO_365,
		ABO_XDAYS, /*Custom abo with duration already embedded in the product / product ID*/
		INVALID/*Don't process this one*/
	}

	/**
	 * p4pCacheDeserialize rejects any other stored value with CACHED_OLD_STRUCTURE_EX, so the
	 * cached layout is tied to this number.
	 */
	private static final int P4P_CACHE_VERSION = 1;

	/**
	 * Shared by all instances: the batch collecting loadPrice calls and the scheduled loader. Null
	 * means nothing is pending.
	 */
	protected static volatile BulkPriceRequest mBulkPriceReq = null;
	protected static volatile BulkPriceLoader mBulkPriceLoadTrigger = null;
	protected Group mOwner;
	protected Issue mOwnerDocument;
	protected String mProductId;
	/**
	 * isAvailable treats any positive count as available.
	 */
	protected int mAvailable = 0;
	protected int mSubscribtionPeriod;
	protected String mWebPrice;
	protected TYPE mType;
	protected boolean mIsConsumable = false;
	protected SkuItem mSku; /*The SKU item / product name is SUPPOSED(!!) to be the product id !!*/
	/**
	 * Starts empty because toUserIsusesModelJson calls length() on it and p4pCacheSerialize writes
	 * it with writeUTF.
	 */
	protected String mSapId = "";

	private AboProduct()
	{
	}

	/**
	 * Sets only the owners; id, type and period stay unset.
	 */
	AboProduct(Group group, Issue owner)
	{
		mOwner = group;
		mOwnerDocument = owner;
	}

	/**
	 * Sorts the product the same way fromGSON(Group) does, with available forced to 1. productId
	 * must be non-null, because the period-1 and default branches test it.
	 */
	public AboProduct(Group owner, String productId, int subperiod)
	{
		mOwner = owner;
		mProductId = productId;
		mAvailable = 1;
		mSubscribtionPeriod = subperiod;
		switch (subperiod) {
			case 1:
				mType = TYPE.SINGLE_PURCHASE;
				mIsConsumable = !mProductId.matches(SINGLE_PURCHASE_DATE_PATTERN);
				break;
			case 30:
				mType = TYPE.ABO_30;
				mIsConsumable = true;
				break;
			case 60:
				mType = TYPE.ABO_60;
				mIsConsumable = true;
				break;
			case 90:
				mType = TYPE.ABO_90;
				mIsConsumable = true;
				break;
			case 180:
				mType = TYPE.ABO_180;
				mIsConsumable = true;
				break;
			case 365:
				mType = TYPE.ABO_365;
				mIsConsumable = true;
				break;
			default:
				if (productIdIsProbeAbo(mProductId)) {
					int days = mOwner.getProperties().getProbeAboDays();
					if (days > 0) /*We support 'n'-day plus free trial access (not the amount matters!)*/
						mType = TYPE.PROBE_ABO;
					else
						mType = TYPE.INVALID;
				}
				else if (productIdIsFreeIssue(mProductId)) {/*Special case!!*/
					mType = TYPE.SINGLE_PURCHASE;
				}
				else
					if (mSubscribtionPeriod > 0)
						mType = TYPE.ABO_XDAYS;
					else
						mType = TYPE.INVALID;
				mIsConsumable = true;
				break;
		}
	}

	public int getAvailable()
	{
		return mAvailable;
	}

	public Issue getDocument()
	{
		return mOwnerDocument;
	}

	/**
	 * Appends "_" and the date as dd-MM-yyyy, the suffix getReleaseDateForEntitledProduct parses
	 * back.
	 */
	public String getEntitledProductId(Date release){
		if(mType==TYPE.SINGLE_PURCHASE)
			return mProductId + "_" + SINGLE_PURCHASE_SKU_DATE_FORMAT.format(release);
		else
			return null;
	}

	public Group getGroup()
	{
		return mOwner;
	}

	/**
	 * Stays NO_PRICE until a loadPrice batch delivers a SkuItem whose name matches the id.
	 */
	public String getPrice()
	{
		return mSku == null ? NO_PRICE : mSku.getPrice();
	}

	public String getProductId()
	{
		return mProductId;
	}

	public String getSapId()
	{
		return mSapId;
	}

	public SkuItem getSku()
	{
		return mSku;
	}

	public int getSubscribtionPeriod()
	{
		return mSubscribtionPeriod;
	}

	public TYPE getType()
	{
		return mType;
	}

	/**
	 * Do we have the SKU data loaded?
	 *
	 * @return -
	 */
	public boolean hasLoadedSku()
	{
		return mSku != null;
	}

	public boolean isAvailable()
	{
		return mAvailable > 0;
	}

	public boolean isConsumable()
	{
		return mIsConsumable;
	}

	public boolean isFreeIssueProduct() {
		return productIdIsFreeIssue(mProductId);
	}

	/**
	 * Initiates the process to load the SKU data. Requests are collected and loaded in one bulk call.
	 */
	public void loadPrice()
	{
		// Every call made before the loader runs adds to the same batch.
		if (mBulkPriceReq == null)
			mBulkPriceReq = new BulkPriceRequest();
		mBulkPriceReq.loadPriceFor(this);

		// Only the first call of a batch schedules the loader, with a 300 delay argument. Later
		// calls just join the batch.
		if (mBulkPriceLoadTrigger == null) {
			mBulkPriceLoadTrigger = new BulkPriceLoader();
			App.get().runOnUiThread(mBulkPriceLoadTrigger, 300);
		}
	}

	@Override
	public void p4pCacheDeserialize(DataInput in) throws Exception
	{
		// The version is checked before any field is read.
		if (in.readInt() != P4P_CACHE_VERSION)
			throw P4PCache.CACHED_OLD_STRUCTURE_EX;
		// Fields must be read in exactly the order p4pCacheSerialize writes them.
		mType = TYPE.values()[in.readInt()];
		mSubscribtionPeriod = in.readInt();
		mAvailable = in.readInt();
		mIsConsumable = in.readBoolean();
		mProductId = in.readUTF();
		mSapId = in.readUTF();
	}

	@Override
	public void p4pCacheSerialize(DataOutput out) throws IOException
	{
		// writeUTF needs non-null mProductId and mSapId.
		out.writeInt(P4P_CACHE_VERSION);
		out.writeInt(mType.ordinal());
		out.writeInt(mSubscribtionPeriod);
		out.writeInt(mAvailable);
		out.writeBoolean(mIsConsumable);
		out.writeUTF(mProductId);
		out.writeUTF(mSapId);
	}

	@Override
	public String toString()
	{
		return super.toString();
	}

	/**
	 * Writes only fields that differ from the defaults of fromUserIssuesModelJson, so reading it
	 * back restores them. Any failure returns null.
	 */
	public JSONObject toUserIsusesModelJson() {
		try {
			JSONObject j = new JSONObject();
			if (mType != TYPE.SINGLE_PURCHASE)
				j.put(K_TYPE, mType.ordinal());
			if (mSubscribtionPeriod != 1)
				j.put(K_SUBSCRIPTION_PERIOD, mSubscribtionPeriod);
			if (mAvailable != 1)
				j.put(K_AVAILABLE, mAvailable);

			if (mIsConsumable)
				j.put(K_CONSUMABLE, mIsConsumable);

			j.put(K_PRODUCT_ID, mProductId);
			if (mSapId.length() > 0)
				j.put(K_SAP_ID, mSapId);
			return j;
		} catch (Throwable e) {
			return null;
		}
	}

	protected static class BulkPriceLoader implements Runnable
	{
		BulkPriceRequest request;

		@Override
		public void run()
		{
			/*Disconnect triggering mechanism so concurrent threads would instantiate a new one!*/
			mBulkPriceLoadTrigger = null;
			/*Here, we should not have any further mutations from further threads, because the trigger has been dereferenced*/
			request = mBulkPriceReq;
			// With both statics cleared, the next loadPrice starts a new batch and schedules a new
			// loader, while this detached request waits for its callback.
			mBulkPriceReq = null;
			List<String> products = request.getSkus();
			// Without a pay library, nothing is requested and no loading-done events are posted
			// for this batch.
			if (BasePayLib.get() != null)
				BasePayLib.get().loadItemData(
						request,
						products,
						App.get().getLocalizationPolicy().getTextsLocale().getCountry());
		}
	}

	protected static class BulkPriceRequest implements BasePayLib.PayLibItemDataListener
	{
		ArrayList<AboProduct> products = new ArrayList<>();
		ArrayList<IssueBundle> bundles = new ArrayList<>();

		/**
		 * Returns product ids and then bundle ids, each only once, in the order they were first
		 * seen.
		 */
		public List<String> getSkus()
		{
			ArrayList<String> res = new ArrayList<>();
			for (int i = 0; i < products.size(); i++) {
				String prod = products.get(i).getProductId();
				if (!res.contains(prod))
					res.add(prod);
			}
			for (int i = 0; i < bundles.size(); i++) {
				String prod = bundles.get(i).getProductId();
				if (!res.contains(prod))
					res.add(prod);
			}
			return res;
		}

		public void loadPriceFor(AboProduct product)
		{
			products.add(product);
		}

		@Override
		public void payLibItemDataLoaded(List<SkuItem> items)
		{
			// A matched entry gets its SKU and an event and is removed, so afterwards the lists
			// hold only unmatched entries. Null items leave every entry unmatched.
			if (items != null) {
				for (SkuItem item : items) {
					for (Iterator<AboProduct> it = products.iterator(); it.hasNext();) {
						final AboProduct p = it.next();
						/*The SKU name is matched case-insensitively against the product id*/
						if (p.getProductId().equalsIgnoreCase(item.getName())) {
							p.mSku = item;
							EV.post("evAboProductSkuLoadingDone", p);
							it.remove();
						}
					}

					for (Iterator<IssueBundle> it = bundles.iterator(); it.hasNext();) {
						IssueBundle p = it.next();
						if (p.getProductId().equalsIgnoreCase(item.getName())) {
							p.setSku(item);
							EV.post("evBundleSkuLoadingDone", p);
							it.remove();
						}
					}
				}
			}
			/*Post an event for any products which could not be loaded, so the UI listeners don't wait for prices*/
			for (int i = 0; i < products.size(); i++) {
				EV.post("evAboProductSkuLoadingDone", products.get(i));
			}
			for (int i = 0; i < bundles.size(); i++) {
				EV.post("evBundleSkuLoadingDone", bundles.get(i));
			}
		}

		/**
		 * Bundles share the batch with products, and their ids come after the product ids in
		 * getSkus.
		 */
		public void loadPriceFor(IssueBundle bundle)
		{
			bundles.add(bundle);
		}
	}
}

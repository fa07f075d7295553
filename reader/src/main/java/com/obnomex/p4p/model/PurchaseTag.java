/*
 * Represents one store purchase: a bundle, a product bought for an issue, or a record rebuilt from
 * a stored time, type, order id and store product id. The first two constructors take price and
 * transaction data from the sku item. Restored tags have no sku item, so price getters return null
 * or -1. Issue, group, bundle and product are looked up lazily from the app state and cached in
 * fields. toJson writes the four values the protected constructor takes, and subclasses supply the
 * doc, group and bundle ids and the end time.
 */
package com.obnomex.p4p.model;


import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.userissues.UserIssuesModel;
import com.obnomex.paylib.BasePayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.util.SimpleGMTDateFormat;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PurchaseTag {
	/**
	 * Sorts the newest purchase first: a tag bought at 2000 ms comes before one bought at 1000 ms,
	 * because a larger lhs time returns -1. Explicit branches avoid narrowing a long difference to
	 * int.
	 */
	public static final Comparator<PurchaseTag> LATEST_PURCHASE_TIME_COMPARATOR = new Comparator<PurchaseTag>() {
		@Override
		public int compare(PurchaseTag lhs, PurchaseTag rhs) {
			if (lhs.getPurchaseTime() > rhs.getPurchaseTime())
				return -1;
			else if (lhs.getPurchaseTime() < rhs.getPurchaseTime())
				return 1;
			else
				return 0;
		}
	};

	public static int PURCHASE_TYPE_NON_CONSUMABLE = 0;
	public static int PURCHASE_TYPE_CONSUMABLE = 1;
	public static int PURCHASE_TYPE_BUNDLE = 2;
	public static int PURCHASE_TYPE_SUBSCRIPTION = 3;
	
	protected static final String K_PURCHASE_TIME = "purchaseTime";
	protected static final String K_ORDER_ID = "orderId";
	protected static final String K_ORIGINAL_STORE_PRODUCT = "originalStoreProduct";
	protected static final String K_PURCHASE_TYPE = "purchaseType";
	
	protected static SimpleDateFormat mDocSdf = new SimpleGMTDateFormat("ddMMyyyy");

	public SkuItem mSkuItem;
    public Issue mDoc;
    public AboProduct mProduct;
    protected IssueBundle mBundle;
    protected Date mDocDate;
    protected boolean mStartDownload;
    
	protected String mP4PProductId;
	protected long mPurchaseTime;
	protected String mOriginalStoreProduct;
	protected int mPurchaseType;
    protected String mTransactionId;
	protected boolean mSubscription = false;

	/**
	 * The purchase time is the moment of construction and the type is bundle. mProduct stays null,
	 * so getAboProduct later resolves it through the group. A bundle without a sku throws
	 * IllegalArgumentException.
	 */
	public PurchaseTag (IssueBundle bundle) {
		this.mBundle = bundle;
		this.mProduct = null;
		this.mDoc = bundle.getPurchaseDocument();

		mSkuItem = bundle.getSku();

		if (mSkuItem == null) {
			throw new IllegalArgumentException();
		}

		mPurchaseTime = System.currentTimeMillis();
		mPurchaseType = PURCHASE_TYPE_BUNDLE;
		mP4PProductId = mBundle.getProductId();
	}

	public PurchaseTag (AboProduct prod, Issue issue){
		this.mProduct = prod;
		this.mDoc = issue;
		mSkuItem = prod.getSku();

		if (mSkuItem == null){
			throw new IllegalArgumentException();
		}

		mPurchaseTime = System.currentTimeMillis();
		// Type is chosen as subscription sku → 3, otherwise consumable product → 1, otherwise 0.
		if (mSkuItem.getItemType() == SkuItem.SkuItemType.SUBSCRIPTION) {
			mPurchaseType = PURCHASE_TYPE_SUBSCRIPTION;
		} else {
			mPurchaseType = prod.isConsumable() ? PURCHASE_TYPE_CONSUMABLE : PURCHASE_TYPE_NON_CONSUMABLE;
		}
        mP4PProductId = mProduct.getProductId();

		// Derived from the chosen type so that isSubscription and isConsumable agree with it.
		mSubscription = mPurchaseType == PURCHASE_TYPE_SUBSCRIPTION;
	}

	/**
	 * Rebuilds a stored purchase without a sku item. The store id is mapped to the platform
	 * product id when a sku mapping is registered, otherwise it is used unchanged.
	 */
	protected PurchaseTag (long purchaseTime, int purchaseType, String orderId, String originalStoreProduct) {
		mPurchaseTime = purchaseTime;
		mPurchaseType = purchaseType;
		mSkuItem = null;
		mOriginalStoreProduct = originalStoreProduct;
		mTransactionId = orderId;
		if (BasePayLib.getSkuMapping() != null) {
			mP4PProductId = BasePayLib.getSkuMapping().mapToPlatformSku(originalStoreProduct);
		} else {
			mP4PProductId = originalStoreProduct;
		}
		mSubscription = mPurchaseType == PURCHASE_TYPE_SUBSCRIPTION;
	}

	public abstract int getDocId();

	public AboProduct getProduct() {
		return mProduct;
	}

    public String getP4PProductId() {
        return mP4PProductId;
    }

	public long getPurchaseTime() {
		return mPurchaseTime;
	}
	
	public int getPurchaseType() {
		return mPurchaseType;
	}
	
	public String getPriceCurrency() {
		if (mSkuItem != null) {
			return mSkuItem.getCurrencyCode();
		} else {
			return null;
		}
	}
	
	public String getPriceAmount() {
		if (mSkuItem != null) {
			// Double.toString gives, for example, "4.99" for 4.99 and "5.0" for 5.
			return Double.toString(mSkuItem.getPriceVal());
		} else {
			return null;
		}
	}
	
	/**
	 * Liefert -1 wenn kein sku-Item zum hinterlegen verwendet werden kann. 
	 */
	public double getPriceValue() {
		if (mSkuItem != null) {
			return mSkuItem.getPriceVal();
		} else {
			return -1;
		}
	}
	
	/**
	 * Liefert -1, wenn kein Produkt vorhanden ist.
	 */
	public int getAboDays() {
		if (mProduct != null) {
			return mProduct.getSubscribtionPeriod();
		} else {
			return -1;
		}
	}
	
	
	/**
	 * The issue's group is preferred; otherwise it is found by the subclass's getGroupId in the
	 * app state. The result is not cached.
	 */
	public Group getGroup(){
		if (mDoc != null){
			return mDoc.getGroup();
		} else if (App.get().getState() != null && App.get().getState().getPdfPlaces() != null) {
			return App.get().getState().getPdfPlaces().findGroupById(getGroupId());
		} else {
			return null;
		}
	}
	
	public IssueBundle getBundle(){
		if (mBundle == null){
			if (App.get().getState() == null || App.get().getState().getBundles() == null){
				return null;
			} else {
				// Only a non-null state is used; a null lookup result is stored but retried on the
				// next call.
				mBundle = App.get().getState().getBundles().getBundleById(getBundleId());
			}
		}
		return mBundle;
	}
	
	/**
	 * Lookup order is the cached issue, then the places by getDocId, then the user issues model.
	 * For a non-consumable product it finally tries the group's document sold with that single
	 * product. A null result is retried on later calls.
	 */
	public Issue getIssue(){
		if (mDoc != null) {
			return mDoc;
		} else if (App.get().getState() != null && App.get().getState().getPdfPlaces() != null) {
			int id = getDocId();
			mDoc = App.get().getState().getPdfPlaces().findDocumentById(id);

			UserIssuesModel his = App.get().getUserIssuesPolicy().getUserIssuesModel();

			if (mDoc == null && his != null){
				mDoc = his.getIssueById(id);
			}

			if (mDoc == null){
				// mDoc is still null here, so getGroup falls back to getGroupId.
				Group group = getGroup();
				AboProduct abo = getAboProduct();
				if (group != null && abo != null) {
					if (!abo.isConsumable()){
						mDoc = group.getDocumentWithSinglePurchaseProduct(abo);
					}
				}
			}

			return mDoc;
		} else {
			return null;
		}
	}
	
	/**
	 * Resolved from the group by the P4P product id and cached once found.
	 */
	public AboProduct getAboProduct(){
		if (mProduct != null){
			return mProduct;
		} else {
			Group g = getGroup();
			if (g != null){
				mProduct = g.getAboProductById(getP4PProductId());
			}
			return mProduct;
		}
	}	
	
	public Date getDocDate(){
		if (mDocDate == null) {
			if (mDoc != null) {
				// Reads only the mDoc field and does not call getIssue, so the date stays null
				// until the issue has been resolved.
				mDocDate = mDoc.getReleaseDateFull();
			}
		}
		return mDocDate;
	}
	
	public boolean shouldStartDownloadAsap (){
		return mStartDownload;
	}
	
	public void setStartDownloadAsap (boolean b){
		mStartDownload = b;
	}

	public SkuItem getSkuItem() {
		return mSkuItem;
	}
	
	public String getOriginalStoreProductId() {
		if (mSkuItem != null) {
			return mSkuItem.getOriginalStoreProductId();
		} else {
			return mOriginalStoreProduct;
		}
	}
	
	public String getTransactionId() {
		// A stored order id wins over the sku's transaction id.
		String transactionId = mTransactionId;
		if (transactionId == null) {
			if (mSkuItem != null) {
				transactionId = mSkuItem.getTransactionId();
			}
		}
		return transactionId;
	}
	
	public String getGooglePlayToken() {
		return null;
	}

	/**
	 * A subscription is never consumable. Otherwise the sku's item type decides. Without a sku,
	 * the stored type decides, and a bundle defers to its product.
	 */
	public boolean isConsumable() {
		if (mSubscription) {
			return false;
		}
		if (mSkuItem != null) {
			return mSkuItem.getItemType() == SkuItem.SkuItemType.CONSUMABLE;
		}
		if (getPurchaseType() == PURCHASE_TYPE_CONSUMABLE) {
			return true;
		} else if (getPurchaseType() == PURCHASE_TYPE_BUNDLE && mProduct != null) {
			return mProduct.isConsumable();
		}
		return false;
	}

	public boolean isSubscription() {
		return mSubscription;
	}
	
	public int getAppBuildType() {
		return -1;
	}
	
	/**
	 * The base getAppBuildType returns -1, so only legacy tags or subclasses returning 0 or 1
	 * pass.
	 */
	public boolean isValidForThisAppBuildType() {
		if (isLegacyPurchaseTag()) {
			return true;
		} else if (getAppBuildType() == 1 || getAppBuildType() == 0) {
			// only build types 1 and 0 are accepted
			return true;
		} else {
			return false;
		}
	}
	
	public abstract boolean isLegacyPurchaseTag();

	public abstract int getGroupId();

	public abstract int getBundleId();

	public abstract long getEndTime();

	/**
	 * Only the values needed by the restoring constructor are written. With org.json, a null order
	 * id or store product leaves that key out.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(K_PURCHASE_TIME, mPurchaseTime);
		json.put(K_ORDER_ID, mTransactionId);
		json.put(K_ORIGINAL_STORE_PRODUCT, mOriginalStoreProduct);
		json.put(K_PURCHASE_TYPE, mPurchaseType);
		return json;
	}

	/**
	 * Equal when the type, the cached mDocDate field, the group id and the P4P product id match.
	 * Purchase time and transaction id are ignored.
	 */
	public boolean isSamePurchaseItem(PurchaseTag tag) {
		if (tag == null) {
			return false;
		}
		if (mPurchaseType != tag.mPurchaseType) {
			return false;
		}
		if (!mDocDate.equals(tag.mDocDate)) {
			return false;
		}
		if (getGroupId() != tag.getGroupId()) {
			return false;
		}
		if (!mP4PProductId.equals(tag.mP4PProductId)) {
			return false;
		}
		return true;
	}

}

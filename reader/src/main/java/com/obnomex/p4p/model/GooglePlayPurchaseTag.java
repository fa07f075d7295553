/*
 * Represents a Google Play purchase together with its developer payload. The payload is a string
 * of sixteen '&'-separated fields: payload version, app build type, version code, purchase type,
 * document date, group and parent group, document and parent document ids, bundle id or
 * subscription days, product id, price, currency, and app, SSO and device ids. The bundle and
 * subscription constructors build this string from the base fields and the app instance, and the
 * third constructor, used by fromJson, parses it back. The price, currency and subscription-day
 * getters prefer base values and fall back to payload fields.
 */
package com.obnomex.p4p.model;

import com.android.billingclient.api.Purchase;
import com.obnomex.p4p.core.App;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayPurchaseTag extends PurchaseTag
{

	/* (Payload) From GooglePlay billing:

		<payload> :=
		<purchaseVersion:'1'> '&'
		<purchaseAppBuild:'0'> '&'
		<purchaseAppVersion:'<value>'> '&'
		 <purchaseType> '&'
		 <purchaseDocDate:'<value>'> '&'
		 <purchaseDocGroup> '&'
		 <purchaseDocParentGroup> '&'
		 <purchaseDocId> '&'
		 <purchaseDocParentId> '&'
		 <purchaseBundleId|purchaseAboDays> '&'
		 <productId> '&'
		 <priceVal> '&'
		 <priceCurrency:'USD'> '&'
		 <p4pAppId:'<value>[appId]'> '&'
		 <p4pSSOId:'<value>[ssoId]'> '&'
		 <p4pUDID:'<value>[udid]'>
	*/

	protected static final String K_GP_TOKEN = "gpToken";
	protected static final String K_PAYLOAD = "payload";


	protected String mGooglePlaytoken;
	protected String mPayloadStr;
	/**
	 * mPayloadAppBuildType stays -1 until a payload is built or parsed, and getAppBuildType
	 * reports that value.
	 */
	protected int mPayloadVersion, mPayloadAppBuildType=-1, mPayloadAppVersionCode;
	protected String mDocDateStr;
	protected int mPayloadGroupId,mPayloadParentGroupId,mPayloadDocId,mPayloadParentDocId,mPayloadBundleId;
	protected int mPayloadAboDays;
	/**
	 * NaN marks a price that neither the SKU item nor the payload supplied; getPriceAmount tests
	 * for it.
	 */
	protected double mPayloadPriceVal = Double.NaN;
	protected String mPayloadCurrency,mPayloadAppId,mPayloadP4PSsoId,mPayloadUdid;
	private String mSignature = null;
	
	//bundle purchase
	public GooglePlayPurchaseTag(IssueBundle bundle)
	{
		super(bundle);

        // Any exception stops the build silently: mPayloadStr stays null, while the fields
        // assigned before the failure keep their values.
        try {
			StringBuilder sb = new StringBuilder();
			// The payload version is written as the literal 1; mPayloadVersion itself is set only
			// when parsing.
			sb.append('1').append('&'); // version
			sb.append(String.valueOf(mPayloadAppBuildType=0)).append('&');
			sb.append(String.valueOf(mPayloadAppVersionCode=App.get().p4pInstanceParams().getAppVersionCode())).append('&'); // app version code
			sb.append(String.valueOf(mPurchaseType)).append('&');
			mDocDate = mDoc.getReleaseDateFull();
            // Formatting holds the lock on mDocSdf, as parsing does in the third constructor, so
            // the shared formatter serves one thread at a time.
            synchronized (mDocSdf) {
                sb.append(mDocDateStr = mDocSdf.format(mDocDate)).append('&');
            }            
			sb.append(String.valueOf(mPayloadGroupId = bundle.getPurchaseGroup().getGroupId())).append('&'); // group id
			sb.append(String.valueOf(mPayloadParentGroupId = bundle.getPurchaseGroup().getParentGroupId())).append('&'); // parent group id
			sb.append(String.valueOf(mPayloadDocId = mDoc.getId())).append('&'); // doc id
			sb.append(String.valueOf(mPayloadParentDocId = mDoc.getParentId())).append('&'); //parent id
            sb.append(String.valueOf(mPayloadBundleId = mBundle.getId())).append('&'); //bundle id
			// The product id and the text fields below are URL-encoded, so an '&' inside them
			// becomes %26 and cannot add a field. Null values become empty fields, and the last
			// field has no trailing '&'.
			sb.append(URLEncoder.encode(mP4PProductId, "utf-8")).append('&');
			sb.append(Double.toString(mPayloadPriceVal = mSkuItem.getPriceVal())).append('&');
			sb.append((mPayloadCurrency = mSkuItem.getCurrencyCode())==null ? "" : URLEncoder.encode(mPayloadCurrency, "utf-8")).append('&');
			sb.append((mPayloadAppId = App.get().p4pInstanceParams().getAPPID())==null ? "" : URLEncoder.encode(mPayloadAppId, "utf-8")).append('&');
			sb.append((mPayloadP4PSsoId = App.get().p4pInstanceParams().getSSOID())==null ? "" : URLEncoder.encode(mPayloadP4PSsoId, "utf-8")).append('&');
			sb.append((mPayloadUdid = App.get().p4pInstanceParams().getUDID())==null ? "" : URLEncoder.encode(mPayloadUdid, "utf-8"));
			mPayloadStr = sb.toString();			
		} catch(Throwable t) {
			// silent
		}
	}

	//subscription purchase
	public GooglePlayPurchaseTag(AboProduct product, Issue doc)
	{
		// Same layout as the bundle payload, except that the group comes from the document and
		// field 9 holds the subscription period instead of a bundle id.
		super(product,doc);

		try {
			StringBuilder sb = new StringBuilder();
			sb.append('1').append('&'); // version
			sb.append(String.valueOf(mPayloadAppBuildType=0)).append('&');
			sb.append(String.valueOf(mPayloadAppVersionCode = App.get().p4pInstanceParams().getAppVersionCode())).append('&'); // app version code
			sb.append(String.valueOf(mPurchaseType)).append('&');
			mDocDate = mDoc.getReleaseDateFull();
			synchronized (mDocSdf) {
				sb.append(mDocDateStr = mDocSdf.format(mDocDate)).append('&');
			}
			sb.append(String.valueOf(mPayloadGroupId = mDoc.getGroupId())).append('&'); // group id
			sb.append(String.valueOf(mPayloadParentGroupId = mDoc.getGroup().getParentGroupId())).append('&'); // parent group id
			sb.append(String.valueOf(mPayloadDocId = mDoc.getId())).append('&'); // doc id
			sb.append(String.valueOf(mPayloadParentDocId = mDoc.getParentId())).append('&'); //parent id
			sb.append(String.valueOf(mPayloadAboDays = mProduct.getSubscribtionPeriod())).append('&'); //subscription days
			sb.append(URLEncoder.encode(mP4PProductId, "utf-8")).append('&');
			sb.append(Double.toString(mPayloadPriceVal = mSkuItem.getPriceVal())).append('&');
			sb.append((mPayloadCurrency = mSkuItem.getCurrencyCode())==null ? "" : URLEncoder.encode(mPayloadCurrency, "utf-8")).append('&');
			sb.append((mPayloadAppId = App.get().p4pInstanceParams().getAPPID())==null ? "" : URLEncoder.encode(mPayloadAppId, "utf-8")).append('&');
			sb.append((mPayloadP4PSsoId = App.get().p4pInstanceParams().getSSOID())==null ? "" : URLEncoder.encode(mPayloadP4PSsoId, "utf-8")).append('&');
			sb.append((mPayloadUdid = App.get().p4pInstanceParams().getUDID())==null ? "" : URLEncoder.encode(mPayloadUdid, "utf-8"));
			mPayloadStr = sb.toString();
		} catch(Throwable t) {
			// silent
		}
	}

	/**
	 * Rebuilds the fields from a stored payload by position. A non-numeric field makes
	 * Integer.parseInt throw NumberFormatException, and a date not matching mDocSdf throws
	 * ParseException. A null payload leaves every payload field at its default.
	 */
	public GooglePlayPurchaseTag(long purchaseTime, String transactionId, String googlePlayToken, String originalStoreProduct, String payload, boolean subscription)
			throws UnsupportedEncodingException, ParseException
	{
		super(purchaseTime, -1, transactionId, originalStoreProduct);
		mSubscription = subscription;
		mGooglePlaytoken = googlePlayToken;
		if(payload != null) {
			// strip a leading "<storeProduct>" prefix and its separator
			if(payload.startsWith(originalStoreProduct) && originalStoreProduct.length() > 0)
				payload = payload.substring(originalStoreProduct.length() + 1);
			mPayloadStr = payload;
			String[] parts = payload.split("&");
			mPayloadVersion = Integer.parseInt(parts[0]);
			mPayloadAppBuildType = Integer.parseInt(parts[1]);
			mPayloadAppVersionCode = Integer.parseInt(parts[2]);
			mPurchaseType = Integer.parseInt(parts[3]);
			mDocDateStr = parts[4];
			synchronized (mDocSdf) {
				mDocDate = mDocSdf.parse(mDocDateStr);
			}
			mPayloadGroupId = Integer.parseInt(parts[5]);
			mPayloadParentGroupId = Integer.parseInt(parts[6]);
			mPayloadDocId = Integer.parseInt(parts[7]);
			mPayloadParentDocId = Integer.parseInt(parts[8]);
			// Field 9 is read as a bundle id or as subscription days, depending on the purchase
			// type parsed from field 3.
			if(mPurchaseType == PurchaseTag.PURCHASE_TYPE_BUNDLE)
				mPayloadBundleId = Integer.parseInt(parts[9]);
			else
				mPayloadAboDays = Integer.parseInt(parts[9]);
			mP4PProductId = URLDecoder.decode(parts[10], "utf-8");
			mPayloadPriceVal = Double.parseDouble(parts[11]);
			mPayloadCurrency = URLDecoder.decode(parts[12], "utf-8");
			mPayloadAppId = URLDecoder.decode(parts[13], "utf-8");
			mPayloadP4PSsoId = URLDecoder.decode(parts[14], "utf-8");
			mPayloadUdid = URLDecoder.decode(parts[15], "utf-8");
		}
	}

	/**
	 * Only another GooglePlayPurchaseTag can match, and type, document date and product id must
	 * agree. When this tag's parent group is zero or more, only parent groups are compared, so
	 * documents in groups 12 and 13 under parent 7 count as the same item.
	 */
	@Override
	public boolean isSamePurchaseItem(PurchaseTag other)
	{
		if(other==null || !(other instanceof GooglePlayPurchaseTag)) return false;

		if(mPurchaseType != other.mPurchaseType) return false;
		if(!mDocDate.equals(other.mDocDate)) return false;

		// compare parent group if set, else the group
		if(mPayloadParentGroupId < 0) {
			// The other tag's group is read through getGroupId, which for this class returns its
			// payload group id.
			if (mPayloadGroupId != other.getGroupId()) return false;
		}else{
			if(mPayloadParentGroupId != ((GooglePlayPurchaseTag) other).mPayloadParentGroupId) return  false;
		}

		if(!mP4PProductId.equals(other.mP4PProductId)) return false;
 
		return true;
	}

	public static GooglePlayPurchaseTag fromJson(String jsonStr)
	{
		try	{
			// A null or empty string leaves jo null, and the resulting exception, like any parse
			// failure, makes fromJson return null. A missing payload key yields an empty payload
			// whose first field fails Integer.parseInt, which also returns null.
			JSONObject jo = (jsonStr!=null && jsonStr.length()>0) ? new JSONObject(jsonStr) : null;

			final long purchaseTime = jo.optLong("purchaseTime");
			final String purchaseProductId = jo.optString("originalStoreProduct");
			final String googleToken = jo.optString(K_GP_TOKEN);
			final String transactionId = jo.optString("orderId");
			final String payload = jo.optString(K_PAYLOAD);

			// The false subscription flag passed here is replaced right after construction by one
			// derived from the parsed purchase type.
			GooglePlayPurchaseTag t = new GooglePlayPurchaseTag(purchaseTime, transactionId, googleToken, purchaseProductId, payload, false);

			//add subscription info for old purchase object
			t.mSubscription = t.getPurchaseType()==PurchaseTag.PURCHASE_TYPE_SUBSCRIPTION;

			return t;
		} catch(Throwable t1) {
			return null;
		}
	}

	/**
	 * Adds the token and the payload under the keys that fromJson reads back.
	 */
	@Override
	public JSONObject toJson()
			throws JSONException
	{
		JSONObject jo = super.toJson();
		jo.put(K_GP_TOKEN, mGooglePlaytoken);
		jo.put(K_PAYLOAD, mPayloadStr);
		return jo;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("GooglePlayPurchaseTag={");
		sb.append("Payload="+mPayloadStr);			
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Copies only the store-side identity and time; payload fields are untouched, and a null
	 * argument is ignored.
	 */
	public void updateFromPurchaseTag(PurchaseTag paymentPurchaseItem) {
		if (paymentPurchaseItem != null) {
			mGooglePlaytoken = paymentPurchaseItem.getGooglePlayToken();
			mTransactionId = paymentPurchaseItem.getTransactionId();
			mOriginalStoreProduct = paymentPurchaseItem.getOriginalStoreProductId();
			mPurchaseTime = paymentPurchaseItem.getPurchaseTime();
		}
	}

	@Override
	public int getDocId()
	{
		return mPayloadDocId;
	}

    @Override
    public int getBundleId() {
        return mPayloadBundleId;
    }
	
	@Override
	public int getGroupId()
	{
		return mPayloadGroupId;
	}
	
	/**
	 * A set SKU item's token takes precedence over the token stored on this tag.
	 */
	@Override
	public String getGooglePlayToken()
	{
		return mSkuItem!=null ? mSkuItem.getGooglePlayToken():mGooglePlaytoken;
	}

	public String toDeveloperPayloadString() {
		return mPayloadStr;
	}

	public String getPayloadP4PSsoId() {
		return mPayloadP4PSsoId;
	}

	public String getPayloadUDID() {
		return mPayloadUdid;
	}

	/**
	 * Falls back to the payload price when the base amount is null, or when it is empty and a
	 * payload price is known. An empty base amount with payload price 2.99 gives "2.99", while
	 * with NaN it stays empty.
	 */
	@Override
	public String getPriceAmount() {
		String amount = super.getPriceAmount();
		if (amount == null || (amount.length() == 0 && !Double.isNaN(mPayloadPriceVal))){
			return Double.toString(mPayloadPriceVal);
		} else {
			return amount;
		}
	}

	public String getPayloadAppID() {
		return mPayloadAppId;
	}

	@Override
	public boolean isLegacyPurchaseTag() {
		return false;
	}

	@Override
	public double getPriceValue() {
		double result = super.getPriceValue();
		if (result<0){
			result = mPayloadPriceVal;
		}
		return result;
	}

	/**
	 * A negative base value selects the payload days; bundle payloads never set them, so for
	 * bundles they stay 0.
	 */
	@Override
	public int getAboDays() {
		int result = super.getAboDays();
		if (result < 0){
			result = mPayloadAboDays;
		}
		return result;
	}

	@Override
	public int getAppBuildType() {
		return mPayloadAppBuildType;
	}

	@Override
	public String getPriceCurrency() {
		String result = super.getPriceCurrency();
		if(result == null || result.length() == 0)
			result = mPayloadCurrency;
		return result;
	}

	public String getSignature() {
		return mSignature;
	}

	/**
	 * Takes the first SKU of the purchase as the store product and keeps the purchase signature,
	 * the only place mSignature is set; a null purchase is ignored.
	 */
	public void updateFromPurchase(Purchase purchase) {
		if (purchase != null) {
			mGooglePlaytoken = purchase.getPurchaseToken();
			mTransactionId = purchase.getOrderId();
			mOriginalStoreProduct = purchase.getSkus().get(0);
			mPurchaseTime = purchase.getPurchaseTime();

			mSignature = purchase.getSignature();
		}
	}

	public int getPayloadVersion(){
		return  mPayloadVersion;
	}

	public int getPayloadAppVersionCode() {
		return  mPayloadAppVersionCode;
	}

	/**
	 * The end time is the app's current date on every call, not a stored value.
	 */
	@Override
	public long getEndTime() {
		return App.get().currDate().getTime();
	}
}

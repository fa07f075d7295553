/*
 * Holds one process-wide pay library in a static field, with static entry points that replace it,
 * configure it and forward calls to it. Each init method shuts down and drops the current instance
 * before building a new one; if the constructor throws, the field stays null and false is
 * returned. Subclasses supply purchasing, restoring, item loading and purchase tags. This base
 * keeps the subscription suffix setup: a JSON dictionary maps base skus to a version suffix, and a
 * regex strips that suffix off again.
 */
package com.obnomex.paylib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.IssueBundle;
import com.obnomex.p4p.model.PurchaseTag;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 *  interface class that contains platform specific payment code
 */
public abstract class BasePayLib {

    /**
     * Null until an init method succeeds; get then returns null and the static helpers return
     * false.
     */
    protected static BasePayLib singleton;
    /**
     * False when no library is set; the base feedPricesCsv also returns false, so only a subclass
     * that overrides it can accept prices.
     */
    public static boolean feedGooglePrices(String priceCsv){
        BasePayLib lib = get();
        if(lib!=null){
            return lib.feedPricesCsv(priceCsv);
        }
        return false;
    }

    /**
     * Key in the subscription config whose value replaces the suffix regex; it is removed after
     * reading, so isGoogleSubscription never counts it as a sku.
     */
    private static final String SUBS_DICTIONARY_REGEX_ID = "suffixesRegEx";
    public static BasePayLib get() {
        return singleton;
    }

    public static final String TAG = "PayLib";
    public static final boolean DBG = true;

    protected boolean mReplaceDotToCommaInPrice = true;
    /**
     * Matches a dot, "v" and one to three digits ending at a word boundary: "abo.monthly.v2"
     * yields "abo.monthly", while ".v1234" does not match.
     */
    protected String mSubsVersionSuffixRegex = "\\.v[0-9]{1,3}\\b";
    protected JSONObject mSubsPriceSuffixDictionary;
    protected Context mCtx;

    public static SkuMapping getSkuMapping(){
        return SkuItem.skuMapping;
    }

    protected BasePayLib(Context ctx) {
        this.mCtx = ctx;
    }

    public interface PayLibPurchaseListener {
        public void payLibPurchaseResult(String transactionIdentifier, SkuItem item, boolean success,
                                         Object platformPurchaseTag);
    }

    public interface PayLibItemDataListener {
        public void payLibItemDataLoaded(List<SkuItem> items);
    }

    public interface PayLibRestoreListener {
        public void onRestoreError();
        public void payLibRestoreFinished(boolean success, int items);
        public void payLibItemRestored(String item, String transactionIdentifier,
                                       Object platformPurchaseTag, String price, String priceCurrency,
                                       String orderId);
        public void payLibSubscriptionPeriodRestored(String item, String transactionIdentifier,
                                                     Object platformPurchaseTag,
                                                     String orderId, Date startDate, Date endDate,
                                                     String priceWithCurrencySymbol,
                                                     String token);
    }

    /**
     * Shutting down first releases the old library; a failed constructor leaves singleton null
     * rather than restoring the previous instance.
     */
    public static boolean initNoPayments(Context ctx){
        if(singleton!=null){
            singleton.shutdown();
            singleton = null;
        }
        try {
            singleton = new NoPayLib(ctx);
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "init NoPayLib Failed...", e);
        }
        return false;
    }

    /**
     * As initNoPayments, with the Google Play pay library, whose purchases are checked against the given key.
     */
    public static boolean initGooglePlay(Context ctx, String base64PublicKey){
        if(singleton!=null){
            singleton.shutdown();
            singleton = null;
        }
        try {
            singleton = new com.obnomex.paylib.googleplay.PayLibGooglePlayApi(ctx, base64PublicKey);
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "init PayLibGooglePlayApi Failed...", e);
        }
        return false;
    }

    /**
     * A parse failure is logged with the input and clears the mapping, so SkuItem then returns
     * skus unchanged.
     */
    public static void setDictionarySkuMapping(String skuMappingJsonStr){
        try{
            SkuItem.skuMapping = new DictionarySkuMapping(skuMappingJsonStr);
        }catch (Throwable t){
            Log.e(TAG,"setDictionarySkuMapping failed on skuMappingJsonStr: "+skuMappingJsonStr,t);
            SkuItem.skuMapping = null;
        }
    }

    public static final String NULL_ACCOUNT_UID = "NULL_ACCOUNT_UID";
    /**
     * Without an account concept, every caller gets the NULL_ACCOUNT_UID constant unless a
     * subclass overrides this.
     */
    public synchronized String getCurrentUserId() {
        return NULL_ACCOUNT_UID;
    };

    public abstract PurchaseTag createNewPurchaseTag(IssueBundle iss);
    public abstract PurchaseTag createNewPurchaseTag(AboProduct prd, Issue iss);
    public abstract PurchaseTag createPurchaseTagFromJson(String in);

    /**
     * No upgrade support here, so this returns null; the PurchaseTag overload below delegates here
     * with a null listener.
     */
    public String upgradeItem(
            Activity host, PayLibPurchaseListener listener, SkuItem item,
            Object oldProdInfo, Object newProdInfo) {
        return null;
    }

    public abstract void loadItemData(
            PayLibItemDataListener callback, List<String> sku, String devPayload);

    public abstract void shutdown();


    protected boolean feedPricesCsv(String priceCsv) {
        return false;
    }

    /**
     * True only when a dictionary was loaded and holds the name as a key.
     */
    public boolean isGoogleSubscription(String trialingResourceName) {
        if (mSubsPriceSuffixDictionary != null) {
            return mSubsPriceSuffixDictionary.has(trialingResourceName);
        }
        return false;
    }

    /**
     * If the JSON does not parse, the assignment never happens, so the previous dictionary and
     * regex stay in place and false is returned.
     */
    protected boolean setSubsConfigJson(String json) {
        try {
            mSubsPriceSuffixDictionary = new JSONObject(json);
            if (mSubsPriceSuffixDictionary.has(SUBS_DICTIONARY_REGEX_ID)) {
                mSubsVersionSuffixRegex =
                        mSubsPriceSuffixDictionary.getString(SUBS_DICTIONARY_REGEX_ID);
                mSubsPriceSuffixDictionary.remove(SUBS_DICTIONARY_REGEX_ID);
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Removes only the first regex match, e.g. "news.yearly.v3" becomes "news.yearly"; a null
     * regex returns the id as given.
     */
    protected String getGoogleSubscriptionBaseSku(String resSubscriptionId) {
        if (mSubsVersionSuffixRegex != null) {
            resSubscriptionId = resSubscriptionId.replaceFirst(mSubsVersionSuffixRegex, "");
        }
        return resSubscriptionId;
    }

    /**
     * Inverse of getGoogleSubscriptionBaseSku: with {"news.yearly":".v3"}, "news.yearly" becomes
     * "news.yearly.v3"; unknown skus or no dictionary return the input.
     */
    protected String getGoogleSubscriptionVersionedSku(String baseSubs) {
        if (mSubsPriceSuffixDictionary != null) {
            String suffix = mSubsPriceSuffixDictionary.optString(baseSubs, null);
            if (suffix != null) {
                baseSubs = baseSubs + suffix;
            }
        }
        return baseSubs;
    }

    public void setReplaceDotToCommaInPrice(boolean replaceWithComma) {
        this.mReplaceDotToCommaInPrice = replaceWithComma;
    }

    public abstract boolean restoreManagedItems();

    public boolean consumeAllPurchases() {
        return false;
    }

    public boolean consumePurchases(List<PurchaseTag> purchaseResList) {
        return false;
    }
    public boolean consumePurchases(Set<String> keyValueSet) {
        return false;
    }


    /**
     * Reads the field directly; no library or null input gives false, otherwise the parse result.
     */
    public static boolean setGoogleSubsConfig(String subsIdJsonDict) {
        BasePayLib lib = singleton;
        if (lib != null && subsIdJsonDict != null) {
            return lib.setSubsConfigJson(subsIdJsonDict);
        }
        return false;
    }

    public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data){
        return false;
    }

    public abstract boolean usesPaymentValidation();

    public abstract  String purchaseItem(Activity host, SkuItem item, PurchaseTag currentTag);


    public String upgradeItem(Activity host, SkuItem item,
               PurchaseTag oldTag, PurchaseTag newTag){
        return upgradeItem(host, null, item, oldTag, newTag);
    }

    public abstract String purchaseItem(Activity host, PayLibPurchaseListener callback,
                                        SkuItem item, Object platformPurchaseTag);

}

/*
 * Represents one purchased access right, either a single document or a subscription, and converts
 * it to and from a flat JSON object whose keys are the K_ constants. The JSON constructor reads
 * every field and parses the start and end dates with a shared formatter; toJson writes the same
 * keys back, so the two must change together when a key is added. containsDate decides whether the
 * right covers a moment. equals and hashCode identify a purchase by product, group, document,
 * type, days, platform and dates. hasMoreDetailedDataThan compares two records of the same
 * purchase, and setSynchronizedWithData replaces the dates, days and order id and marks the item
 * synchronised.
 */
package com.obnomex.p4p.policies.access;

import com.obnomex.p4p.model.AboProduct;
import com.obnomex.util.SimpleGMTDateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessItem {
    public static final String TAG = "P4PLib2";

    /**
     * Kinds of access; each one maps to one of the K_TYPE_ strings in the JSON constructor and in
     * toJson.
     */
    public enum TYPE {
        SINGLE, ABO, PRINT_ABO
    }

    /**
     * JSON key names. Renaming any of them makes JSON written under the old name unreadable,
     * because the constructor fetches required keys with get methods that throw when the key is
     * missing.
     */
    public static final String K_TYPE = "type";
    public static final String K_TYPE_SINGLE = "single";
    public static final String K_TYPE_ABO = "abo";
    public static final String K_TYPE_PRINT = "printAbo";

    public static final String K_ABO_DAYS = "days";
    public static final String K_ABO_START_DATE = "dStart";
    public static final String K_ABO_END_DATE = "dEnd";

    public static final String K_IS_SYNCED_TO_P4P = "sync";
    public static final String K_PRODUCT_SUBSCRIPTION_PERIOD = "subscriptionPeriod";
    public static final String K_ORDER_ID = "orderId";
    public static final String K_GP_TOKEN = "gpToken";
    public static final String K_ORIGINAL_STORE_PRODUCT = "orygProd";
    public static final String K_PLATFORM = "sys";
    public static final String K_PRODUCT_ID = "pId";
    public static final String K_GROUP_ID = "gId";
    public static final String K_DOC_ID = "dId";
    public static final String K_PRICE_VAL = "pval";
    public static final String K_PRICE_CURRENCY = "pcurr";

    public static final String K_RESTORED_VIA_STORE = "restoredViaStore";

    public static final String K_AUTORENEWAL = "autoRenewal";

    public static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Shared formatter for start and end dates. SimpleDateFormat is not thread-safe, so every
     * parse and format in this class locks on SDF.
     */
    private static SimpleDateFormat SDF = new SimpleGMTDateFormat(DATE_FORMAT);

    /**
     * The object this item was read from, or an empty object from the no-arg constructor; toJson
     * builds a fresh object instead of returning this one.
     */
    protected JSONObject mJson;

    /**
     * volatile so that a flag written through setSynchronized on one thread is seen by readers on
     * other threads without locking.
     */
    protected volatile boolean mSync;
    protected TYPE mType;
    protected int mProductSubscriptionPeriod;
    protected int mDays;
    protected String mProductId;
    protected int mGroupId;
    protected int mIssueId;
    protected String mOrderId;
    protected String mGpToken;
    protected String mOriginalStoreProduct;
    protected String mPlatform;
    /**
     * Double.NaN marks an unknown price; getPriceAmountStr, toJson and hasMoreDetailedDataThan all
     * test for it with Double.isNaN.
     */
    protected double mPriceVal;
    protected String mPriceCurrency;

    protected boolean mIsRestoredViaStore = false;
    protected boolean mIsAutoRenewal = false;

    protected Date mStartDate;
    /**
     * Cached text of mStartDate; null means getStartDateStr must format it again. mEndDateStr
     * works the same way for the end date.
     */
    protected String mStartDateStr;
    protected Date mEndDate;
    protected String mEndDateStr;

    /**
     * Starts an item with no data: the price is unknown (NaN), the document id is -1 and the JSON
     * is empty, while the other ints stay 0 and the references stay null.
     */
    protected AccessItem() {
        mPriceVal = Double.NaN;
        mIssueId = -1;
        mJson = new JSONObject();
    }

    /**
     * Reads an item from JSON. The keys sync, type, subscriptionPeriod, days, pId, gId and dId are
     * required and throw JSONException when missing or of the wrong kind; all other keys are
     * optional. A date string that does not match yyyy-MM-dd throws ParseException.
     */
    protected AccessItem(JSONObject json) throws ParseException, JSONException {
        mJson = json;

        mSync = mJson.getBoolean(K_IS_SYNCED_TO_P4P);

        String typeStr = mJson.getString(K_TYPE);
        // A type string that matches none of the three constants leaves mType null.
        if (typeStr.equals(K_TYPE_SINGLE)) {
            mType = TYPE.SINGLE;
        } else if (typeStr.equals(K_TYPE_ABO)) {
            mType = TYPE.ABO;
        } else if (typeStr.equals(K_TYPE_PRINT)) {
            mType = TYPE.PRINT_ABO;
        }
        mProductSubscriptionPeriod = mJson.getInt(K_PRODUCT_SUBSCRIPTION_PERIOD);
        mDays = mJson.getInt(K_ABO_DAYS);
        // optString without a default yields an empty string for a missing key, whereas the order
        // id and token below default to null.
        mPlatform = mJson.optString(K_PLATFORM);

        // The raw strings are kept in mStartDateStr and mEndDateStr, so the getters return them
        // exactly as stored rather than reformatting the parsed dates.
        synchronized (SDF) {
            mStartDateStr = mJson.optString(K_ABO_START_DATE, null);
            if (mStartDateStr != null) {
                mStartDate = SDF.parse(mStartDateStr);
            }
            mEndDateStr = mJson.optString(K_ABO_END_DATE, null);
            if (mEndDateStr != null) {
                mEndDate = SDF.parse(mEndDateStr);
            }
        }
        mProductId = mJson.getString(K_PRODUCT_ID);
        mGroupId = mJson.getInt(K_GROUP_ID);
        mIssueId = mJson.getInt(K_DOC_ID);
        mOrderId = mJson.optString(K_ORDER_ID, null);
        mGpToken = mJson.optString(K_GP_TOKEN, null);
        mOriginalStoreProduct = mJson.optString(K_ORIGINAL_STORE_PRODUCT);
        // A missing or non-numeric price becomes NaN, the same marker the no-arg constructor uses.
        mPriceVal = mJson.optDouble(K_PRICE_VAL, Double.NaN);
        mPriceCurrency = mJson.optString(K_PRICE_CURRENCY, null);

        // optional keys, false when missing
        mIsRestoredViaStore = mJson.optBoolean(K_RESTORED_VIA_STORE, false);
        mIsAutoRenewal = mJson.optBoolean(K_AUTORENEWAL, false);
    }

    /**
     * For PRINT_ABO items the date is ignored and the answer comes from PrintAboValidator.
     * Otherwise the item covers a half-open range, from the start date inclusive to the end date
     * exclusive: a date equal to mStartDate passes and a date equal to mEndDate fails. A missing
     * start date never matches, and a missing end date leaves the range open-ended.
     */
    public boolean containsDate(Date date) {
        if (mType == TYPE.PRINT_ABO){
            return PrintAboValidator.isValid(this);
        } else {
            boolean ge = mStartDate != null && !date.before(mStartDate);
            boolean le = mEndDate == null || date.before(mEndDate);
            return ge && le;
        }
    }




    /**
     * Two items are equal when type, days, product, group, document, platform and both dates
     * match. Sync state, order id, token and price are not compared, so a synchronised record and
     * an unsynchronised record of the same purchase are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AccessItem that = (AccessItem) o;

        if (mIssueId != that.mIssueId) return false;
        if (mGroupId != that.mGroupId) return false;
        if (mType != that.mType) return false;
        if (mDays != that.mDays) return false;
        if (mProductId != null ? !mProductId.equals(that.mProductId) : that.mProductId != null)
            return false;
        if (mPlatform != null ? !mPlatform.equals(that.mPlatform) : that.mPlatform != null)
            return false;
        if (mStartDate != null ? !mStartDate.equals(that.mStartDate) : that.mStartDate != null)
            return false;
        return mEndDate != null ? mEndDate.equals(that.mEndDate) : that.mEndDate == null;
    }

    /**
     * Hashes exactly the fields that equals compares, which keeps the two consistent for sets and
     * maps.
     */
    @Override
    public int hashCode() {
        return Objects.hash(mType, mDays, mProductId, mGroupId, mIssueId, mPlatform, mStartDate, mEndDate);
    }

    public int getDays() {
        return mDays;
    }

    public int getDocId() {
        return mIssueId;
    }

    public Date getEndDate() {
        return mEndDate;
    }

    /**
     * Formats mEndDate on first request and caches the text; setSynchronizedWithData clears the
     * cache so that a new date is formatted on the next call.
     */
    public String getEndDateStr() {
        if (mEndDateStr == null && mEndDate != null) {
            synchronized (SDF) {
                mEndDateStr = SDF.format(mEndDate);
            }
        }
        return mEndDateStr;
    }

    public String getGpToken() {
        return mGpToken;
    }

    public int getGroupId() {
        return mGroupId;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getOriginalStoreProduct() {
        return mOriginalStoreProduct;
    }

    public String getPlatform() {
        return mPlatform;
    }

    public double getPriceAmount() {
        return mPriceVal;
    }

    /**
     * Returns null for an unknown price, otherwise Double.toString; for example, 2.99 gives
     * "2.99".
     */
    public String getPriceAmountStr() {
        return (!Double.isNaN(getPriceAmount()))?Double.toString(getPriceAmount()):null;
    }

    public String getPriceCurrency() {
        return mPriceCurrency;
    }

    public String getProductId() {
        return mProductId;
    }

    public int getProductSubscriptionPeriod() {
        return mProductSubscriptionPeriod;
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public String getStartDateStr() {
        if (mStartDateStr == null && mStartDate != null) {
            synchronized (SDF) {
                mStartDateStr = SDF.format(mStartDate);
            }
        }
        return mStartDateStr;
    }

    public TYPE getType() {
        return mType;
    }

    /**
     * Counts the fields that this item has and other lacks: order id, token, price amount and
     * price currency. An order id of "RESTORED" on other counts as lacking. A single field is
     * enough, so if this has a price and other has none, the result is true even when other has an
     * order id that this lacks; both directions can therefore be true at once.
     */
    public boolean hasMoreDetailedDataThan(AccessItem other) {
        int moreDetailedDataCounter = 0;
        if ((getOrderId() != null) && ((other.getOrderId() == null) || (other.getOrderId().equals("RESTORED")))) {
            moreDetailedDataCounter++;
        }
        if ((getGpToken() != null) && (other.getGpToken() == null)) {
            moreDetailedDataCounter++;
        }
        if (!Double.isNaN(getPriceAmount()) && (Double.isNaN(other.getPriceAmount()))) {
            moreDetailedDataCounter++;
        }
        if ((getPriceCurrency() != null) && (other.getPriceCurrency() == null)) {
            moreDetailedDataCounter++;
        }
        return (moreDetailedDataCounter > 0);
    }

    public boolean isAbo() {
        return getType() == TYPE.ABO;
    }

    public boolean isAutoRenewal() {
        return mIsAutoRenewal;
    }

    public boolean isCoupon() {
        // Decided by AboProduct from the product id alone; isProbeAbo below works the same way.
        return AboProduct.productIdIsCoupon(getProductId());
    }

    public boolean isProbeAbo() {
        return AboProduct.productIdIsProbeAbo(getProductId());
    }

    public boolean isRestoredViaStore() {
        return mIsRestoredViaStore;
    }

    public boolean isSingleDoc() {
        return getType() == TYPE.SINGLE;
    }

    public boolean isSynchronized() {
        return mSync;
    }

    public void setSynchronized(boolean isSync) {
        mSync = isSync;
    }

    /**
     * Replaces dates, days and order id in one call and marks the item synchronised. The cached
     * strings must be cleared because the getters only format when the cache is null; otherwise
     * they would keep returning the old dates.
     */
    public void setSynchronizedWithData(Date startDate, Date endDate, int days, String orderId) {
        mStartDate = startDate;
        mStartDateStr = null;
        mEndDate = endDate;
        mEndDateStr = null;
        mDays = days;
        mOrderId = orderId;
        mSync = true;
    }

    /**
     * Writes the same keys that the JSON constructor reads, formatting the dates fresh from the
     * Date fields rather than from the cached strings. org.json drops a key whose value is null,
     * so a null order id or token is left out, and the price keys are skipped while the price is
     * unknown. mType must be set, because the switch reads it.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put(K_IS_SYNCED_TO_P4P, mSync);
        switch (mType) {
            case ABO:
                json.put(K_TYPE, K_TYPE_ABO);
                break;
            case SINGLE:
                json.put(K_TYPE, K_TYPE_SINGLE);
                break;
            case PRINT_ABO:
                json.put(K_TYPE, K_TYPE_PRINT);
                break;
        }
        json.put(K_PRODUCT_SUBSCRIPTION_PERIOD, mProductSubscriptionPeriod);
        json.put(K_ABO_DAYS, mDays);

        synchronized (SDF) {
            if (mStartDate != null) {
                json.put(K_ABO_START_DATE, SDF.format(mStartDate));
            }
            if (mEndDate != null) {
                json.put(K_ABO_END_DATE, SDF.format(mEndDate));
            }
        }

        json.put(K_PRODUCT_ID, mProductId);
        json.put(K_GROUP_ID, mGroupId);
        json.put(K_DOC_ID, mIssueId);
        json.put(K_PLATFORM, mPlatform);
        json.put(K_ORDER_ID, mOrderId);
        json.put(K_GP_TOKEN, mGpToken);
        json.put(K_ORIGINAL_STORE_PRODUCT, mOriginalStoreProduct);
        if (!Double.isNaN(mPriceVal)) {
            json.put(K_PRICE_VAL, mPriceVal);
        }
        if (mPriceCurrency != null) {
            json.put(K_PRICE_CURRENCY, mPriceCurrency);
        }

        json.put(K_RESTORED_VIA_STORE, mIsRestoredViaStore);
        json.put(K_AUTORENEWAL, mIsAutoRenewal);

        return json;
    }

    /**
     * Lists every field except mJson and the cached date strings.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AccessItem{");
        sb.append("mSync=").append(mSync);
        sb.append(", mType=").append(mType);
        sb.append(", mProductSubscriptionPeriod=").append(mProductSubscriptionPeriod);
        sb.append(", mDays=").append(mDays);
        sb.append(", mProductId='").append(mProductId).append('\'');
        sb.append(", mGroupId=").append(mGroupId);
        sb.append(", mIssueId=").append(mIssueId);
        sb.append(", mOrderId='").append(mOrderId).append('\'');
        sb.append(", mGpToken='").append(mGpToken).append('\'');
        sb.append(", mOriginalStoreProduct='").append(mOriginalStoreProduct).append('\'');
        sb.append(", mPlatform='").append(mPlatform).append('\'');
        sb.append(", mPriceVal=").append(mPriceVal);
        sb.append(", mPriceCurrency='").append(mPriceCurrency).append('\'');
        sb.append(", mStartDate=").append(mStartDate);
        sb.append(", mEndDate=").append(mEndDate);
        sb.append(", mIsRestoredViaStore=").append(mIsRestoredViaStore);
        sb.append(", mIsAutoRenewal=").append(mIsAutoRenewal);
        sb.append('}');
        return sb.toString();
    }
}

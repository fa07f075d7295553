/*
 * Carries one store item: its sku in app and store form, price text with parsed value and
 * currency, title, description, type and purchase data. Usually only one sku form is set at first;
 * getName and getStoreSku fill in the other through the static skuMapping and cache it. The price
 * setters parse the display text with CurrencyUtil, and one falls back to the store's currency and
 * micro-unit amount.
 */
package com.obnomex.paylib;

import com.obnomex.util.CurrencyUtil;

/**
 * bean to transport an SKU
 */
public class SkuItem {

    public enum SkuItemType {
        CONSUMABLE, ENTITLED, SUBSCRIPTION
    }

    public static final String UNKNOWN_PRICE = "--";
    public static final String UNKNOWN_TITLE = "--";
    public static final String UNKNOWN_DESC = "--";
    /**
     * Shared by all items and set by BasePayLib.setDictionarySkuMapping; when null, the sku
     * getters return the other form unchanged.
     */
    static SkuMapping skuMapping;
    /** this fields hold some freely usable object */
    protected Object mObject;
    protected String mSKU;
    protected String mPrice = UNKNOWN_PRICE;
    protected double mPriceVal;
    protected String mOriginalStoreProductId;
    protected String mCurrencyCode;
    protected String mCurrencySign;
    protected String mTitle;
    protected String mDescription;
    protected boolean mPurchased = false;
    protected SkuItemType mItemType;
    protected String mTransactionId;
    protected String mGooglePlayToken;
    protected String mStoreSku;

    /**
     * skuMapped marks the given sku as a store sku; only that field is set, and the other form is
     * derived on first request.
     */
    public SkuItem(String sku, SkuItemType itemType, boolean skuMapped) {
        if(skuMapped){
            this.mStoreSku = sku;
        }else{
            this.mSKU = sku;
        }
        this.mItemType = itemType;
    }

    /**
     * An item as the store describes it: the sku is a store sku (as with skuMapped set), and the
     * item type stays unset.
     */
    public SkuItem(String storeSku, String title, String description, String price) {
        this(storeSku, null, true);
        this.mTitle = title;
        this.mDescription = description;
        setPrice(price);
    }

    /**
     * Switches only between ENTITLED and CONSUMABLE; a SUBSCRIPTION or unset type stays as it is.
     */
    public void setConsumable(boolean consumable) {
        if (consumable) {
            if (mItemType == SkuItemType.ENTITLED) {
                this.mItemType = SkuItemType.CONSUMABLE;
            }
        } else {
            if (mItemType == SkuItemType.CONSUMABLE) {
                this.mItemType = SkuItemType.ENTITLED;
            }
        }
    }

    public void setPurchased(boolean purchased) {
        this.mPurchased = purchased;
    }

    public void setName(String ean) {
        this.mSKU = ean;

    }

    public void setDescription(String desc) {
        this.mDescription = desc;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * The raw text is always kept; when CurrencyUtil cannot parse it, the previous value and
     * currency fields stay unchanged.
     */
    public void setPrice(String priceText) {
        this.mPrice = priceText;
        CurrencyUtil.Price pricePair = CurrencyUtil.parsePriceWithSymbol(priceText);
        if (pricePair != null) {
            this.mPriceVal = pricePair.value;
            this.mCurrencySign = pricePair.currencySign;
            this.mCurrencyCode = pricePair.currencyCode;
        }
    }

    /**
     * If parsing fails or yields currency code "---", the store data is used instead: currency
     * becomes both code and sign, and the amount is in micro units, so "2490000" becomes 2.49; an
     * unparsable amount gives 0.
     */
    public void setPrice(String price, String currency, String priceamountMicroUnit) {
        this.mPrice = price;

        CurrencyUtil.Price pricePair = CurrencyUtil.parsePriceWithSymbol(price);

        if (pricePair != null) {
            this.mPriceVal = pricePair.value;
            this.mCurrencySign = pricePair.currencySign;
            this.mCurrencyCode = pricePair.currencyCode;
        }

        if (pricePair == null || this.mCurrencyCode.equals("---")) {
            this.mCurrencyCode = currency;
            this.mCurrencySign = currency;
            try {
                this.mPriceVal = Double.parseDouble(priceamountMicroUnit) / 1000000.0d;
            } catch (Throwable thr) {
                this.mPriceVal = 0d;
            }
        }
    }

    /**
     * Skips parsing; the same currency string serves as both code and sign.
     */
    public void setPriceParsed(String priceText, String currency, double priceVal) {
        this.mPrice = priceText;
        this.mCurrencyCode = currency;
        this.mCurrencySign = currency;
        this.mPriceVal = priceVal;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public String getCurrencySign() {
        return mCurrencySign;
    }

    /**
     * Maps the store sku and caches the result in mSKU; with no mapping the store sku is returned
     * uncached, so a mapping set later is still applied.
     */
    public String getName() {
        if(mSKU==null){
            if(skuMapping!=null) return mSKU = skuMapping.mapToPlatformSku(mStoreSku);
            return mStoreSku;
        }
        return mSKU;
    }

    public double getPriceVal() {
        return mPriceVal;
    }

    public boolean isPurchased() {
        return this.mPurchased;
    }

    public SkuItemType getItemType() {
        return mItemType;
    }

    public String getPrice() {
        return mPrice;
    }

    @Override
    public String toString() {
        return "SkuItem{" + "mSKU='" + mSKU + '\'' + ", mPrice='" + mPrice + '\'' +
                ", mCurrencyCode='" + mCurrencyCode + '\'' + ", mPriceVal=" + mPriceVal +
                ", mOriginalStoreProductId='" + mOriginalStoreProductId + '\'' +
                ", mStoreSku='" + mStoreSku + '\'' + '}';
    }

    /**
     * The store sku, original store product id and Play token are not copied; the copy's store sku
     * is derived from mSKU when requested.
     */
    public SkuItem(SkuItem copy) {
        this.mCurrencyCode = copy.mCurrencyCode;
        this.mCurrencySign = copy.mCurrencySign;
        this.mDescription = copy.mDescription;
        this.mItemType = copy.mItemType;
        this.mPrice = copy.mPrice;
        this.mPriceVal = copy.mPriceVal;
        this.mPurchased = copy.mPurchased;
        this.mSKU = copy.mSKU;
        this.mTitle = copy.mTitle;
        this.mTransactionId = copy.mTransactionId;
        this.mObject = copy.mObject;
    }

    public void setTransactionId(String transactionId) {
        this.mTransactionId = transactionId;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public void setGooglePlayToken(String token) {
        this.mGooglePlayToken = token;
    }

    public String getGooglePlayToken() {
        return mGooglePlayToken;
    }

    public void setItemType(SkuItemType itemType) {
        this.mItemType = itemType;
    }

    public Object getObject() {
        return mObject;
    }

    public void setObject(Object platformProduct) {
        this.mObject = platformProduct;

    }

    public void setOriginalStoreProductId(String originalStoreProductId){
        this.mOriginalStoreProductId = originalStoreProductId;
    }

    public String getOriginalStoreProductId() {
        return mOriginalStoreProductId;
    }

    /**
     * Mirror of getName: derives the store form from mSKU, caching it only when a mapping exists.
     */
    public String getStoreSku(){
        if(mStoreSku==null){
            if(skuMapping!=null) return mStoreSku = skuMapping.mapToStoreSku(mSKU);
            return mSKU;
        }
        return mStoreSku;
    }

}

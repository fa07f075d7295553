package com.obnomex.p4p.policies.access;

import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.paylib.BasePayLib;
import com.obnomex.util.SimpleGMTDateFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds a new AccessModel: from a copy of the current one (AccessModel.modify()), from the saved
 * JSON, from store purchases, print abo checks and items granted by the P4P payments server.
 * buildAndUpdate first lets the policy's P4PSyncProtocol sync the unsynced items, then makes the
 * result the policy's model, saves it and posts "evDocAccessUpdated".
 */
public class AccessModelBuilder {
    public static final long DAY_MS = 24 * 60 * 60 * 1000L;

    protected List<AccessItem> mItems = new ArrayList<>();
    protected List<PurchaseTag> mPurchaseTags = new ArrayList<>();
    protected List<PurchaseTag> mPendingPurchaseTags = new ArrayList<>();
    protected JSONObject mP4PRestore = new JSONObject();

    public AccessModelBuilder() {
    }

    public AccessModelBuilder copy(AccessModel model) {
        mItems = new ArrayList<>(model.mItems);
        mPurchaseTags = new ArrayList<>(model.mPurchaseTags);
        mPendingPurchaseTags = new ArrayList<>(model.mPendingPurchaseTags);
        mP4PRestore = model.mP4PRestore;
        return this;
    }

    /**
     * Reads what AccessModel.toJson writes. Purchase tags are read back by the pay library; an
     * entry it cannot read is left out.
     */
    public AccessModelBuilder loadFromJson(JSONObject json) throws Exception {
        mItems.clear();
        JSONArray items = json.optJSONArray(AccessModel.K_ITEMS);
        for (int i = 0; items != null && i < items.length(); i++)
            mItems.add(new AccessItem(items.getJSONObject(i)));
        mPurchaseTags = readTags(json.optJSONArray(AccessModel.K_PURCHASE_TAGS));
        mPendingPurchaseTags = readTags(json.optJSONArray(AccessModel.K_PENDING_PURCHASE_TAGS));
        JSONObject restore = json.optJSONObject(AccessModel.K_P4P_RESTORE);
        mP4PRestore = restore != null ? restore : new JSONObject();
        return this;
    }

    private static List<PurchaseTag> readTags(JSONArray arr) {
        List<PurchaseTag> tags = new ArrayList<>();
        BasePayLib lib = BasePayLib.get();
        for (int i = 0; arr != null && lib != null && i < arr.length(); i++) {
            try {
                PurchaseTag tag = lib.createPurchaseTagFromJson(arr.getString(i));
                if (tag != null)
                    tags.add(tag);
            } catch (Throwable t) {
                App.log(AccessModel.TAG, "unreadable purchase tag", t);
            }
        }
        return tags;
    }

    public List<AccessItem> getItems() {
        return mItems;
    }

    /**
     * Adds the unsynced access item of a store purchase (and keeps its tag). A subscription covers
     * its days from the purchase time; a single issue covers the release day.
     */
    public AccessItem add(PurchaseTag tag) {
        try {
            JSONObject j = new JSONObject();
            boolean abo = tag.isSubscription() || tag.getAboDays() > 0;
            Date start;
            Date end;
            int days;
            if (abo) {
                start = new Date(tag.getPurchaseTime());
                days = tag.getAboDays();
                end = new Date(tag.getPurchaseTime() + days * DAY_MS);
            } else {
                start = tag.getDocDate();
                days = 1;
                end = new Date(start.getTime() + DAY_MS);
            }
            AboProduct product = tag.getAboProduct();
            j.put(AccessItem.K_IS_SYNCED_TO_P4P, false);
            j.put(AccessItem.K_TYPE, abo ? AccessItem.K_TYPE_ABO : AccessItem.K_TYPE_SINGLE);
            j.put(AccessItem.K_PRODUCT_SUBSCRIPTION_PERIOD, product != null ? product.getSubscribtionPeriod() : 0);
            j.put(AccessItem.K_ABO_DAYS, days);
            j.put(AccessItem.K_ABO_START_DATE, format(start));
            j.put(AccessItem.K_ABO_END_DATE, format(end));
            j.put(AccessItem.K_PRODUCT_ID, tag.getP4PProductId());
            j.put(AccessItem.K_GROUP_ID, tag.getGroupId());
            j.put(AccessItem.K_DOC_ID, abo ? -1 : tag.getDocId());
            j.put(AccessItem.K_PLATFORM, AccessModel.RESTORED_PURCHASE_TAG_PLATFORM);
            j.put(AccessItem.K_ORDER_ID, tag.getTransactionId());
            j.put(AccessItem.K_GP_TOKEN, tag.getGooglePlayToken());
            j.put(AccessItem.K_ORIGINAL_STORE_PRODUCT, tag.getOriginalStoreProductId());
            if (!Double.isNaN(tag.getPriceValue()))
                j.put(AccessItem.K_PRICE_VAL, tag.getPriceValue());
            if (tag.getPriceCurrency() != null)
                j.put(AccessItem.K_PRICE_CURRENCY, tag.getPriceCurrency());
            AccessItem item = new AccessItem(j);
            mItems.remove(item);
            mItems.add(item);
            mPendingPurchaseTags.remove(tag);
            if (!mPurchaseTags.contains(tag))
                mPurchaseTags.add(tag);
            return item;
        } catch (Throwable t) {
            throw new IllegalArgumentException("purchase tag gives no access item: " + tag, t);
        }
    }

    /**
     * Adds an item the P4P payments server granted (coupon, trial abo, free issue, restore):
     * {productId, groupId, docId, type ("single"|"abo"|"printAbo"), dStart, dEnd, days, orderId,
     * subscriptionPeriod}. It is synchronized, as it comes from P4P. An equal item is replaced.
     */
    public AccessItem addP4PItem(JSONObject payment) throws Exception {
        JSONObject j = new JSONObject();
        j.put(AccessItem.K_IS_SYNCED_TO_P4P, true);
        j.put(AccessItem.K_TYPE, payment.optString("type", AccessItem.K_TYPE_SINGLE));
        j.put(AccessItem.K_PRODUCT_SUBSCRIPTION_PERIOD, payment.optInt("subscriptionPeriod", 0));
        j.put(AccessItem.K_ABO_DAYS, payment.optInt("days", 0));
        j.put(AccessItem.K_ABO_START_DATE, payment.getString("dStart"));
        if (payment.has("dEnd"))
            j.put(AccessItem.K_ABO_END_DATE, payment.getString("dEnd"));
        j.put(AccessItem.K_PRODUCT_ID, payment.getString("productId"));
        j.put(AccessItem.K_GROUP_ID, payment.getInt("groupId"));
        j.put(AccessItem.K_DOC_ID, payment.optInt("docId", -1));
        j.put(AccessItem.K_PLATFORM, payment.optString("sys", AccessModel.RESTORED_PURCHASE_TAG_PLATFORM));
        if (payment.has("orderId"))
            j.put(AccessItem.K_ORDER_ID, payment.getString("orderId"));
        AccessItem item = new AccessItem(j);
        mItems.remove(item);
        mItems.add(item);
        return item;
    }

    /**
     * A print abo that its server confirmed: its item (start = the check date) replaces the one of
     * the same code, plz and group.
     */
    public AccessItem add(PrintAboValidator validator) {
        if (validator.getState() != PrintAboValidator.STATE.VALID || validator.getGroup() == null)
            return null;
        try {
            String productId = PrintAboValidator.genPrintAboProductId(validator.getCode(), validator.getPlz(),
                    validator.getGroup().getGroupId());
            remove(productId);
            JSONObject j = new JSONObject();
            j.put(AccessItem.K_IS_SYNCED_TO_P4P, true);
            j.put(AccessItem.K_TYPE, AccessItem.K_TYPE_PRINT);
            j.put(AccessItem.K_PRODUCT_SUBSCRIPTION_PERIOD, 0);
            j.put(AccessItem.K_ABO_DAYS, 0);
            j.put(AccessItem.K_ABO_START_DATE, format(validator.getValidationDate()));
            j.put(AccessItem.K_PRODUCT_ID, productId);
            j.put(AccessItem.K_GROUP_ID, validator.getGroup().getGroupId());
            j.put(AccessItem.K_DOC_ID, -1);
            j.put(AccessItem.K_PLATFORM, AccessModel.RESTORED_PURCHASE_TAG_PLATFORM);
            AccessItem item = new AccessItem(j);
            mItems.add(item);
            return item;
        } catch (Throwable t) {
            App.log(AccessModel.TAG, "print abo item failed", t);
            return null;
        }
    }

    public AccessModelBuilder remove(PrintAboValidator validator) {
        if (validator.getGroup() != null)
            remove(PrintAboValidator.genPrintAboProductId(validator.getCode(), validator.getPlz(),
                    validator.getGroup().getGroupId()));
        return this;
    }

    public AccessModelBuilder remove(String productId) {
        for (int i = mItems.size() - 1; i >= 0; i--) {
            if (mItems.get(i).getProductId().equalsIgnoreCase(productId))
                mItems.remove(i);
        }
        return this;
    }

    public AccessModelBuilder addPendingPurchaseTag(PurchaseTag tag) {
        if (!mPendingPurchaseTags.contains(tag))
            mPendingPurchaseTags.add(tag);
        return this;
    }

    public AccessModelBuilder removePendingPurchaseTag(PurchaseTag tag) {
        mPendingPurchaseTags.remove(tag);
        return this;
    }

    public AccessModelBuilder setP4PRestore(JSONObject restore) {
        mP4PRestore = restore;
        return this;
    }

    private static String format(Date date) {
        SimpleDateFormat sdf = new SimpleGMTDateFormat(AccessItem.DATE_FORMAT);
        return sdf.format(date);
    }

    public AccessModel build() {
        return new AccessModel(new ArrayList<>(mItems), new ArrayList<>(mPurchaseTags),
                new ArrayList<>(mPendingPurchaseTags), mP4PRestore);
    }

    /**
     * Syncs the unsynced items with P4P (an item the protocol syncs replaces the old one), then
     * makes the model current, saves it and posts "evDocAccessUpdated".
     */
    public AccessModel buildAndUpdate() {
        AccessPolicy policy = App.get().getAccessPolicy();
        P4PSyncProtocol protocol = policy.getP4PSyncProtocol();
        for (AccessItem item : new ArrayList<>(mItems)) {
            if (!item.isSynchronized() && item.getType() != AccessItem.TYPE.PRINT_ABO && protocol != null) {
                try {
                    if (protocol.syncAccessItemToP4P(item, this))
                        policy.onNewAccessItemSynchronizedWithP4P(item, item);
                } catch (Throwable t) {
                    App.log(AccessModel.TAG, "sync to P4P failed for " + item, t);
                }
            }
        }
        AccessModel model = build();
        policy.setAccessModel(model);
        policy.saveAccessModel(model, false);
        EV.post("evDocAccessUpdated", model);
        return model;
    }
}

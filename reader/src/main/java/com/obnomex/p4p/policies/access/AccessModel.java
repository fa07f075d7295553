/*
 * Holds a snapshot of access items together with purchase tags, pending purchase tags and a
 * restore record, and answers queries over the items. Each query scans the whole item list and
 * returns a new list of matches, and a null date means no date filter. Changes go through modify,
 * which asks the app's access policy for a builder and copies this model into it. toJson
 * serialises all four parts under the K_ keys.
 */
package com.obnomex.p4p.policies.access;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.PurchaseTag;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessModel {
    public static final String TAG = "P4PLib2";

    public static final String RESTORED_PURCHASE_TAG_PLATFORM = "android";

    public static final String K_ITEMS = "savedAccessItems";
    public static final String K_PURCHASE_TAGS = "savedPurchaseTags";
    public static final String K_P4P_RESTORE = "savedP4PRestore";
    public static final String K_PENDING_PURCHASE_TAGS = "pendingPurchaseTags";

    /**
     * Lists are stored exactly as passed to the constructor; toJson needs all three to be
     * non-null.
     */
    protected List<AccessItem> mItems;
    protected List<PurchaseTag> mPurchaseTags;
    protected List<PurchaseTag> mPendingPurchaseTags;
    protected JSONObject mP4PRestore;

    AccessModel(List<AccessItem> items, List<PurchaseTag> purchaseTags,
                List<PurchaseTag> pendingPurchaseTags, JSONObject p4pRestore) {
        mItems = items;
        mPurchaseTags = purchaseTags;
        mP4PRestore = p4pRestore;
        mPendingPurchaseTags = pendingPurchaseTags;
    }




    /**
     * Returns the items of the group; when a date is given, only those whose containsDate accepts
     * it, and for print subscriptions containsDate ignores the date.
     */
    public List<AccessItem> getItems(int groupId, Date date) {
        List<AccessItem> items = new ArrayList<>();
        for (AccessItem item:mItems) {
            if (item.getGroupId() == groupId) {
                if (date == null) {
                    items.add(item);
                } else if (item.containsDate(date)) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * A null id selects items that have no order id; any other id must match exactly, case
     * included.
     */
    public List<AccessItem> getItemsByTransactionId( String transactionId) {
        List<AccessItem> items = new ArrayList<>();

        if (transactionId == null){
            for (AccessItem item:mItems) {
                if (item.getOrderId() == null){
                    items.add(item);
                }
            }
        } else {

            for (AccessItem item : mItems) {
                if (transactionId.equals(item.getOrderId())) {
                    items.add(item);
                }
            }
        }

        return items;
    }

    /**
     * Returns the model's own list, not a copy, so changing it changes the model.
     */
    public List<AccessItem> getItems() {
        return mItems;
    }

    /**
     * Needs App.get() and its access policy to be available; the returned builder starts from
     * copy(this).
     */
    public AccessModelBuilder modify() {
        AccessModelBuilder builder = App.get().getAccessPolicy().newAccessModelBuilder();
        builder.copy(this);
        return builder;
    }

    /**
     * Matches product ids while ignoring case, then applies the same optional date filter as the
     * group query.
     */
    public List<AccessItem> getItems(String productId, Date date) {
        List<AccessItem> items = new ArrayList<AccessItem>();
        for (AccessItem item:mItems) {
            if (item.getProductId().equalsIgnoreCase(productId)) {
                if (date == null) {
                    items.add(item);
                } else if (item.containsDate(date)) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * Items are stored as JSON objects, but purchase tags and pending tags are stored as their
     * JSON text, so each entry in those arrays reads back as a string. A null restore object
     * leaves its key out.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray accessItemsJson = new JSONArray();
        for (int i=0; i<mItems.size(); ++i)
        {
            accessItemsJson.put(mItems.get(i).toJson());
        }
        json.put(K_ITEMS, accessItemsJson);

        //purchase tags
        JSONArray purchaseTagsJson = new JSONArray();
        for (int i=0; i<mPurchaseTags.size(); ++i)
        {
            purchaseTagsJson.put(mPurchaseTags.get(i).toJson().toString());
        }
        json.put(K_PURCHASE_TAGS, purchaseTagsJson);

        //pendingPurchaseTags
        JSONArray pendingPurchaseTagsJson = new JSONArray();
        for (int i=0; i<mPendingPurchaseTags.size(); ++i)
        {
            pendingPurchaseTagsJson.put(mPendingPurchaseTags.get(i).toJson().toString());
        }
        json.put(K_PENDING_PURCHASE_TAGS, pendingPurchaseTagsJson);

        //P4P restore
        json.put(K_P4P_RESTORE, mP4PRestore);

        return json;
    }
}

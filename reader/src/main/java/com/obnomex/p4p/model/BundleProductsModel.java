/*
 * Holds the list of bundle products together with the raw JSON text they came from. The list is
 * filled either by fromJSON from a string or by loadStateFromOriginalStream from the array the
 * base class parses. Queries filter that list by availability, by product id, by group, or by a
 * product-id prefix.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.core.JSONArrayDataSourceObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public class BundleProductsModel extends JSONArrayDataSourceObject implements P4PCache.P4PCacheable {

    /**
     * Null until fromJSON or loadStateFromOriginalStream has run; every query method iterates it.
     */
    private Vector<BundleProduct> products;
    private String mUnparsedJsonData;

    public static BundleProductsModel fromJSON(String unparsedJsonData) throws JSONException {
        BundleProductsModel m = new BundleProductsModel();
        m.mUnparsedJsonData = unparsedJsonData;
        m.products = new Vector<BundleProduct>();
        JSONArray products = null;
        try {
            // Any parse error is swallowed, so an unparsable string gives an empty product list. A
            // malformed element inside a valid array still throws from BundleProduct.fromJSON.
            products = new JSONArray(unparsedJsonData);
        } catch (Exception e) {

        }
        if (products != null) {
            for (int i = 0; i < products.length(); i++) {
                BundleProduct pr = BundleProduct.fromJSON(products.getJSONObject(i));
                m.products.add(pr);
            }
        }
        return m;
    }

    final String getUnparsedJsonData() {
        return mUnparsedJsonData;
    }

    public Vector<BundleProduct> getAllProducts() {
        return products;
    }

    /**
     * Returns a new Vector each call, so callers may change the result without affecting the
     * model.
     */
    public Vector<BundleProduct> getAvailableProducts() {
        Vector<BundleProduct> result = new Vector<BundleProduct>();
        for (BundleProduct item : products) {
            if (item.isAvailable()) {
                result.add(item);
            }
        }
        return result;
    }

    public BundleProduct getProductForId(String productId) {
        for (BundleProduct item : products) {
            // Case-insensitive match; the first match in list order wins, and null is returned
            // when none matches.
            if (item.getProductId().equalsIgnoreCase(productId)) {
                return item;
            }
        }
        return null;
    }

    public Vector<BundleProduct> getProductsForGroup(Group group) {
        Vector<BundleProduct> result = new Vector<BundleProduct>();
        for (BundleProduct item : products) {
            // Unavailable products are left out even when they cover the group.
            if (item.isAvailable() && item.containsGroup(group.getGroupId())) {
                result.add(item);
            }
        }
        return result;
    }

    public boolean isProductInBundleProductsGroup(String productId) {
        // For an id with a dot, the part after the last dot is dropped. Any product whose id
        // starts with the rest matches, and that check is case-sensitive. For example,
        // "a.b.monthly" becomes "a.b" and matches "a.b.yearly". An id without a dot needs an
        // exact, case-insensitive match.
        int idxDot = productId.lastIndexOf(".");
        if (idxDot != -1) {
            productId = productId.substring(0, idxDot);
            for (BundleProduct co : products) {
                // prefix only!!!
                if (co.getProductId().startsWith(productId)) {
                    return true;
                }
            }
        } else {
            for (BundleProduct co : products) {
                if (co.getProductId().equalsIgnoreCase(productId)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void loadStateFromOriginalStream(long originalStreamPayloadBytes, InputStream is) throws IOException, JSONException {
        super.loadStateFromOriginalStream(originalStreamPayloadBytes, is);

        // The raw text is regenerated from the parsed array, so its formatting may differ from the
        // bytes that were read.
        mUnparsedJsonData = mJSONArray.toString();

        // The product list is replaced as a whole rather than appended to.
        products = new Vector<BundleProduct>();
        for (int i = 0; i < mJSONArray.length(); i++) {
            BundleProduct pr = BundleProduct.fromJSON(mJSONArray.getJSONObject(i));
            products.add(pr);
        }
    }

    @Override
    public void p4pCacheDeserialize(DataInput dataInput) {

    }

    @Override
    public void p4pCacheSerialize(DataOutput dataOutput) {

    }



}

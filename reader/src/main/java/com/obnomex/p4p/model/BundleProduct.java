/*
 * A subscription product that covers a set of group ids. It is built from a JSON object whose
 * "pdfPlaces" array lists those ids, and it answers group membership from the parsed list.
 */
package com.obnomex.p4p.model;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BundleProduct extends AboProduct {

    private Vector<Integer> mGroupIds;

    /**
     * Passes null as the first base-class argument; mAvailable is an inherited field set directly
     * here.
     */
    private BundleProduct(String productId, int duration, int available) {
        super(null, productId, duration);
        mAvailable = available;
    }

    public static BundleProduct fromJSON(JSONObject json) throws JSONException {
        // All three keys are required; getString and getInt throw JSONException when a key is
        // missing or of the wrong type.
        BundleProduct p = new BundleProduct(json.getString("productId"), json.getInt("subscriptionPeriod"), json.getInt("available"));
        p.mGroupIds = new Vector<Integer>();
        JSONArray jGroupIds = json.getJSONArray("pdfPlaces");
        for (int i = 0; i < jGroupIds.length(); i++) {
            int groupId = jGroupIds.getInt(i);
            p.mGroupIds.add(groupId);
        }
        return p;
    }

    public boolean containsGroup(int groupId) {
        // With no parsed ids, every group lookup returns false.
        if (mGroupIds != null && mGroupIds.size() > 0) {
            return mGroupIds.contains(groupId);
        }
        return false;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}

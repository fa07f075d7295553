// Stand-in for Google Play Billing's com.android.billingclient.api.Purchase: a purchase read from its JSON
// ("productIds" array or "productId", "purchaseToken", "purchaseState" as a PurchaseState value, default
// PURCHASED, "acknowledged", "orderId", "purchaseTime", "packageName", "autoRenewing") and its signature. Only a test creates one; the stand-in stores none.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class Purchase {
	public @interface PurchaseState {
		int UNSPECIFIED_STATE = 0;
		int PURCHASED = 1;
		int PENDING = 2;
	}

	private final String originalJson;
	private final String signature;
	private final JSONObject json;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		this.json = new JSONObject(jsonPurchaseInfo);
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	public int getPurchaseState() {
		return json.optInt("purchaseState", PurchaseState.PURCHASED);
	}

	public String getPurchaseToken() {
		return json.optString("purchaseToken");
	}

	public boolean isAcknowledged() {
		return json.optBoolean("acknowledged", false);
	}

	public String getOrderId() {
		return json.optString("orderId");
	}

	public long getPurchaseTime() {
		return json.optLong("purchaseTime");
	}

	public String getPackageName() {
		return json.optString("packageName");
	}

	public boolean isAutoRenewing() {
		return json.optBoolean("autoRenewing");
	}

	public ArrayList<String> getSkus() {
		ArrayList<String> skus = new ArrayList<>();
		JSONArray ids = json.optJSONArray("productIds");
		if (ids != null) {
			for (int i = 0; i < ids.length(); i++) skus.add(ids.optString(i));
		} else if (json.has("productId")) {
			skus.add(json.optString("productId"));
		}
		return skus;
	}
}

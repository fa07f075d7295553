// Stand-in for Google Play Billing's com.android.billingclient.api.ConsumeResponseListener: the answer of
// BillingClient.consumeAsync, with the token of the purchase it was asked for.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
	void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}

// Stand-in for Google Play Billing's com.android.billingclient.api.PurchasesUpdatedListener: purchases reported
// by a purchase flow.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
	void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}

// Stand-in for Google Play Billing's com.android.billingclient.api.BillingFlowParams: what a purchase flow buys
// (and, for a subscription change, the token of the purchase it replaces).
package com.android.billingclient.api;

public class BillingFlowParams {
	private final SkuDetails skuDetails;
	/**
	 * This stub's BillingClient.launchBillingFlow never reads this, so a subscription change here
	 * leaves the old purchase as it was, unlike Google Play, which replaces the subscription that
	 * the old token names.
	 */
	private final SubscriptionUpdateParams subscriptionUpdateParams;

	private BillingFlowParams(SkuDetails skuDetails, SubscriptionUpdateParams subscriptionUpdateParams) {
		this.skuDetails = skuDetails;
		this.subscriptionUpdateParams = subscriptionUpdateParams;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	SkuDetails skuDetails() {
		return skuDetails;
	}

	public static class Builder {
		private SkuDetails skuDetails;
		private SubscriptionUpdateParams subscriptionUpdateParams;

		private Builder() {
		}

		public Builder setSkuDetails(SkuDetails skuDetails) {
			this.skuDetails = skuDetails;
			return this;
		}

		public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams subscriptionUpdateParams) {
			this.subscriptionUpdateParams = subscriptionUpdateParams;
			return this;
		}

		public BillingFlowParams build() {
			return new BillingFlowParams(skuDetails, subscriptionUpdateParams);
		}
	}

	public static class SubscriptionUpdateParams {
		private final String oldPurchaseToken;

		private SubscriptionUpdateParams(String oldPurchaseToken) {
			this.oldPurchaseToken = oldPurchaseToken;
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public static class Builder {
			private String oldPurchaseToken;

			private Builder() {
			}

			public Builder setOldPurchaseToken(String purchaseToken) {
				this.oldPurchaseToken = purchaseToken;
				return this;
			}

			public SubscriptionUpdateParams build() {
				return new SubscriptionUpdateParams(oldPurchaseToken);
			}
		}
	}
}

// Stand-in for Google Play Billing's com.android.billingclient.api.BillingClient (SKU-era API), with only the
// members the navbar app and the reader's PayLibGooglePlayApi call. It answers UNPAID: the connection reports OK,
// no purchase is stored, SKU details are answered from what a test registers (setTestSkuDetails), else from the
// store's own catalogue (resource skus.json beside this class: productId, type, title, price), else as a plain
// detail for each asked id, and a purchase flow completes only with a purchase a test has set (setTestPurchase);
// otherwise it reports USER_CANCELED. Results are delivered asynchronously on the main looper. Nothing here makes or checks a key.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
	public @interface BillingResponseCode {
		int SERVICE_DISCONNECTED = -1;
		int OK = 0;
		int USER_CANCELED = 1;
		int ITEM_ALREADY_OWNED = 7;
		int ITEM_NOT_OWNED = 8;
	}

	public @interface SkuType {
		String INAPP = "inapp";
		String SUBS = "subs";
	}

	public @interface FeatureType {
		String SUBSCRIPTIONS = "subscriptions";
	}

	// Test state: set only by a test's own call.
	private static Purchase testPurchase;
	private static boolean testPurchaseBought;
	private static List<SkuDetails> testSkuDetails = new ArrayList<>();

	/**
	 * Makes the next purchase flow complete with {@code purchase}; afterwards it is answered as owned by
	 * queryPurchasesAsync. {@code null} restores the unpaid state.
	 */
	public static synchronized void setTestPurchase(Purchase purchase) {
		testPurchase = purchase;
		testPurchaseBought = false;
	}

	/** Details answered for the ids they name; other asked ids get a plain detail. {@code null} clears. */
	public static synchronized void setTestSkuDetails(List<SkuDetails> details) {
		testSkuDetails = details == null ? new ArrayList<>() : new ArrayList<>(details);
	}

	private static final List<String> launchedFlows = new ArrayList<>();

	/** The product ids of the purchase flows launched, in order (the store's purchase sheets shown). */
	public static synchronized List<String> launchedFlows() {
		return new ArrayList<>(launchedFlows);
	}

	/** The store's own product details (skus.json beside this class): prices only, they grant nothing. */
	private static List<SkuDetails> catalogue;

	private static synchronized List<SkuDetails> catalogue() {
		if (catalogue == null) {
			catalogue = new ArrayList<>();
			try (java.io.InputStream in = BillingClient.class.getResourceAsStream("skus.json")) {
				org.json.JSONArray skus = new org.json.JSONArray(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
				for (int i = 0; i < skus.length(); i++) catalogue.add(new SkuDetails(skus.getJSONObject(i).toString()));
			} catch (java.io.IOException | JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return catalogue;
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final PurchasesUpdatedListener purchasesUpdatedListener;
	private boolean ready;

	private BillingClient(PurchasesUpdatedListener listener) {
		this.purchasesUpdatedListener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static final class Builder {
		private PurchasesUpdatedListener listener;

		private Builder() {
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	public void startConnection(final BillingClientStateListener listener) {
		ready = true;
		handler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
	}

	public boolean isReady() {
		return ready;
	}

	public void endConnection() {
		ready = false;
	}

	/** Every feature asked for is supported once connected. */
	public BillingResult isFeatureSupported(String feature) {
		return new BillingResult(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
	}

	public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
		final List<Purchase> owned = new ArrayList<>();
		synchronized (BillingClient.class) {
			if (testPurchaseBought && testPurchase != null) owned.add(testPurchase);
		}
		final int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
		handler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(code),
				code == BillingResponseCode.OK ? owned : Collections.<Purchase>emptyList()));
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
		if (!ready) {
			handler.post(() -> listener.onSkuDetailsResponse(
					new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null));
			return;
		}
		final List<SkuDetails> answer = new ArrayList<>();
		for (String sku : params.getSkusList()) {
			SkuDetails found = null;
			synchronized (BillingClient.class) {
				for (SkuDetails details : testSkuDetails) {
					if (sku.equals(details.getSku())) found = details;
				}
			}
			for (SkuDetails details : catalogue()) {
				if (found == null && sku.equals(details.getSku())) found = details;
			}
			if (found == null) {
				try {
					found = new SkuDetails(new JSONObject().put("productId", sku)
							.put("type", params.getSkuType()).toString());
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
			answer.add(found);
		}
		handler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), answer));
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		if (!ready) return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
		final Purchase bought;
		synchronized (BillingClient.class) {
			launchedFlows.add(params.skuDetails() == null ? null : params.skuDetails().getSku());
			bought = testPurchase;
			if (bought != null) testPurchaseBought = true;
		}
		if (purchasesUpdatedListener != null) {
			handler.post(() -> {
				if (bought != null) {
					purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
							Collections.singletonList(bought));
				} else {
					purchasesUpdatedListener.onPurchasesUpdated(
							new BillingResult(BillingResponseCode.USER_CANCELED), null);
				}
			});
		}
		return new BillingResult(BillingResponseCode.OK);
	}

	/**
	 * Consumes the purchase with the given token: only the purchase a test has set and bought is owned, so
	 * that one is consumed (and owned no more); any other token is answered ITEM_NOT_OWNED.
	 */
	public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
		int code = ready ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.SERVICE_DISCONNECTED;
		synchronized (BillingClient.class) {
			if (ready && testPurchaseBought && testPurchase != null
					&& params.getPurchaseToken() != null && params.getPurchaseToken().equals(testPurchase.getPurchaseToken())) {
				testPurchaseBought = false;
				code = BillingResponseCode.OK;
			}
		}
		final int answer = code;
		handler.post(() -> listener.onConsumeResponse(new BillingResult(answer), params.getPurchaseToken()));
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params,
	                                final AcknowledgePurchaseResponseListener listener) {
		final int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
		handler.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(code)));
	}
}

/*
 * Wraps a Play Billing client for a single in-app product. It connects when constructed, then
 * loads that product's details and the purchases already owned. Purchases from either the query or
 * the client's update callback go through signature verification, are acknowledged if needed, and
 * are collected in a shared list that is handed to the listener. The connected flag is set and
 * cleared by the client's setup callbacks, and work that needs a connection goes through
 * runWhenConnected. Once endConnection has cleared the client, the query and connect methods
 * return without doing anything.
 */
package billing;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nu.taltatia.bar.R;

public class BillingManager implements PurchasesUpdatedListener {
	private final PurchaseListener listener;
	private final Activity activity;
	/**
	 * Not final because endConnection sets it to null, and every method checks for null before
	 * using it.
	 */
	private BillingClient billingClient;
	private boolean connected;
	/**
	 * Holds verified, purchased items in arrival order. It is cleared only when a full purchase
	 * query succeeds, so update callbacks between queries append to it.
	 */
	private final List purchases = new ArrayList();
	/**
	 * Filled by querySkuDetails, and only the first entry is used to build the purchase flow.
	 */
	private final List skuDetails = new ArrayList();

	/**
	 * Starts at -1 until the first setup callback, then holds the latest setup result code.
	 */
	private int responseCode = -1;

	public BillingManager(Activity activity, PurchaseListener listener) {
		this.activity = activity;

		this.listener = listener;
		billingClient = BillingClient.newBuilder(activity)
						.setListener(this)
						.enablePendingPurchases().build();

		// Both queries run only after a successful setup, and with printError false a failed setup
		// shows no message.
		startConnection(() -> {
			querySkuDetails();
			queryPurchases();
		}, false);
	}

	/**
	 * When connected is false or runnable is null, a fresh connection is started and the runnable,
	 * if any, runs from its setup callback.
	 */
	private void runWhenConnected(Runnable runnable, boolean printError) {
		if (connected && runnable != null) runnable.run();
		else startConnection(runnable, printError);
	}

	private void processPurchase(Purchase purchase) {
		if (purchase == null) return;

		// A purchase whose signature does not verify is dropped silently: it is neither stored nor
		// reported.
		if (!verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) return;

		Log.d("BillingManager", "state = " + purchase.isAcknowledged());
		if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
			purchases.add(purchase);
			// Acknowledgement is requested only when purchase.isAcknowledged() is false, and its outcome is
			// ignored.
			if (!purchase.isAcknowledged()) {
				AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
								.setPurchaseToken(purchase.getPurchaseToken())
								.build();
				billingClient.acknowledgePurchase(acknowledgeParams, (BillingResult billingResult) -> ignoreResult(billingResult));
			}
			// The listener is told about the pro product at most once per purchase, even if the
			// SKU list repeats it.
			for (Object sku : purchase.getSkus()) {
				if ("pro_version".equals(sku)) {
					listener.onProPurchased();
					break;
				}
			}
		}
	}

	private void launchPurchaseFlow(final String sku, final ArrayList oldSkus,
																	final String accountId) {
		Runnable purchaseFlowRequest = new Runnable() {
			@Override
			public void run() {
				// With no product details loaded yet, a reload is requested and the user is asked
				// to retry, since the flow params need a SkuDetails.
				if (skuDetails.size() < 1) {
					querySkuDetails();
					Toast.makeText(activity, String.format(Locale.US, "An error occurred. " +
									"Please try again in a few minutes."),
							Toast.LENGTH_SHORT).show();
					return;
				}

				BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
								.setSkuDetails((SkuDetails) skuDetails.get(0))
								.build();

				if (activity != null && billingClient != null)
					billingClient.launchBillingFlow(activity, purchaseParams);
			}
		};

		// printError is true here, so a failed connection shows a toast with its response code.
		runWhenConnected(purchaseFlowRequest, true);
	}

	private static void ignoreResult(BillingResult billingResult) {
	}

	private void onQueryPurchasesResponse(BillingResult billingResult, List list) {
		if (billingClient == null || billingResult == null || billingResult.getResponseCode() !=
						BillingClient.BillingResponseCode.OK)
			return;

		// The clear happens only on an OK result, so a failed query keeps the previous list.
		purchases.clear();
		// Let onPurchasesUpdated() handle adding to the list again.
		onPurchasesUpdated(billingResult, list);
	}

	private void startConnection(final Runnable runnable, final boolean printError) {
		if (billingClient == null) return;
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					connected = true;
					if (runnable != null)
						runnable.run();
				} else if (activity != null && printError) {
					Toast.makeText(activity, String.format(Locale.US,
									"An error(%d) occurred. Please try again later.",
									billingResult.getResponseCode()),
							Toast.LENGTH_SHORT).show();
				}

				// Recorded for failed and successful setups alike.
				responseCode = billingResult.getResponseCode();
			}

			@Override
			public void onBillingServiceDisconnected() {
				// After this, the next runWhenConnected call reconnects instead of running its
				// work directly.
				connected = false;
			}
		});
	}

	private boolean verifyPurchase(String originalJson, String signature) {
		try {
			// The key is joined from the literal "M", the string resource and "A", and
			// verifyPurchaseData then appends "B". A decoding failure raised as IOException counts
			// as not verified.
			return PurchaseVerifier.verifyPurchaseData("M" + activity.getString(R.string.verify8) + "A", originalJson, signature);
		} catch (IOException exception) {
			return false;
		}
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
		// Nothing is processed when listener is null or the list is null, even for an OK result.
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			if (listener != null && purchases != null) {
				for (final Object purchase : purchases)
					processPurchase((Purchase) purchase);

				// this.purchases is the accumulated field list, not the batch passed in, whose
				// parameter shadows the field.
				listener.onPurchasesChanged(this.purchases);
			}
		}
	}

	public void endConnection() {
		// If the client is not ready, it is left as it is and not set to null.
		if (billingClient != null && billingClient.isReady()) {
			billingClient.endConnection();
			billingClient = null;
		}
	}

	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * Goes through runWhenConnected, so the flow may start asynchronously once a new connection is
	 * set up.
	 */
	public void launchProPurchase(String sku, String accountId) {
		launchPurchaseFlow(sku, null, accountId);
	}

	public void queryPurchases() {
		if (billingClient != null) {
			// Results are routed through onQueryPurchasesResponse, which empties the list before
			// the returned purchases are added again.
			billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
					new PurchasesResponseListener() {
						@Override
						public void onQueryPurchasesResponse(BillingResult billingResult,
						                     List list) {
							BillingManager.this.onQueryPurchasesResponse(billingResult, list);
						}
					});
		}
	}

	public void querySkuDetails() {
		if (billingClient != null) {
			List skuList = new ArrayList();
			// Only the "pro_version" in-app product is requested.
			skuList.add("pro_version");

			SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
			skuDetailsParams.setSkusList(skuList)
					.setType(BillingClient.SkuType.INAPP);

			billingClient.querySkuDetailsAsync(skuDetailsParams.build(),
					new SkuDetailsResponseListener() {
						@Override
						public void onSkuDetailsResponse(BillingResult billingResult,
						                           List list) {
							if (billingResult.getResponseCode() ==
											BillingClient.BillingResponseCode.OK) {
								// The list is replaced only on an OK response, and a failed
								// response keeps the earlier details.
								skuDetails.clear();
								if (list != null) skuDetails.addAll(list);
							}
						}
					});
		}
	}

	/**
	 * onProPurchased fires for each verified purchase listing "pro_version". onPurchasesChanged
	 * fires after an OK update that carries a non-null list.
	 */
	public interface PurchaseListener {
		void onProPurchased();
		void onPurchasesChanged(List<Purchase> purchases);
	}
}

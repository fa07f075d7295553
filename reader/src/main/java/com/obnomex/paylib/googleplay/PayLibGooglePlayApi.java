/*
 * Connects the Play Billing client and uses it as a PayLib backend for purchases, upgrades,
 * product data, restores and consumption. The constructor connects once and posts
 * evPayLibInitDone; the billing and subscription support flags it sets are checked by every later
 * task. Each public call starts a PayLibTask on the app's general executor. The task waits up to
 * two seconds for the client to be ready, then issues async Play queries whose listeners fill
 * shared results. A purchase runs as the single PurchaseOp in mCurrPurchaseOp and ends in
 * onPurchasesUpdated or a failure path. A completed restore replaces mPurchases and mPurchaseTags.
 */
package com.obnomex.paylib.googleplay;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PSimpleAsyncTask;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.GooglePlayPurchaseTag;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.IssueBundle;
import com.obnomex.p4p.model.LegacyPurchaseTag;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.p4p.policies.access.AccessItem;
import com.obnomex.p4p.policies.access.AccessModel;
import com.obnomex.p4p.policies.access.AccessModelBuilder;
import com.obnomex.paylib.Base64;
import com.obnomex.paylib.Base64DecoderException;
import com.obnomex.paylib.BasePayLib;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;

import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Registers itself as the client's purchase-update listener and as the consume and acknowledge
 * listener used for fire-and-forget requests; those two callbacks only log.
 */
public class PayLibGooglePlayApi extends PayLib implements PurchasesUpdatedListener, ConsumeResponseListener, AcknowledgePurchaseResponseListener {

    /**
     * Passed to verifyPurchase for every purchase check and decoded by generatePublicKey as an
     * X.509-encoded key.
     */
    protected String mBase64PublicKey;
    /**
     * Both flags are written only in onBillingSetupFinished and stay false until setup reports OK;
     * purchase and restore tasks read them to decide what to query or allow.
     */
    protected boolean mBillingSupported = false;
    protected boolean mSubscriptionSupported = false;
    /**
     * Holds the one purchase in flight: startAsyncPurchaseOp refuses to create another while this
     * is non-null, and endAsyncPurchaseOp always clears it.
     */
    protected PurchaseOp mCurrPurchaseOp = null;
    /**
     * Guarded by synchronizing on the list itself; a task is added before it runs and removes
     * itself once both of its detail queries have answered.
     */
    protected List<LoadItemTask> mCurrLoadTasks = new ArrayList<>();
    /**
     * Non-null while a restore or consume task runs, which makes the restore and consume entry
     * points return false; it is cleared in RestoreTask.onPostExecute.
     */
    protected RestoreTask mCurrRestore;

    public static final String NO_SERVICE_ERROR = "PayLibGoogleApi5->no Play service to bind!";

    public PayLibGooglePlayApi(Context c, String base64PublicKey) {
        super(c);
        mBase64PublicKey = base64PublicKey;
        connect();
    }

    /**
     * Null before connect and after shutdown; PayLibTask.onPreExecute calls connect again when it
     * finds it null.
     */
    BillingClient mBillingClient;

    /**
     * Synchronized with shutdown so building and tearing down the client cannot interleave; the
     * early return keeps repeated calls from starting a second connection.
     */
    synchronized protected void connect() {
        if(mBillingClient!=null)
            return;


        // The client reports purchase updates to this object, and pending purchases are enabled
        // before build as the billing library requires.
        mBillingClient = BillingClient.newBuilder(mCtx).setListener(this).enablePendingPurchases().build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public final void onBillingServiceDisconnected() {
                // On disconnect only a log entry and a false init event are produced; the client
                // field stays set, so a later connect call returns early rather than rebuilding.
                App.logf("PayLib", NO_SERVICE_ERROR);
                EV.post("evPayLibInitDone", Boolean.FALSE);
            }

            @Override
            public final void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Resetting both flags before checking means a repeated setup callback with an
                // error clears earlier support instead of keeping stale true values.
                mSubscriptionSupported = false;
                mBillingSupported = false;

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mBillingSupported = true;
                    // Subscription support is checked only after base billing setup succeeded, so
                    // mSubscriptionSupported true implies mBillingSupported true.
                    if (mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
                            .getResponseCode() == BillingClient.BillingResponseCode.OK
                    ) {
                        mSubscriptionSupported = true;
                    }
                }

                EV.post("evPayLibInitDone",  mBillingSupported);
            }
        });
    }

    @Override
    public String purchaseItem(Activity caller, SkuItem item, PurchaseTag pur) {
        // A null listener is allowed; endAsyncPurchaseOp then skips the result callback and only
        // the posted events report the outcome.
        return purchaseItem(caller, null, item, pur);
    }

    @Override
    public String purchaseItem(Activity caller, PayLibPurchaseListener listener, SkuItem item, Object pur) {
        PurchaseTask task;

        // Only GooglePlayPurchaseTag instances are accepted; a null item or another tag type
        // returns null and starts no task.
        if (item == null || !(pur instanceof GooglePlayPurchaseTag ))
            return null;

        task = new PurchaseTask(caller, listener, item, (PurchaseTag) pur);
        task.executeOnExecutor(App.get().getGeneralExecutor());
        // The id comes from the PurchaseOp and is null when another purchase is already running,
        // in which case the task's doInBackground returns false at once.
        return task.getRequestId();
    }

    @Override
    public String upgradeItem(Activity caller, PayLibPurchaseListener listener, SkuItem item, Object pur, Object oldPur) {
        PurchaseTask task;

        // Both the new and the replaced purchase must be Play tags, because the old tag's Play
        // token goes into the subscription update parameters.
        if (item == null || !(pur instanceof GooglePlayPurchaseTag) || !(oldPur instanceof GooglePlayPurchaseTag))
            return null;

        task = new PurchaseTask(caller, listener, item, (PurchaseTag) pur, (PurchaseTag) oldPur);
        task.executeOnExecutor(App.get().getGeneralExecutor());
        return task.getRequestId();
    }

    @Override
    public void loadItemData(PayLibItemDataListener listener, List<String> itemIds, String secret) {
        P4PSimpleAsyncTask task;

        task = new LoadItemTask(listener, itemIds);
        // The task is registered before it executes, so it is listed for the whole time its detail
        // queries are outstanding.
        synchronized (mCurrLoadTasks) {
            mCurrLoadTasks.add((LoadItemTask)task);
        }
        task.executeOnExecutor(App.get().getGeneralExecutor());
    }

    @Override
    public PurchaseTag createNewPurchaseTag(AboProduct prod, Issue issue) {
        return new GooglePlayPurchaseTag(prod, issue);
    }

    @Override
    public PurchaseTag createNewPurchaseTag(IssueBundle bundle) {
        return new GooglePlayPurchaseTag(bundle);
    }

    @Override
    public PurchaseTag createPurchaseTagFromJson(String json) {
        return GooglePlayPurchaseTag.fromJson(json);
    }

    @Override
    synchronized public void shutdown() {
        if(mBillingClient!=null) {
            mBillingClient.endConnection();
            mBillingClient = null;
            EV.post("evPayLibInitDone", false);
        }
    }

    @Override
    public boolean restoreManagedItems() {
        // Only one restore or consume task may run at a time; callers get false while one is
        // active and must retry later.
        if(mCurrRestore!=null)
            return false;

        mCurrRestore = new RestoreTask();
        mCurrRestore.executeOnExecutor(App.get().getGeneralExecutor());
        return true;
    }

    @Override
    public boolean consumeAllPurchases() {
        if(mCurrRestore!=null)
            return false;

        mCurrRestore = new RestoreTask();
        // Consume-all makes the purchase query listeners consume every verified purchase they
        // find, besides restoring it.
        mCurrRestore.setConsumeAll();
        mCurrRestore.executeOnExecutor(App.get().getGeneralExecutor());
        return true;
    }


    @Override
    public boolean consumePurchases(Set<String> productsToConsume) {
        if(mCurrRestore!=null)
            return false;

        mCurrRestore = new RestoreTask();
        // Only purchases whose first SKU is in this set are consumed; the rest are restored as
        // usual.
        mCurrRestore.setConsume(productsToConsume);
        mCurrRestore.executeOnExecutor(App.get().getGeneralExecutor());
        return true;
    }

    @Override
    public boolean consumePurchases(List<PurchaseTag> purchasesToConsume) {
        if(mCurrRestore!=null)
            return false;

        // A null or empty list returns false without occupying the restore slot.
        if(purchasesToConsume == null || purchasesToConsume.size() == 0)
            return false;
        // The consume task occupies the same slot as a restore, so a restore cannot start until it
        // finishes.
        mCurrRestore = new ConsumeTask(purchasesToConsume);
        mCurrRestore.executeOnExecutor(App.get().getGeneralExecutor());
        return true;
    }

    @Override
    public boolean usesPaymentValidation() { return true;}

    /**
     * Consumes the Play tokens of given tags directly instead of querying Play, and does not touch
     * the restored purchase maps.
     */
    protected class ConsumeTask extends RestoreTask {

        private List<PurchaseTag> mTags = new ArrayList<>();

        public ConsumeTask(List<PurchaseTag> purchasesToConsume) {
            // Copies the caller's list so later changes to it do not affect this task.
            mTags.addAll(purchasesToConsume);
        }

        protected void onPurchaseConsumed(PurchaseTag tag) {
            // Drops the tag from the pending purchases once Play confirms the consumption.
            removePendingPurchaseTag(tag);
        }

        protected boolean performRestore() {
            // Returns true as soon as the consume requests are issued; the responses arrive later
            // through the listener.
            if(mTags.size() == 0)
                return false;
            for(final PurchaseTag tag : mTags) {

                String googlePlayToken = tag.getGooglePlayToken();
                // Tags without a Play token and non-consumable tags are skipped silently.
                if(googlePlayToken !=null && googlePlayToken.length()>0) {
                    if(tag.isConsumable()) {
                        ConsumeParams consumeParams =
                                ConsumeParams.newBuilder()
                                        .setPurchaseToken(googlePlayToken)
                                        .build();
                        mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                            @Override
                            public final void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                                // ITEM_NOT_OWNED is treated like success because the token is no
                                // longer owned, so the pending tag is dropped in both cases.
                                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ||  billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                                    onPurchaseConsumed(tag);
                                }


                            }
                        });

                    }
                }
            }
            return true;
        }
    }

    /**
     * Queries owned in-app and subscription purchases, verifies them, optionally consumes some,
     * then publishes the results to the shared maps.
     */
    protected class RestoreTask extends PayLibTask {

        protected boolean mConsumeAll = false;
        protected Set<String> mProductsToConsume = null;

        /**
         * Each pending flag is set before its async query and cleared by that query's listener;
         * performRestore polls them to know when both answers are in.
         */
        boolean mSubscriptionPending = false;
        boolean mSingleIAPPending = false;
        /**
         * Stays false unless a listener records a purchase, so an account with no purchases makes
         * the restore report false.
         */
        boolean mResult = false;
        /**
         * Both maps are keyed by the purchase's first SKU, so a later purchase with the same first
         * SKU overwrites an earlier one.
         */
        HashMap<String, GooglePlayPurchaseTag> restoredPurchaseTags = new HashMap<>();
        HashMap<String, Purchase> restoredPurchasePurchases = new HashMap<>();


        protected boolean isRestorePending() {
            return  mSubscriptionPending  || mSingleIAPPending;
        }

        protected boolean performRestore() {

            // Reset because ITEM_ALREADY_OWNED handling may call performRestore directly on a
            // fresh task.
            mResult = false;

            if(mBillingSupported) {
                // The flag is raised before the query is issued so that a fast callback clearing
                // it cannot be overwritten afterwards.
                mSingleIAPPending = true;
                mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, mSinglePurchaseResponseListener);
            } else {
                // An unsupported type leaves its flag false so the wait loop does not wait for a
                // query that was never sent.
                mSingleIAPPending = false;
            }

            if(mSubscriptionSupported) {
                mSubscriptionPending = true;
                mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, mSubscriptionPurchaseResponseListener);
            } else {
                mSubscriptionPending = false;
            }

            // Polls every 100 ms for at most 200 rounds, about 20 seconds; if an answer is still
            // missing, the code continues with whatever was collected.
            for (int i = 0; isRestorePending() && i < 200; i++) {
                SystemClock.sleep(100);
            }

            // The maps are published even when partial or empty, so an empty restore replaces all
            // previously known tags and purchases.
            setRestoredPurchaseTags(restoredPurchaseTags);
            setRestoredPurchaseTokens(restoredPurchasePurchases);

            return mResult;

        }

        public void setConsume(Set<String> productsToConsume) {
            mProductsToConsume = productsToConsume;
        }

        public void setConsumeAll() {
            mConsumeAll = true;
        }

        @Override
        protected Boolean doInBackground() {
            // Returns false when the client is not ready within the base task's two-second wait,
            // and no query is sent.
            if (!super.doInBackground()) {
                return false;
            }
            return performRestore();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            // Frees the restore slot so the next restore or consume call can start.
            mCurrRestore = null;

        }

        private final PurchasesResponseListener mSinglePurchaseResponseListener = new PurchasesResponseListener() {
            public final void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase pur : purchases) {
                        // Only purchases in the PURCHASED state are handled; pending ones are
                        // skipped entirely.
                        if (pur.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                            continue;
                        // Requires a non-empty first SKU, token and signature, and a signature
                        // that matches the original JSON under the configured key.
                        if (isPurchaseValid(pur)
                                && verifyPurchase(mBase64PublicKey, pur.getOriginalJson(), pur.getSignature())) {
                            restoredPurchasePurchases.put(pur.getSkus().get(0), pur);

                            // Consumes when consume-all is set or the first SKU is listed; the
                            // result goes to the class's onConsumeResponse, which only logs it.
                            if (mConsumeAll || (mProductsToConsume != null && mProductsToConsume.contains(pur.getSkus().get(0)))) {
                                pur.getOrderId();
                                pur.getPurchaseToken();
                                ConsumeParams consumeParams =
                                        ConsumeParams.newBuilder()
                                                .setPurchaseToken(pur.getPurchaseToken())
                                                .build();
                                mBillingClient.consumeAsync(consumeParams, PayLibGooglePlayApi.this);

                            }
                            GooglePlayPurchaseTag t = null;

                            // When the running package equals this build's application ID, the tag
                            // stores the purchase signature, otherwise the placeholder "-"; the
                            // last argument records whether the purchase belongs to this build's
                            // package.
                            if(App.get().getPackageName().equals(BuildConfig.APPLICATION_ID)) {
                                t = createRestorePurchaseTag(pur.getPurchaseTime(), pur.getSkus().get(0), pur.getOrderId(), pur.getPurchaseToken(), pur.getSignature(), pur.getPackageName().equals(BuildConfig.APPLICATION_ID));
                            } else {
                                t = createRestorePurchaseTag(pur.getPurchaseTime(), pur.getSkus().get(0), pur.getOrderId(), pur.getPurchaseToken(), "-", pur.getPackageName().equals(BuildConfig.APPLICATION_ID));

                            }
                            // Tags not valid for this build type are left out of the tag map,
                            // though their Purchase was already kept in restoredPurchasePurchases.
                            if(t!=null && t.isValidForThisAppBuildType())
                                restoredPurchaseTags.put(pur.getSkus().get(0), t);
                        }
                        // Set for each PURCHASED purchase reached here, whether or not it passed
                        // validation.
                        mResult = true;
                    }
                }
                // Cleared whatever the response code, so a failed query still ends the wait.
                mSingleIAPPending = false;

            }

        };


        private final PurchasesResponseListener mSubscriptionPurchaseResponseListener = new PurchasesResponseListener() {
            // Unlike the in-app listener, this one does not filter on purchase state and sets
            // mResult only for verified purchases.
            public final void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase pur : purchases) {

                        if (isPurchaseValid(pur)
                                && verifyPurchase(mBase64PublicKey, pur.getOriginalJson(), pur.getSignature())) {
                            restoredPurchasePurchases.put(pur.getSkus().get(0), pur);
                            if (mConsumeAll || (mProductsToConsume != null && mProductsToConsume.contains(pur.getSkus().get(0)))) {
                                ConsumeParams consumeParams =
                                        ConsumeParams.newBuilder()
                                                .setPurchaseToken(pur.getOrderId())
                                                .build();
                                mBillingClient.consumeAsync(consumeParams,PayLibGooglePlayApi.this);
                            }
                            GooglePlayPurchaseTag t = null;

                            if(App.get().getPackageName().equals(BuildConfig.APPLICATION_ID)) {
                                t = createRestorePurchaseTag(pur.getPurchaseTime(), pur.getSkus().get(0), pur.getOrderId(), pur.getPurchaseToken(), pur.getSignature(), pur.getPackageName().equals(BuildConfig.APPLICATION_ID));
                            } else {
                                t = createRestorePurchaseTag(pur.getPurchaseTime(), pur.getSkus().get(0), pur.getOrderId(), pur.getPurchaseToken(), "-", pur.getPackageName().equals(BuildConfig.APPLICATION_ID));

                            }
                            if(t!=null && t.isValidForThisAppBuildType())
                                restoredPurchaseTags.put(pur.getSkus().get(0), t);
                            mResult = true;
                        }
                    }
                }
                // Cleared whatever the response code, so a failed subscription query still ends
                // the wait.
                mSubscriptionPending = false;
            }

        };


    }

    /**
     * Replaces the whole tag map with the restored one; a null map is ignored and leaves the old
     * one in place.
     */
    protected void setRestoredPurchaseTags(HashMap<String, GooglePlayPurchaseTag> tags) {
        if(tags!=null) {


            mPurchaseTags = tags;

            ArrayList<GooglePlayPurchaseTag> list = new ArrayList<>(mPurchaseTags.values());
            // Sorts a copy of the values so the event carries a list ordered by
            // LATEST_PURCHASE_TIME_COMPARATOR while the map itself is unchanged.
            Collections.sort(list, PurchaseTag.LATEST_PURCHASE_TIME_COMPARATOR);

            EV.post("evPayLibPurchasesRestored", list);
        }
    }

    protected void setRestoredPurchaseTokens(HashMap<String, Purchase> tags) {
        if(tags!=null) {
            // Replaces the Purchase map used for ITEM_ALREADY_OWNED handling and by
            // handlePurchase.
            mPurchases = tags;
        }
    }


    /**
     * Splits requested ids into in-app and subscription store SKUs, queries the details of each
     * group, and hands the combined list to the listener once both have answered.
     */
    protected class LoadItemTask extends PayLibTask {

        private PayLibItemDataListener mListener;
        /**
         * Filled by both detail listeners, so one delivery carries in-app and subscription items
         * together.
         */
        List<SkuItem> mResults = new ArrayList<>();
        private SkuDetailsResponseListener mInappListener = new SkuDetailsResponseListener() {
            @Override
            public final void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // The flag is cleared before onTaskFinished so its check sees this query as done.
                inappPending = false;
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        // Built from the store SKU, title, description and formatted price; the
                        // SkuDetails is attached because PurchaseTask needs it to build the
                        // billing flow.
                        SkuItem item = new SkuItem(skuDetails.getSku(), skuDetails.getTitle(),skuDetails.getDescription(), skuDetails.getPrice());
                        item.setObject(skuDetails);
                        mResults.add(item);
                    }
                }
                onTaskFinished();
            }
        };
        private SkuDetailsResponseListener mSubsListener = new SkuDetailsResponseListener() {
            @Override
            public final void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                subscriptionPending = false;
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        SkuItem item = new SkuItem(skuDetails.getSku(), skuDetails.getTitle(),skuDetails.getDescription(), skuDetails.getPrice());
                        item.setObject(skuDetails);
                        mResults.add(item);
                    }
                }
                onTaskFinished();
            }
        };

        private List<String> mSkus = new ArrayList<>();
        private List<String> mSubsSkus = new ArrayList<>();
        /**
         * Both default to false and are raised only for groups that have SKUs, so a task with only
         * in-app ids finishes after that single answer.
         */
        boolean subscriptionPending;
        boolean inappPending;


        public LoadItemTask(PayLibItemDataListener listener, List<String> itemIds) {

            for (String id: itemIds
                 ) {
                String sku =  null;
                // Without a SKU mapping the id is only lower-cased; with one, the mapping supplies
                // the store SKU.
                if(BasePayLib.getSkuMapping() == null)
                    sku = id.toLowerCase();
                else
                    sku = BasePayLib.getSkuMapping().mapToStoreSku(id);

                // Subscription SKUs are queried in the form returned by
                // getGoogleSubscriptionVersionedSku, the same form PurchaseTask records as the
                // original store product id.
                if(isGoogleSubscription(sku))
                    mSubsSkus.add(getGoogleSubscriptionVersionedSku(sku));
                else
                    mSkus.add(sku);
            }

            mListener = listener;

        }

        /**
         * Called by each detail listener; it delivers results and unregisters the task only when
         * neither query is still pending.
         */
        final void onTaskFinished() {
            if (!subscriptionPending && !inappPending) {
                if (mListener != null)
                    mListener.payLibItemDataLoaded(mResults);
                synchronized (mCurrLoadTasks) {
                    mCurrLoadTasks.remove(this);
                }
            }
        }

        @Override
        protected Boolean doInBackground() {
            if(!super.doInBackground())
                return false;

            // With no ids at all, neither query starts and the listener is never called.
            if (mSkus.size() > 0) {
                inappPending = true;
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(mSkus).setType(BillingClient.SkuType.INAPP);
                mBillingClient.querySkuDetailsAsync(params.build(),
                        mInappListener);
            }
            if (mSubsSkus.size() > 0) {
                subscriptionPending = true;
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(mSubsSkus).setType(BillingClient.SkuType.SUBS);
                mBillingClient.querySkuDetailsAsync(params.build(), mSubsListener);
            }

            return true;
        }
    }

    /**
     * Launches the Play purchase flow for one item and, when Play says the item is already owned,
     * reconciles existing ownership instead.
     */
    protected class PurchaseTask extends PayLibTask {

        private PurchaseOp purchaseOp;
        private Activity caller;
        private PurchaseTag oldPurchaseTag;
        /**
         * Built once in doInBackground and reused by consumeAndPurchase to relaunch the flow after
         * an owned copy is consumed.
         */
        private BillingFlowParams purchaseParams;
        /**
         * Token of an already-owned consumable, taken from mPurchases so the copy can be consumed
         * before buying again.
         */
        private String gpTokenToConsume;

        /**
         * With a token it consumes first and launches the flow only if the consume succeeded; with
         * null it launches directly. A launched flow marks the tag pending and posts
         * evPayLibPurchaseInitiated; any failure goes to onPurchaseFailed.
         */
        private final void consumeAndPurchase(String gp) {
            if(gp!=null) {
                String purchaseToken = gp;
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();
                mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public final void onConsumeResponse(final BillingResult billingResult, String purchaseToken) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (mBillingClient.launchBillingFlow(caller, purchaseParams)
                                    .getResponseCode() == BillingClient.BillingResponseCode.OK
                            ) {
                                addPendingPurchaseTag(purchaseOp.tag);
                                EV.post("evPayLibPurchaseInitiated", purchaseOp.tag);
                            } else {
                                onPurchaseFailed();
                            }
                        } else {
                            onPurchaseFailed();
                        }
                    }
                });
            } else {
                if (mBillingClient.launchBillingFlow(caller, purchaseParams)
                        .getResponseCode() == BillingClient.BillingResponseCode.OK
                ) {
                    addPendingPurchaseTag(purchaseOp.tag);
                    EV.post("evPayLibPurchaseInitiated", purchaseOp.tag);
                } else {
                    onPurchaseFailed();
                }
            }

        }

        /**
         * Posts the failure event 500 ms later and ends the op as failed at once; does nothing
         * when no op was obtained.
         */
        private void onPurchaseFailed() {
            if (purchaseOp != null) {
                EV.postDelayed("evPayLibPurchaseFailed", purchaseOp.tag, 500);
                endAsyncPurchaseOp(purchaseOp.item, false, null, null);
            }
        }

        public String getRequestId() {
            if (purchaseOp != null) {
                return purchaseOp.requestId;
            }
            return null;
        }

        /**
         * purchaseOp is null when another purchase is already running. The item's original store
         * product id is set to the versioned SKU for subscriptions and to the plain store SKU
         * otherwise.
         */
        public PurchaseTask(@Nullable Activity caller, @NonNull final PayLibPurchaseListener listener, @NonNull SkuItem accessPrice, PurchaseTag purchaseTag) {
            this.caller = caller;
            purchaseOp = startAsyncPurchaseOp(listener, accessPrice, purchaseTag);

            String sku = accessPrice.getStoreSku();
            accessPrice.setOriginalStoreProductId(accessPrice.getItemType() == SkuItem.SkuItemType.SUBSCRIPTION ? getGoogleSubscriptionVersionedSku(sku) : sku);
        }

        public PurchaseTask(@Nullable Activity caller, @NonNull final PayLibPurchaseListener listener, @NonNull SkuItem accessPrice, PurchaseTag purchaseTag, PurchaseTag oldTag) {
            // Same as a plain purchase, plus the tag whose Play token the subscription update will
            // replace.
            this(caller, listener, accessPrice, purchaseTag);
            this.oldPurchaseTag = oldTag;

        }

        @Override
        protected Boolean doInBackground() {
            // A task that could not obtain the purchase slot ends at once.
            if (purchaseOp == null) {
                return false;
            }

            if (!super.doInBackground()) {
                return false;
            }

            // Purchases need billing support, and subscription items also need subscription
            // support; otherwise the task returns false.
            if (!mBillingSupported) {
                return false;
            } else if (purchaseOp.item.getItemType() == SkuItem.SkuItemType.SUBSCRIPTION && !mSubscriptionSupported) {
                return false;
            } else {
                // The item must carry the SkuDetails attached by loadItemData; items without it
                // return false and no flow starts.
                if(purchaseOp.item.getObject()!=null &&  purchaseOp.item.getObject() instanceof SkuDetails) {
                    BillingFlowParams.Builder params = BillingFlowParams.newBuilder().setSkuDetails((SkuDetails) purchaseOp.item.getObject());
                    // For upgrades the old purchase token is set so Play replaces that
                    // subscription.
                    if(oldPurchaseTag!=null) {
                        params.setSubscriptionUpdateParams(
                                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                        .setOldPurchaseToken(oldPurchaseTag.getGooglePlayToken())
                                        .build()
                        );
                    }
                    purchaseParams = params.build();
                    BillingResult result = mBillingClient.launchBillingFlow(caller, purchaseParams);
                    // OK only means the flow was shown; the purchase result arrives later in
                    // onPurchasesUpdated.
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        addPendingPurchaseTag(purchaseOp.tag);
                        EV.post("evPayLibPurchaseInitiated", purchaseOp.tag);
                    } else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {

                        // Already-owned path: the tag for this SKU comes from the last restore, or
                        // from a fresh restore run below when none is known.
                        GooglePlayPurchaseTag tag = null;
                        if (mPurchaseTags != null)
                            tag = mPurchaseTags.get(purchaseOp.item.getStoreSku());

                        // retry restore to see if there is something new
                        try {
                            if (tag == null) {
                                RestoreTask r = new RestoreTask();
                                // Calls performRestore directly instead of executing the task, so
                                // this thread blocks for its wait and the shared maps are
                                // replaced, but mCurrRestore is not set.
                                if (r.performRestore()) {
                                    if(mPurchaseTags != null)
                                        tag = mPurchaseTags.get(purchaseOp.item.getStoreSku());
                                }
                            }

                            // For consumables the owned Play token is looked up so the copy can be
                            // consumed and bought again.
                            if (purchaseOp.item.getItemType() == SkuItem.SkuItemType.CONSUMABLE) {
                                if (mPurchases != null && mPurchases.containsKey(purchaseOp.item.getStoreSku())) {
                                    gpTokenToConsume = mPurchases.get(purchaseOp.item.getStoreSku()).getPurchaseToken();
                                }
                            }

                            // With no tag, only a consumable with a known token proceeds, via
                            // consume then relaunch; everything else is reported as failed.
                            if (tag == null) {
                                if (purchaseOp.item.getItemType() == SkuItem.SkuItemType.CONSUMABLE) {
                                    if(gpTokenToConsume!=null) {
                                        consumeAndPurchase(gpTokenToConsume);
                                        return true;
                                    }
                                }
                                onPurchaseFailed();
                                return false;
                            }

                            // A tag from another build type is not granted; the purchase is
                            // consumed when a token is known and the flow is launched again.
                            if (!tag.isValidForThisAppBuildType()) {
                                consumeAndPurchase(gpTokenToConsume);
                                return true;
                            }

                            // check if we have a digital access item for this transaction/issue
                            // to make sure our access model is consistent for received purchase
                            AccessModel accessModel = App.get().getAccessPolicy().getAccessModel();

                            // Access items are matched by the tag's transaction id first and, if
                            // none match, by product id and document date.
                            List<AccessItem> accessItems = accessModel.getItemsByTransactionId(tag.getTransactionId());
                            if (accessItems.isEmpty()) {
                                accessItems = accessModel.getItems(tag.getP4PProductId(), tag.getDocDate());
                            }

                            // With no matching access item and both product and issue known, the
                            // tag is added to the access model; if the new item is still
                            // unsynchronized after the update, the purchase fails.
                            if (accessItems.isEmpty()) {
                                AboProduct aboProduct = tag.getAboProduct();
                                Issue issue = tag.getIssue();

                                if (aboProduct != null && issue != null) {
                                    AccessModelBuilder builder = accessModel.modify();
                                    AccessItem item = builder.add(tag);
                                    builder.buildAndUpdate();

                                    if (!item.isSynchronized()) {
                                        // aborted
                                        onPurchaseFailed();
                                        return false;
                                    }
                                }
                            } else {
                                // Counts unsynchronized matching items and, if any, rebuilds the
                                // model once to try to sync them.
                                int itemsPendingCount = 0;
                                for (int i = 0; i < accessItems.size(); i++)
                                    if (!accessItems.get(i).isSynchronized())
                                        itemsPendingCount++;

                                if (itemsPendingCount > 0) {
                                    accessModel.modify().buildAndUpdate();
                                }

                                // Recounts after the update; any item still unsynchronized makes
                                // the purchase fail rather than grant partial access.
                                int pendingSyncCount = 0;
                                for (int i = 0; i < accessItems.size(); i++) {
                                    if (accessItems.get(i).isSynchronized())
                                        ;
                                    else
                                        pendingSyncCount++;
                                }

                                if (pendingSyncCount > 0) {
                                    // aborted
                                    onPurchaseFailed();
                                    return false;
                                }
                            }

                            // Entitled items and tags for the same purchase item end as success
                            // with the tag's transaction id and token; otherwise the owned copy is
                            // consumed and the flow relaunched.
                            if (purchaseOp.item.getItemType() == SkuItem.SkuItemType.ENTITLED || ((GooglePlayPurchaseTag) purchaseOp.tag).isSamePurchaseItem(tag)) {
                                endAsyncPurchaseOp(purchaseOp.item, true, tag.getTransactionId(), tag.getGooglePlayToken());
                            } else {
                                consumeAndPurchase(gpTokenToConsume);
                            }

                        } catch (Throwable t) {
                            // Any exception in the reconciliation reports the purchase as failed.
                            onPurchaseFailed();
                        }


                    } else {
                        onPurchaseFailed();
                    }
                    // True whenever SkuDetails were present, even when failure was already
                    // reported through onPurchaseFailed.
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * One purchase request: its id, the listener to notify, the item and the purchase tag passed
     * by the caller.
     */
    protected class PurchaseOp {
        String requestId;

        PayLibPurchaseListener listener;
        SkuItem item;
        Object tag;

        protected PurchaseOp(PayLibPurchaseListener listener, SkuItem item, Object tag) {
            // The id is the current time in milliseconds as text, e.g. "1700000000000"; it is
            // returned to the caller and passed back in the result callback.
            requestId = "" + System.currentTimeMillis();
            this.listener = listener;
            this.item = item;
            this.tag = tag;

            boolean isSubscription = item .getItemType() == SkuItem.SkuItemType.SUBSCRIPTION ? true : false ;
            boolean isConsumable = item .getItemType() == SkuItem.SkuItemType.CONSUMABLE ? true :false ;
        }
    }

    /**
     * Synchronized so two tasks cannot both claim the slot; returns null while another op is
     * active.
     */
    protected synchronized PurchaseOp startAsyncPurchaseOp(PayLibPurchaseListener listener, SkuItem access, Object tag) {

        if (mCurrPurchaseOp != null) {
            return null;
        }

        mCurrPurchaseOp = new PurchaseOp(listener, access, tag);
        return mCurrPurchaseOp;
    }

    /**
     * Writes the order id and token onto the op's item before notifying the listener, and clears
     * the op in finally even when the listener throws.
     */
    synchronized protected void endAsyncPurchaseOp(SkuItem item, boolean success, String orderId, String purchaseToken) {

        try {
            if (null != mCurrPurchaseOp) {
                mCurrPurchaseOp.item.setTransactionId(orderId);
                mCurrPurchaseOp.item.setGooglePlayToken(purchaseToken);
                if (mCurrPurchaseOp.listener != null) {
                    mCurrPurchaseOp.listener.payLibPurchaseResult(mCurrPurchaseOp.requestId, mCurrPurchaseOp.item,
                            success, mCurrPurchaseOp.tag);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();

        } finally {
            mCurrPurchaseOp = null;
        }

    }

    /**
     * Both maps are keyed by Play SKU and stay null until a restore sets them.
     */
    protected HashMap<String, GooglePlayPurchaseTag> mPurchaseTags;
    protected HashMap<String, Purchase> mPurchases;


    /**
     * Performs a second signature check by reflection: the class names, method names, algorithm
     * and byte-array type all come from P4PLibConsts. It obtains an instance, initializes it with
     * the key, feeds the data and checks the signature. Any throwable, including a missing class
     * or method, yields false.
     */
    protected  boolean verify2(final byte[] Data, final Object PublicKey, final byte[] Signature) {
        Class<?> SignatureClass;
        Class<?> PublicKeyClass;
        Method getInstance;
        try {
            SignatureClass = Class.forName(App.get().getP4PLibConsts().GPIAB3_SIGNATURE_CLASS());
            PublicKeyClass = Class.forName(App.get().getP4PLibConsts().GPIAB3_PUBLICKEY_CLASS());
            getInstance = SignatureClass.getDeclaredMethod(App.get().getP4PLibConsts().GPIAB3_GETINSTANCE_METHOD(), String.class);
            Object Inst = getInstance.invoke(this, App.get().getP4PLibConsts().GPIAB3_SIGNATURE_ALGORITHM());
            Method initVerify = Inst.getClass().getMethod(App.get().getP4PLibConsts().GPIAB3_INITVERIFY_METHOD(), PublicKeyClass);
            Method update = Inst.getClass().getMethod(App.get().getP4PLibConsts().GPIAB3_UPDATE_METHOD(), Class.forName(App.get().getP4PLibConsts().GPIAB3_BYTEARRAY_TYPE()));
            Method verify = Inst.getClass().getMethod(App.get().getP4PLibConsts().GPIAB3_VERIFY_METHOD(), Class.forName(App.get().getP4PLibConsts().GPIAB3_BYTEARRAY_TYPE()));
            initVerify.invoke(Inst, PublicKey);
            update.invoke(Inst, new Object[]{Data});
            // Returns true unless the reflected call's result equals false.
            return !verify.invoke(Inst, new Object[]{Signature}).equals(false);
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Verifies with the platform Signature API using the algorithm from P4PLibConsts; the data is
     * encoded with the platform default charset and the signature is Base64-decoded first. Each
     * listed exception is logged and turns into false.
     */
    protected  boolean verify(PublicKey publicKey, String signedData, String signature) {
        Signature sig;
        try {
            sig = Signature.getInstance(App.get().getP4PLibConsts().GPIAB3_SIGNATURE_ALGORITHM());
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());
            if (!sig.verify(Base64.decode(signature))) {
                android.util.Log.e("PayLib", "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            android.util.Log.e("PayLib", "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            android.util.Log.e("PayLib", "Invalid key specification.");
        } catch (SignatureException e) {
            android.util.Log.e("PayLib", "Signature exception.");
        } catch (Base64DecoderException e) {
            android.util.Log.e("PayLib", "Base64 decoding failed.");
        }
        return false;
    }

    /**
     * Null data or an empty signature gives false. Both verify and verify2 must pass, and
     * exceptions from key decoding are swallowed, so a malformed key also just gives false.
     */
    protected  boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {

        if (signedData == null) {
            return false;
        }
        boolean verified = false;
        try {
            if (!TextUtils.isEmpty(signature)) {
                PublicKey key = generatePublicKey(base64PublicKey);
                verified = verify(key, signedData, signature);
                if (!verified) {
                    android.util.Log.e("PayLib", "signature does not match data.");
                }
                if(verified)
                    verified = this.verify2(signedData.getBytes(), key, Base64.decode(signature));
            }
        } catch (Throwable t) {
        }
        return verified;
    }

    /**
     * Decodes the Base64 key and builds a public key from its X.509 encoding with the factory
     * algorithm from P4PLibConsts; bad keys become unchecked exceptions that verifyPurchase
     * catches.
     */
    protected  PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance(App.get().getP4PLibConsts().GPIAB3_KEY_FACTORY_ALGORITHM());
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            android.util.Log.e("PayLib", "Invalid key specification.");
            throw new IllegalArgumentException(e);
        } catch (Base64DecoderException e) {
            android.util.Log.e("PayLib", "Base64 decoding failed.");
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Checks that the first SKU, the token and the signature are all non-empty; a purchase with an
     * empty SKU list throws from get(0).
     */
    static boolean isPurchaseValid(@NonNull Purchase purchase) {
        return TextUtils.isEmpty(purchase.getSkus().get(0)) == false
                && TextUtils.isEmpty(purchase.getPurchaseToken()) == false
                && TextUtils.isEmpty(purchase.getSignature()) == false;
    }

    @Override
    public void onAcknowledgePurchaseResponse(@NonNull com.android.billingclient.api.BillingResult billingResult) {
        // Acknowledgements are fire-and-forget; the result is only logged.
        android.util.Log.e("PayLib", "onAcknowledgePurchaseResponse result " + billingResult.toString());


    }

    @Override
    public void onConsumeResponse(@NonNull com.android.billingclient.api.BillingResult billingResult, @NonNull String purchaseToken) {
        // Consumes issued with this object as listener are fire-and-forget; the result is only
        // logged.
        android.util.Log.e("PayLib", "onConsumeResponse result " + billingResult.toString() + " " + purchaseToken);

    }

    @Override
    public void onPurchasesUpdated(@NonNull com.android.billingclient.api.BillingResult billingResult, @Nullable List<Purchase> purchases) {
        android.util.Log.e("PayLib", "onPurchasesUpdated result " + billingResult.toString());

        // An OK result with a null purchase list falls into the failure branch and ends the op as
        // failed.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else {
            // For a consumable that Play reports as already owned, matching purchases in the
            // callback are consumed; if none match, a consume task for the SKU is started, which
            // does nothing if a restore is running.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                if (mCurrPurchaseOp != null && mCurrPurchaseOp.item != null && mCurrPurchaseOp.item.getStoreSku() != null && mCurrPurchaseOp.item.getItemType() == SkuItem.SkuItemType.CONSUMABLE) {
                    String myItemSku = mCurrPurchaseOp.item.getStoreSku();

                    boolean foundItem = false;
                    if(purchases!=null) {
                        for (Purchase pur : purchases) {
                            // A purchase matches when its raw first SKU equals the item's store
                            // SKU, or its base subscription SKU, mapped through the SKU mapping
                            // when one exists, does.
                            String sku = getGoogleSubscriptionBaseSku(pur.getSkus().get(0));
                            if (BasePayLib.getSkuMapping() != null)
                                sku = BasePayLib.getSkuMapping().mapToPlatformSku(sku);
                            if (myItemSku.equals(pur.getSkus().get(0)) || myItemSku.equals(sku)) {
                                ConsumeParams consumeParams =
                                        ConsumeParams.newBuilder()
                                                .setPurchaseToken(pur.getPurchaseToken())
                                                .build();
                                mBillingClient.consumeAsync(consumeParams, this);
                                foundItem = true;
                            }

                        }
                    }
                    if (!foundItem) {
                        HashSet<String> productsToConsume = new HashSet<String>();
                        productsToConsume.add(myItemSku);
                        consumePurchases(productsToConsume);
                    }

                }
            }

            // Clears the pending tag before reporting, so a failed flow leaves no pending purchase
            // behind.
            if (mCurrPurchaseOp != null) {
                removePendingPurchaseTag(mCurrPurchaseOp.tag);
            }

            String failEventId = "evPayLibPurchaseFailed";

            // A user cancel posts evPayLibPurchaseCancelled; every other failure code posts
            // evPayLibPurchaseFailed.
            if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.USER_CANCELED) {
                failEventId  = "evPayLibPurchaseCancelled";
            }

            if (mCurrPurchaseOp != null) {
                // The event is delayed 500 ms, while the op is ended at once so a new purchase may
                // start immediately.
                EV.postDelayed(failEventId, mCurrPurchaseOp.tag, 500);
                endAsyncPurchaseOp(mCurrPurchaseOp.item, false, null, null);
            }
        }
    }


    /**
     * Only purchases matching the current op's SKU are processed; without a current op, or for
     * other SKUs, nothing happens, and any exception is swallowed.
     */
    private void handlePurchase(Purchase purchase) {

        if (purchase == null)
            return;

        try {
            String purdata = purchase.getOriginalJson();
            String sig = purchase.getSignature();
            String orderId = null;

            if (mCurrPurchaseOp != null) {
                String myItemSku = mCurrPurchaseOp.item.getStoreSku();
                String sku = getGoogleSubscriptionBaseSku(purchase.getSkus().get(0));
                if (BasePayLib.getSkuMapping() != null)
                    sku = BasePayLib.getSkuMapping().mapToPlatformSku(sku);

                if (myItemSku.equals(purchase.getSkus().get(0)) || myItemSku.equals(sku)) {
                    // PURCHASED with a valid signature leads to success; a pending or unverifiable
                    // purchase ends the op as failed while passing its order id and token along.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                            && verifyPurchase(mBase64PublicKey, purdata, sig)) {
                        synchronized (mPurchases) {
                            mPurchases.put(purchase.getSkus().get(0), purchase);
                        }
                        orderId = purchase.getOrderId();
                        GooglePlayPurchaseTag tag = null;
                        String gpToken = purchase.getPurchaseToken();

                        if (mCurrPurchaseOp.tag instanceof GooglePlayPurchaseTag)
                            tag = (GooglePlayPurchaseTag) mCurrPurchaseOp.tag;

                        if (tag != null) {

                            // The caller's tag is filled from the purchase, marked pending and
                            // stored under the purchase's first SKU so later already-owned checks
                            // find it.
                            tag.updateFromPurchase(purchase);

                            addPendingPurchaseTag(tag);
                            synchronized (mPurchaseTags) {
                                mPurchaseTags.put(purchase.getSkus().get(0), tag);
                            }

                            // Consumables that are not auto-renewing are consumed so they can be
                            // bought again; everything else is acknowledged once if Play has not
                            // yet recorded an acknowledgement.
                            if (tag.isConsumable() && !purchase.isAutoRenewing()) {
                                ConsumeParams consumeParams =
                                        ConsumeParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                mBillingClient.consumeAsync(consumeParams, this);
                            } else {
                                if(!purchase.isAcknowledged()) {
                                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                                            AcknowledgePurchaseParams.newBuilder()
                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                    .build();
                                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
                                }
                            }
                        }

                        // The op is ended before the success event is posted, so listeners see the
                        // result first and the slot is free.
                        endAsyncPurchaseOp(mCurrPurchaseOp.item, true, orderId, gpToken);

                        // The tag is null when the op's tag is not a Play tag, and the event then
                        // carries null.
                        EV.postDelayed("evPayLibPurchaseSuccess", tag, 500);

                    } else {
                        EV.postDelayed("evPayLibPurchaseFailed", mCurrPurchaseOp.tag, 500);
                        endAsyncPurchaseOp(mCurrPurchaseOp.item, false, purchase.getOrderId(), purchase.getPurchaseToken());
                    }
                }

            }
        } catch (Throwable t) {

        }
    }

    /**
     * Base for every background task here: it reconnects when needed and makes doInBackground fail
     * when the client does not become ready in time.
     */
    abstract protected class PayLibTask extends P4PSimpleAsyncTask {

        @Override
        protected void onPreExecute() {
            // Rebuilds the client after a shutdown before the task's background work runs.
            if (mBillingClient == null)
                connect();
        }

        @Override
        protected Boolean doInBackground() {
            // wait up to 2 seconds for the billing client to become ready
            long timeout = 2000;
            // Returns at once when ready; otherwise polls every 50 ms, 40 times for the 2000 ms
            // budget, and returns false if the client never becomes ready.
            if (mBillingClient.isReady()) {
                return true;
            } else {
                while (timeout > 0) {

                    try {
                        SystemClock.sleep(50L);
                    } catch (Throwable t) {

                    }

                    timeout -= 50;

                    if (mBillingClient.isReady()) {
                        return true;
                    }
                }

                return false;
            }
        }
    }

    /**
     * Tries a Play tag first and falls back to a legacy tag, which takes no transaction id, when
     * that constructor throws; returns null if both throw. Callers pass the signature or "-" as
     * the transaction id.
     */
    public GooglePlayPurchaseTag createRestorePurchaseTag(long time, String sku, String orderId, String purchaseToken, String transactionId, boolean validForThisAppBuildType) {
        try {
            return new GooglePlayPurchaseTag(time, sku, orderId, purchaseToken, transactionId, validForThisAppBuildType);
        } catch (Throwable t) {
            try {
                return new LegacyPurchaseTag(time, sku, orderId, purchaseToken, validForThisAppBuildType);
            } catch (Throwable t2) {
                return null;
            }
        }
    }
}

package com.obnomex.p4p.policies.access;

import android.app.Activity;
import android.util.SparseArray;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.P4PAppData;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.p4p.policies.userid.UserIdPolicy;
import com.obnomex.paylib.BasePayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.util.FilesUtil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The gate to the content. An issue is accessible only through a valid access item of the
 * AccessModel (a store purchase, an item granted by the P4P payments server for a coupon, trial
 * abo or free issue, a confirmed print abo), a special access product the model holds, or a valid
 * external abo. With server-side payment verification only synchronized items count. The model is
 * saved encrypted (ACCESS_MODEL_PASSWORD) in the base data dir.
 * <p>
 * P4P payments requests are p4p requests (standard params, udid and app id included) that answer
 * {@code {"status":"ok"|"error", "error":<code>, ...}}; granted items come as
 * {@code payment:{productId, groupId, docId, type, dStart, dEnd, days, orderId}}.
 */
public abstract class AccessPolicy implements EvReceiver, DocAccessFilter, BasePayLib.PayLibPurchaseListener {
    public static final String TAG = "P4PLib2";
    public static final String ACCESS_MODEL_FILENAME = "am";

    /**
     * A coupon redemption started by redeemCoupon; each state change is posted as
     * "evCouponRequestStatusUpdate" with the request.
     */
    public class CouponRequest {
        public enum STATE {
            READY, IN_PROGRESS, SUCCESS_P4P_PAYMENTS_RESTORE_IN_PROGRESS, SUCCESS_ACCESS_UPDATED,
            ERROR_REQUEST_OR_COMM_FAILED, ERROR_NOT_VALID_YET, ERROR_NOT_VALID_FOR_APP, ERROR_NOT_EXISTS
        }

        protected final String mCouponCode;
        protected volatile STATE mState = STATE.READY;

        protected CouponRequest(String couponCode) {
            mCouponCode = couponCode;
        }

        public STATE getState() {
            return mState;
        }

        public String getCouponCode() {
            return mCouponCode;
        }

        protected void setState(STATE state) {
            mState = state;
            EV.post("evCouponRequestStatusUpdate", this);
        }

        protected void start(final String url) {
            setState(STATE.IN_PROGRESS);
            App.get().getGeneralExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> params = new HashMap<>();
                    params.put("coupon", mCouponCode);
                    JSONObject reply = p4pPaymentsRequest(url, params);
                    if (reply == null) {
                        setState(STATE.ERROR_REQUEST_OR_COMM_FAILED);
                        return;
                    }
                    if (!reply.optString("status").equalsIgnoreCase("ok")) {
                        String error = reply.optString("error");
                        if (error.equalsIgnoreCase("notValidYet"))
                            setState(STATE.ERROR_NOT_VALID_YET);
                        else if (error.equalsIgnoreCase("notValidForApp"))
                            setState(STATE.ERROR_NOT_VALID_FOR_APP);
                        else if (error.equalsIgnoreCase("notExists"))
                            setState(STATE.ERROR_NOT_EXISTS);
                        else
                            setState(STATE.ERROR_REQUEST_OR_COMM_FAILED);
                        return;
                    }
                    String productId = reply.optString("productId", null);
                    if (productId != null)
                        addCouponProductIdInProcessing(mCouponCode, productId);
                    setState(STATE.SUCCESS_P4P_PAYMENTS_RESTORE_IN_PROGRESS);
                    List<AccessItem> items = restoreP4PPayments();
                    if (items == null) {
                        if (productId != null)
                            removeCouponProductIdFromProcessing(productId);
                        setState(STATE.ERROR_REQUEST_OR_COMM_FAILED);
                        return;
                    }
                    for (AccessItem item : items) {
                        if (item.isCoupon() || (productId != null && item.getProductId().equalsIgnoreCase(productId)))
                            onCouponItemProcessingCompleted(item);
                    }
                    setState(STATE.SUCCESS_ACCESS_UPDATED);
                }
            });
        }
    }

    /**
     * A trial (probe) abo of a group: PRODUCT_CONFIGURED when made, PRODUCT_AVAILABLE once the
     * payments server offers it to this device (else PRODUCT_NOT_AVAILABLE), then
     * activateAbo -> PRODUCT_ACTIVATION_IN_PROGRESS -> PRODUCT_ACTIVATED with the granted item.
     * Each change is posted as "evTrialAboStatusUpdate" with the trial abo.
     */
    public class TrialAbo {
        public enum STATE {
            PRODUCT_CONFIGURED, PRODUCT_AVAILABLE, PRODUCT_NOT_AVAILABLE, PRODUCT_ACTIVATION_IN_PROGRESS, PRODUCT_ACTIVATED
        }

        protected final AboProduct mProduct;
        protected final int mGroupId;
        protected volatile STATE mState = STATE.PRODUCT_CONFIGURED;

        protected TrialAbo(AboProduct product, int groupId) {
            mProduct = product;
            mGroupId = groupId;
        }

        public STATE getState() {
            return mState;
        }

        public AboProduct getProduct() {
            return mProduct;
        }

        public int getGroupId() {
            return mGroupId;
        }

        protected void setState(STATE state) {
            mState = state;
            EV.post("evTrialAboStatusUpdate", this);
        }

        protected Map<String, String> params() {
            Map<String, String> params = new HashMap<>();
            params.put("productId", mProduct.getProductId());
            params.put("groupId", Integer.toString(mGroupId));
            return params;
        }

        protected void checkAvailability(final String url) {
            App.get().getGeneralExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> params = params();
                    params.put("check", "1");
                    JSONObject reply = p4pPaymentsRequest(url, params);
                    boolean available = reply != null && reply.optString("status").equalsIgnoreCase("ok")
                            && reply.optInt("available", 0) == 1;
                    setState(available ? STATE.PRODUCT_AVAILABLE : STATE.PRODUCT_NOT_AVAILABLE);
                }
            });
        }

        /**
         * Asks the payments server for the trial; only an available trial can be activated.
         *
         * @param notifyUser also show the popups of the app's processing (unused by the library)
         */
        public boolean activateAbo(final boolean notifyUser) {
            final P4PAppData appData = appData();
            if (mState != STATE.PRODUCT_AVAILABLE || appData == null || appData.paymentsProbeAboUrl() == null)
                return false;
            setState(STATE.PRODUCT_ACTIVATION_IN_PROGRESS);
            App.get().getGeneralExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    JSONObject reply = p4pPaymentsRequest(appData.paymentsProbeAboUrl(), params());
                    AccessItem item = grantedItem(reply);
                    if (item == null) {
                        setState(STATE.PRODUCT_NOT_AVAILABLE);
                        return;
                    }
                    onTrialAboProcessingCompleted(item);
                    setState(STATE.PRODUCT_ACTIVATED);
                }
            });
            return true;
        }
    }

    protected AccessModel mAccessModel;
    protected final SparseArray<ExternalAbo> mExternalAbosById = new SparseArray<>();
    protected final SparseArray<String> mSpecDocAccess = new SparseArray<>();
    protected final SparseArray<String> mSpecGroupAccess = new SparseArray<>();
    protected final Map<String, String> mCouponProductIdsInProcessing = new HashMap<>();

    protected AccessPolicy() {
    }

    protected static P4PAppData appData() {
        return App.get().getState() != null ? App.get().getState().getP4PAppData() : null;
    }

    /**
     * A synchronous p4p POST to a payments URL with the user's ids.
     *
     * @return the reply object (a one-element array is accepted), null when the request failed
     */
    protected JSONObject p4pPaymentsRequest(String url, Map<String, String> params) {
        try {
            UserIdPolicy.UserId userId = App.get().getUserIdPolicy().getUserId();
            Map<String, String> p = new HashMap<>(params);
            if (userId != null) {
                p.put("udid", userId.udid);
                if (userId.appId != null)
                    p.put("appId", userId.appId);
                if (userId.p4pSsoId != null)
                    p.put("ssoId", userId.p4pSsoId);
            }
            P4PHttp.Response r = App.get().p4pHttp().p4pPOST(url).postParams(p).processResponseAsString().execSync();
            if (!r.success() || r.getContentStr() == null)
                return null;
            String s = r.getContentStr().trim();
            return s.startsWith("[") ? new JSONArray(s).getJSONObject(0) : new JSONObject(s);
        } catch (Throwable t) {
            App.log(TAG, "payments request failed: " + url, t);
            return null;
        }
    }

    /**
     * Adds the item of an "ok" reply's payment to the model.
     *
     * @return the item, or null when the reply grants none
     */
    protected AccessItem grantedItem(JSONObject reply) {
        if (reply == null || !reply.optString("status").equalsIgnoreCase("ok") || reply.optJSONObject("payment") == null)
            return null;
        try {
            AccessModelBuilder builder = getAccessModel() != null ? getAccessModel().modify() : newAccessModelBuilder();
            AccessItem item = builder.addP4PItem(reply.getJSONObject("payment"));
            builder.buildAndUpdate();
            return item;
        } catch (Throwable t) {
            App.log(TAG, "granted item unreadable", t);
            return null;
        }
    }

    /**
     * Replaces the P4P-granted items of the model with the list the payments server holds for
     * this user ("paymentsList": {status, payments:[...]}).
     *
     * @return the items, or null when the list could not be read
     */
    protected List<AccessItem> restoreP4PPayments() {
        P4PAppData appData = appData();
        if (appData == null || appData.paymentsListUrl() == null)
            return null;
        JSONObject reply = p4pPaymentsRequest(appData.paymentsListUrl(), new HashMap<String, String>());
        if (reply == null || !reply.optString("status").equalsIgnoreCase("ok"))
            return null;
        try {
            AccessModelBuilder builder = getAccessModel() != null ? getAccessModel().modify() : newAccessModelBuilder();
            List<AccessItem> items = new ArrayList<>();
            JSONArray payments = reply.optJSONArray("payments");
            for (int i = 0; payments != null && i < payments.length(); i++)
                items.add(builder.addP4PItem(payments.getJSONObject(i)));
            builder.setP4PRestore(reply);
            builder.buildAndUpdate();
            return items;
        } catch (Throwable t) {
            App.log(TAG, "payments list unreadable", t);
            return null;
        }
    }

    /*
     * Overridables
     */

    /**
     * @return the protocol that syncs store purchases to P4P; none is known to the library, so
     * items stay unsynchronized
     */
    protected P4PSyncProtocol getP4PSyncProtocol() {
        return new NoOpSyncProtocol();
    }

    protected File getAccessModelFile() {
        return new File(App.get().getStoragePolicy().getBaseDataDir(), ACCESS_MODEL_FILENAME);
    }

    /**
     * Loads the saved model; without one (or when it is unreadable) the model is empty.
     */
    protected void loadSavedAccessModel() {
        AccessModelBuilder builder = newAccessModelBuilder();
        File f = getAccessModelFile();
        if (f.exists()) {
            try (InputStream is = FilesUtil.openCryptedFileInputStream(f, App.get().getAppConsts().ACCESS_MODEL_PASSWORD())) {
                java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) > 0)
                    bos.write(buf, 0, n);
                builder.loadFromJson(new JSONObject(new String(bos.toByteArray(), StandardCharsets.UTF_8)));
            } catch (Throwable t) {
                App.logf(TAG, "saved access model unreadable", t);
                builder = newAccessModelBuilder();
            }
        }
        setAccessModel(builder.build());
    }

    public void saveAccessModel(AccessModel accessModel, boolean isRestore) {
        if (accessModel == null)
            return;
        File f = getAccessModelFile();
        try {
            f.getParentFile().mkdirs();
            try (OutputStream os = FilesUtil.openCryptedFileOutputStream(f, App.get().getAppConsts().ACCESS_MODEL_PASSWORD())) {
                os.write(accessModel.toJson().toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            App.logf(TAG, "access model not saved", t);
        }
    }

    /**
     * The library's default pay library has no store payments; an app with store payments sets
     * its own here.
     */
    protected void initPayLib() {
        BasePayLib.initNoPayments(App.get());
    }

    public void onAppCreated() {
        loadSavedAccessModel();
        initPayLib();
        loadExternalAbos();
        EV.register("evAppInitDone", this);
        EV.register("evUserIdEstablished", this);
        EV.register("evUserIdChanged", this);
    }

    public void onAppSessionStarted() {
        checkExternalAbos();
        PrintAboValidator.updateCurrentItems();
    }

    public void onAppSessionEnded() {
        saveAccessModel(getAccessModel(), false);
    }

    @Override
    public boolean uiEvent(String evt, Object params) {
        if ("evAppInitDone".equals(evt)) {
            checkExternalAbos();
            PrintAboValidator.updateCurrentItems();
        } else if ("evUserIdEstablished".equals(evt) || "evUserIdChanged".equals(evt)) {
            // the payments server's list belongs to the app id: read it once the id is known or changed
            App.get().getGeneralExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    restoreP4PPayments();
                }
            });
        }
        return true;
    }

    @Override
    public void payLibPurchaseResult(String transactionIdentifier, SkuItem item, boolean success, Object platformPurchaseTag) {
        if (!success || !(platformPurchaseTag instanceof PurchaseTag))
            return;
        PurchaseTag tag = (PurchaseTag) platformPurchaseTag;
        AccessModelBuilder builder = getAccessModel() != null ? getAccessModel().modify() : newAccessModelBuilder();
        AccessItem newItem = builder.add(tag);
        builder.buildAndUpdate();
        onStorePurchaseCompleted(newItem, tag);
    }

    protected boolean usesServerSidePaymentsVerification() {
        return BasePayLib.get() != null && BasePayLib.get().usesPaymentValidation();
    }

    /**
     * An item counts when it covers the date; with server-side verification only when it is
     * synchronized too (print abos are checked with their own server).
     */
    protected boolean itemGrantsAccess(AccessItem item, Date date) {
        if (date == null || !item.containsDate(date))
            return false;
        return !usesServerSidePaymentsVerification() || item.isSynchronized() || item.getType() == AccessItem.TYPE.PRINT_ABO;
    }

    /**
     * @return true when a counting item of the product covers the current date
     */
    public boolean hasProduct(String productId) {
        AccessModel model = getAccessModel();
        if (model == null || productId == null)
            return false;
        Date now = App.get().currDate();
        for (AccessItem item : model.getItems(productId, null)) {
            if (itemGrantsAccess(item, now))
                return true;
        }
        return false;
    }

    /**
     * @return true when an abo (or print abo) item of the group covers the date, or the group's
     * special access product is held
     */
    public boolean hasGroupAccess(int groupId, Date date) {
        String spec = mSpecGroupAccess.get(groupId);
        if (spec != null && hasProduct(spec))
            return true;
        AccessModel model = getAccessModel();
        if (model == null || date == null)
            return false;
        for (AccessItem item : model.getItems(groupId, date)) {
            if (item.getType() != AccessItem.TYPE.SINGLE && itemGrantsAccess(item, date))
                return true;
        }
        return false;
    }

    /**
     * A sub group's issues are also covered by the access to its parent group.
     */
    public boolean hasGroupAccess(Group group, Date date) {
        if (group == null)
            return false;
        if (hasGroupAccess(group.getGroupId(), date))
            return true;
        Group parent = group.getParentGroup();
        return parent != null && parent != group && hasGroupAccess(parent.getGroupId(), date);
    }

    @Override
    public boolean hasDocAccess(Issue doc) {
        if (doc == null)
            return false;
        if (hasSpecDocAccess(doc))
            return true;
        if (hasGroupAccess(doc.getGroup(), doc.getReleaseDateFull()))
            return true;
        AccessModel model = getAccessModel();
        if (model != null) {
            for (AccessItem item : model.getItems()) {
                if (item.getType() == AccessItem.TYPE.SINGLE && item.getDocId() == doc.getId()
                        && (!usesServerSidePaymentsVerification() || item.isSynchronized()))
                    return true;
            }
        }
        for (ExternalAbo abo : getValidExternalAbos()) {
            if (abo.hasDocAccess(doc))
                return true;
        }
        return false;
    }

    /**
     * @return the products that would give access to the issue, none when it is accessible
     */
    @Override
    public String[] getDocAccessProducts(Issue doc) {
        if (hasDocAccess(doc))
            return new String[0];
        Set<String> products = new LinkedHashSet<>();
        AboProduct single = doc.getSinglePurchaseProduct();
        if (single != null)
            products.add(single.getProductId());
        if (doc.getGroup() != null && doc.getGroup().getProducts() != null) {
            for (AboProduct p : doc.getGroup().getProducts()) {
                if (p.isAvailable())
                    products.add(p.getProductId());
            }
        }
        String spec = mSpecDocAccess.get(doc.getId());
        if (spec != null)
            products.add(spec);
        spec = mSpecGroupAccess.get(doc.getGroupId());
        if (spec != null)
            products.add(spec);
        return products.toArray(new String[0]);
    }

    /**
     * Makes the issue accessible to holders of the given access product.
     */
    protected void addSpecDocAccess(int docId, String accessProduct) {
        synchronized (mSpecDocAccess) {
            mSpecDocAccess.put(docId, accessProduct);
        }
    }

    /**
     * Makes the group accessible to holders of the given access product.
     */
    protected void addSpecGroupAccess(int groupId, String accessProduct) {
        synchronized (mSpecGroupAccess) {
            mSpecGroupAccess.put(groupId, accessProduct);
        }
    }

    public boolean hasSpecDocAccess(Issue doc) {
        String spec = mSpecDocAccess.get(doc.getId());
        if (spec != null && hasProduct(spec))
            return true;
        spec = mSpecGroupAccess.get(doc.getGroupId());
        return spec != null && hasProduct(spec);
    }

    /*
     * Coupons, trial abos, free issues, purchases
     */

    /**
     * @return the started request, null when the app data names no coupon service
     */
    public CouponRequest redeemCoupon(String couponCode) {
        P4PAppData appData = appData();
        if (couponCode == null || appData == null || appData.paymentsCouponVerifyUrl() == null)
            return null;
        CouponRequest request = new CouponRequest(couponCode.trim());
        request.start(appData.paymentsCouponVerifyUrl());
        return request;
    }

    /**
     * @return the trial abo of the issue's group (its availability is checked in the background),
     * null when trial abos cannot be used or the group offers none
     */
    public TrialAbo trialAboRequest(Issue doc) {
        P4PAppData appData = appData();
        if (doc == null || doc.getGroup() == null || appData == null || appData.paymentsProbeAboUrl() == null || !canUseProbeAbo())
            return null;
        AboProduct product = doc.getGroup().getProbeAboProduct(true);
        if (product == null)
            return null;
        TrialAbo trialAbo = new TrialAbo(product, doc.getGroupId());
        trialAbo.checkAvailability(appData.paymentsProbeAboUrl());
        return trialAbo;
    }

    /**
     * A trial abo is offered until one was used, when the app data allows one per app.
     */
    public boolean canUseProbeAbo() {
        P4PAppData appData = appData();
        AccessModel model = getAccessModel();
        if (appData == null || model == null || appData.paymentsProbeAboUrl() == null)
            return false;
        if (appData.paymentsProbeAboOncePerApp()) {
            for (AccessItem item : model.getItems()) {
                if (item.isProbeAbo())
                    return false;
            }
        }
        return true;
    }

    protected void addCouponProductIdInProcessing(String couponCode, String productId) {
        synchronized (mCouponProductIdsInProcessing) {
            mCouponProductIdsInProcessing.put(productId, couponCode);
        }
    }

    protected void removeCouponProductIdFromProcessing(String productId) {
        synchronized (mCouponProductIdsInProcessing) {
            mCouponProductIdsInProcessing.remove(productId);
        }
    }

    protected void onCouponItemProcessingCompleted(AccessItem item) {
        removeCouponProductIdFromProcessing(item.getProductId());
    }

    protected void onTrialAboProcessingCompleted(AccessItem item) {
        App.log(TAG, "trial abo activated: " + item);
    }

    protected void onNewAccessItemSynchronizedWithP4P(AccessItem newItem, AccessItem item) {
        App.log(TAG, "access item synchronized: " + newItem);
    }

    protected void onStorePurchaseCompleted(AccessItem item, PurchaseTag tag) {
        App.log(TAG, "store purchase completed: " + item);
    }

    /**
     * Restores the store's purchases and the items the payments server holds for this user.
     */
    public void restorePurchases() {
        if (BasePayLib.get() != null)
            BasePayLib.get().restoreManagedItems();
        App.get().getGeneralExecutor().execute(new Runnable() {
            @Override
            public void run() {
                restoreP4PPayments();
            }
        });
    }

    /**
     * Starts the store purchase of the product (for the issue, for single purchases) in the
     * current activity; the access item follows through payLibPurchaseResult.
     *
     * @return the purchase's tag, null when no purchase was started
     */
    public PurchaseTag purchase(AboProduct product, Issue issue) {
        BasePayLib lib = BasePayLib.get();
        if (lib == null || product == null)
            return null;
        PurchaseTag tag = lib.createNewPurchaseTag(product, issue);
        SkuItem sku = product.getSku();
        Activity activity = App.get().getCurrentActivity();
        if (tag == null || sku == null || lib.purchaseItem(activity, this, sku, tag) == null) {
            EV.post("evPayLibPurchaseCancelled", tag);
            return null;
        }
        return tag;
    }

    /**
     * Asks the payments server for a free issue product of the issue; the result is posted as
     * "evFreeIssueStatusUpdate" with the issue (its access then follows from the granted item).
     *
     * @param startDownload start the issue's download once it is granted
     */
    public void buyFreeIssue(final Issue issue, final AboProduct product, final boolean startDownload) {
        final P4PAppData appData = appData();
        if (issue == null || product == null || !product.isFreeIssueProduct() || appData == null || appData.paymentsBuyUrl() == null) {
            EV.post("evFreeIssueStatusUpdate", issue);
            return;
        }
        App.get().getGeneralExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("productId", product.getProductId());
                params.put("groupId", Integer.toString(issue.getGroupId()));
                params.put("docId", Integer.toString(issue.getId()));
                AccessItem item = grantedItem(p4pPaymentsRequest(appData.paymentsBuyUrl(), params));
                if (item != null && startDownload && issue.getDir() != null)
                    issue.getDir().startDownload();
                EV.post("evFreeIssueStatusUpdate", issue);
            }
        });
    }

    /*
     * Access model
     */

    public synchronized void setAccessModel(AccessModel accessModel) {
        mAccessModel = accessModel;
    }

    public synchronized AccessModel getAccessModel() {
        return mAccessModel;
    }

    public AccessModelBuilder newAccessModelBuilder() {
        return new AccessModelBuilder();
    }

    /*
     * External abos
     */

    /**
     * Reloads the saved state of the registered external abos; subclasses add their own.
     */
    protected void loadExternalAbos() {
        for (ExternalAbo abo : getAllExternalAbos()) {
            if (!abo.isNew())
                abo.load();
        }
    }

    /**
     * Registers the abo (replacing one of the same id). A new abo (a login) is checked at once,
     * announced by "evExternalAboInitialCheckStart"; a saved one is loaded and checked when due.
     */
    public void addExternalAbo(ExternalAbo abo) {
        if (abo == null)
            return;
        if (!abo.isNew())
            abo.load();
        synchronized (mExternalAbosById) {
            mExternalAbosById.put(abo.getId(), abo);
        }
        if (abo.isNew() || abo.needsCheck())
            checkExternalAbo(abo);
        EV.post("evDocAccessUpdated", abo);
    }

    public void removeExternalAbo(ExternalAbo abo) {
        synchronized (mExternalAbosById) {
            if (mExternalAbosById.get(abo.getId()) == abo)
                mExternalAbosById.remove(abo.getId());
        }
        EV.post("evDocAccessUpdated", abo);
    }

    public List<ExternalAbo> getAllExternalAbos() {
        List<ExternalAbo> list = new ArrayList<>();
        synchronized (mExternalAbosById) {
            for (int i = 0; i < mExternalAbosById.size(); i++)
                list.add(mExternalAbosById.valueAt(i));
        }
        return list;
    }

    public List<ExternalAbo> getValidExternalAbos() {
        List<ExternalAbo> list = new ArrayList<>();
        for (ExternalAbo abo : getAllExternalAbos()) {
            if (abo.isValid())
                list.add(abo);
        }
        return list;
    }

    public ExternalAbo getFirstValidExternalAbo() {
        for (ExternalAbo abo : getAllExternalAbos()) {
            if (abo.isValid())
                return abo;
        }
        return null;
    }

    public void checkExternalAbos() {
        for (ExternalAbo abo : getAllExternalAbos()) {
            if (abo.needsCheck())
                checkExternalAbo(abo);
        }
    }

    /**
     * Checks the abo in the background and posts "evExternalAboCheckStatusValid|Invalid|FailedToCheck"
     * with the abo, then "evDocAccessUpdated".
     */
    public void checkExternalAbo(final ExternalAbo abo) {
        if (abo.isNew())
            EV.post("evExternalAboInitialCheckStart", abo);
        App.get().getGeneralExecutor().execute(new Runnable() {
            @Override
            public void run() {
                ExternalAbo.EXT_ABO_STATUS status = abo.check();
                switch (status) {
                    case VALID:
                        abo.setIsNew(false);
                        EV.post("evExternalAboCheckStatusValid", abo);
                        break;
                    case INVALID:
                        EV.post("evExternalAboCheckStatusInvalid", abo);
                        break;
                    default:
                        EV.post("evExternalAboCheckStatusFailedToCheck", abo);
                        break;
                }
                EV.post("evDocAccessUpdated", abo);
            }
        });
    }
}

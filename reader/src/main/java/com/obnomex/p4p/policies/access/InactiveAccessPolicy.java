/*
 * Access policy that does nothing and grants nothing. Loading, saving, session events, restores
 * and every callback are empty, every access and product check returns false, and the coupon and
 * trial requests return null. Its sync protocol is a NoOpSyncProtocol, which returns false without
 * touching the builder.
 */
package com.obnomex.p4p.policies.access;

import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.PurchaseTag;

import java.util.Date;

public class InactiveAccessPolicy extends AccessPolicy {
    
    @Override
    protected P4PSyncProtocol getP4PSyncProtocol() {
        return new NoOpSyncProtocol();
    }
    
    @Override protected void loadSavedAccessModel() {}
    @Override public void saveAccessModel(AccessModel accessModel, boolean isRestore) {}
    @Override protected void initPayLib() {}

    @Override public void onAppCreated() {}
    @Override public void onAppSessionStarted() {}
    @Override public void onAppSessionEnded() {}
    @Override public boolean uiEvent(String evt, Object params) {return false;}
    @Override public boolean hasProduct(String productId) { return false; }
    @Override protected boolean usesServerSidePaymentsVerification() { return false; }
    @Override public boolean hasGroupAccess(int groupId, Date date) {return false;}
    @Override public boolean hasGroupAccess(Group group, Date date) {return false;}

    /**
     * Callers must handle a null result from both the coupon request and the trial request.
     */
    @Override public CouponRequest redeemCoupon(String reference) { return null;}
    @Override public TrialAbo trialAboRequest(Issue doc) {return null;}

    @Override protected void addCouponProductIdInProcessing(String couponCode, String id) {}
    @Override protected void removeCouponProductIdFromProcessing(String id) {}

    @Override public void restorePurchases() {}

    @Override protected void onTrialAboProcessingCompleted(AccessItem item) {}
    @Override protected void onCouponItemProcessingCompleted(AccessItem item) {}
    @Override protected void onNewAccessItemSynchronizedWithP4P(AccessItem newItem, AccessItem item) {}
    @Override protected void onStorePurchaseCompleted(AccessItem item, PurchaseTag tag) {}

    @Override public boolean canUseProbeAbo() {return false;}

    @Override protected void addSpecDocAccess(int docId, String appId) {}
    @Override protected void addSpecGroupAccess(int groupId, String appId) {}
    @Override public boolean hasDocAccess(Issue doc) {return false;}
    /**
     * Returns an empty array rather than null, so callers can iterate over it without a null
     * check.
     */
    @Override public String[] getDocAccessProducts(Issue doc) {return new String[0];}

    /**
     * The passed model is discarded.
     */
    @Override public synchronized void setAccessModel(AccessModel accessModel) {}
}

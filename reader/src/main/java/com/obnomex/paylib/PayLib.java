package com.obnomex.paylib;

import android.content.Context;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.p4p.policies.access.AccessModel;
import com.obnomex.p4p.policies.access.AccessModelBuilder;
import com.obnomex.p4p.policies.access.AccessPolicy;

/**
 * Base of the store pay libraries. A purchase the store has started but not finished keeps its
 * tag among the access model's pending purchase tags (saved with the model) until it succeeds,
 * fails or is consumed.
 */
public abstract class PayLib extends BasePayLib {

    protected PayLib(Context ctx) {
        super(ctx);
    }

    /**
     * A tag that is not a PurchaseTag is ignored.
     */
    protected void addPendingPurchaseTag(Object tag) {
        if (tag instanceof PurchaseTag)
            updatePendingPurchaseTag((PurchaseTag) tag, true);
    }

    protected void removePendingPurchaseTag(Object tag) {
        if (tag instanceof PurchaseTag)
            updatePendingPurchaseTag((PurchaseTag) tag, false);
    }

    private void updatePendingPurchaseTag(PurchaseTag tag, boolean pending) {
        AccessPolicy policy = App.get().getAccessPolicy();
        synchronized (policy) {
            AccessModel current = policy.getAccessModel();
            AccessModelBuilder builder = current != null ? current.modify() : policy.newAccessModelBuilder();
            if (pending)
                builder.addPendingPurchaseTag(tag);
            else
                builder.removePendingPurchaseTag(tag);
            AccessModel model = builder.build();
            policy.setAccessModel(model);
            policy.saveAccessModel(model, false);
        }
    }
}

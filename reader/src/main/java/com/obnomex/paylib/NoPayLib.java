package com.obnomex.paylib;

import android.app.Activity;
import android.content.Context;

import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.IssueBundle;
import com.obnomex.p4p.model.PurchaseTag;

import java.util.ArrayList;
import java.util.List;

/**
 * The pay library of an app without store payments: nothing can be bought or restored, item data
 * loads empty, and no purchase tag is made.
 */
public class NoPayLib extends BasePayLib {

    public NoPayLib(Context ctx) {
        super(ctx);
    }

    @Override
    public PurchaseTag createNewPurchaseTag(IssueBundle iss) {
        return null;
    }

    @Override
    public PurchaseTag createNewPurchaseTag(AboProduct prd, Issue iss) {
        return null;
    }

    @Override
    public PurchaseTag createPurchaseTagFromJson(String in) {
        return null;
    }

    @Override
    public void loadItemData(PayLibItemDataListener callback, List<String> sku, String devPayload) {
        // The empty list is delivered at once on the caller's thread, whatever skus or payload
        // were asked for. A null callback makes the call a no-op.
        if (callback != null)
            callback.payLibItemDataLoaded(new ArrayList<SkuItem>());
    }

    @Override
    public void shutdown() {
    }

    @Override
    public boolean restoreManagedItems() {
        return false;
    }

    @Override
    public boolean usesPaymentValidation() {
        return false;
    }

    @Override
    public String purchaseItem(Activity host, SkuItem item, PurchaseTag currentTag) {
        return null;
    }

    @Override
    public String purchaseItem(Activity host, PayLibPurchaseListener callback, SkuItem item, Object platformPurchaseTag) {
        // No purchase starts, so the given callback is never invoked.
        return null;
    }
}

/*
 * Buys a single issue directly. buyIssue creates a BuyOperation, which subscribes to product and
 * payment events and starts the product's price load, and the operation is then kept in a
 * synchronized list of active operations. When the SKU load for its product finishes, the
 * operation starts the purchase through the access policy, and a purchase success event shows a
 * confirmation popup. Bundle purchases are refused.
 */
package com.obnomex.p4p.policies.issueclick;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.IssueBundle;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.p4plib.R;

import java.util.ArrayList;
import java.util.List;

public class DirectBuyIssueActionPolicy extends IssueActionPolicy {

    /**
     * Guarded by synchronizing on the list itself, as both the add and the remove do.
     */
    private final List<BuyOperation> mActiveOperations = new ArrayList<>();

    @Override
    public boolean buyIssue(@NonNull P4PBaseActivity activity,
                            @NonNull Issue issue, @Nullable AboProduct product, @NonNull Object tag1, @Nullable Object tag2) {
        // Without a product nothing is bought and no event receivers are registered.
        if (product == null) {
            return false;
        }

        // Registration happens in the constructor, before start(), so a SKU-done event raised
        // during loadPrice still reaches this operation.
        BuyOperation op = new BuyOperation(issue, product);
        if (!op.start()) {
            return false;
        }

        synchronized (mActiveOperations) {
            // ArrayList.add always returns true, so a started operation reports success.
            return mActiveOperations.add(op);
        }
    }

    @Override
    public boolean buyBundle(P4PBaseActivity activity, IssueBundle bundle, Object tag2, Object tag3) {
        return false;
    }

    private void buyTaskFinished(BuyOperation op, boolean success) {
        synchronized (mActiveOperations) {
            if (mActiveOperations.contains(op)) {
                mActiveOperations.remove(op);
            }
        }
    }

    private final class BuyOperation implements EvReceiver {

        private AboProduct mAboProduct;
        private PurchaseTag mPurchaseTag;
        private Issue mIssue;
        private Group mGroup;

        BuyOperation(@NonNull Issue issue, AboProduct product) {
            EV.register("evAboProductSkuLoadingDone", this);
            EV.register("evPayLibPurchaseCancelled", this);
            EV.register("evPayLibPurchaseFailed", this);
            EV.register("evPayLibPurchaseSuccess", this);
            mAboProduct = product;
            mIssue = issue;
            mGroup = issue.getGroup();
        }

        public boolean start() {
            mAboProduct.loadPrice();
            return true;
        }

        @Override
        public boolean uiEvent(String event, Object data) {
            // The identity check on data lets only this operation's product trigger a purchase; a
            // SKU-done event for another product falls through and returns true.
            if (event.equals("evAboProductSkuLoadingDone") && data == mAboProduct) {
                // A product that has no SKU after loading cannot be purchased, so the event is
                // left unhandled.
                if (mAboProduct.getSku() == null) {
                    return false;
                }

                mPurchaseTag = App.get().getAccessPolicy().purchase(mAboProduct, mIssue);
                return true;
            }

            // Payment events are not compared with this operation's product or purchase tag, so
            // each registered operation reacts to them.
            if (event.equals("evPayLibPurchaseSuccess")) {
                try {
                    App.get().popups().newMsg(R.string.buyProductDeeplinkPurchaseSuccessMsgText)
                            .setTitle(R.string.buyProductDeeplinkPurchaseSuccessMsgTitle)
                            .show();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else if (event.equals("evPayLibPurchaseCancelled")) {
                // nothing to do
            } else if (event.equals("evPayLibPurchaseFailed")) {
                // nothing to do
            }

            return true;
        }
    }
}

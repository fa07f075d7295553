/*
 * Handles buy deeplinks. For the engine buy prefix it reads a group id and a product id from the
 * URL, looks up that group and its product, picks an issue for the product, and asks the issue
 * action policy to buy it from the current activity. Other URLs return false.
 */
package com.obnomex.p4p.policies.deeplinks;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.util.Parse;

public class BaseDeeplinkPolicy extends DeeplinkPolicy {
    public static final String ENGINE_LEVEL_OP_PREFFIX_BUY = "obnomex://engine/buy/";

    @Override
    public boolean processDeeplinkImpl(String url) {
        if (!url.startsWith("obnomex://engine/buy/")) {
            return false;
        }
        try {
            String[] split = url.substring(19).split("/");
            int groupId = Parse.integer(split[0], 0);
            String productId = split[1];
            Group group = App.get().getState().getPdfPlaces().findGroupById(groupId);
            AboProduct product = group.getAboProductById(productId);
            // Falls back to the group's latest document when no document belongs to the product.
            Issue issue = group.getDocumentForProduct(product);
            if (issue == null) {
                issue = group.getLatestDoc();
            }
            if (issue == null || product == null) {
                return false;
            }
            return App.get().getIssueActionPolicy().buyIssue(App.get().getCurrentActivity(), issue, product, url, null);
        } catch (Throwable th) {
            th.printStackTrace();
            return false;
        }
    }
}

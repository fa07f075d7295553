/*
 * Handles the server reply to a plus-app migration by posting the outcome as an
 * evPlusMigrationFinished event and then restoring purchases.
 */
package com.obnomex.app.policies;

import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.p4p.model.P4PHistoricalRestore;

import java.util.HashMap;
import java.util.Map;

final class PlusMigrationResponseProcessor extends P4PHttp.StringResponseProcessor {

    final String plusAppId;

    PlusMigrationResponseProcessor(String plusAppId) {
        this.plusAppId = plusAppId;
    }

    @Override
    public final P4PHttp.Response processResponse(P4PHttp.Response rs) {
        P4PHttp.Response response = super.processResponse(rs);
        final Map<String, Object> data = new HashMap<>();
        // The result is true only when a response exists and succeeded. The body and code are
        // added only when a response exists, while the plus app id is always included.
        data.put(FAZMigrationPolicy.EXTRA_RESULT, response != null && response.success());
        if (response != null) {
            String respStr = response.getContentStr();
            if (respStr != null) {
                data.put(FAZMigrationPolicy.EXTRA_RESPONSE, respStr);
            }
            data.put(FAZMigrationPolicy.EXTRA_CODE, response.code());
        }
        data.put(FAZMigrationPolicy.EXTRA_PLUS_APPID, plusAppId);
        EV.post(FAZMigrationPolicy.EV_PLUS_MIGRATION_FINSHED, data);

        // Purchases are restored and P4PHistoricalRestore.get(true) is called each time this runs,
        // whether or not the migration succeeded.
        App.get().getAccessPolicy().restorePurchases();
        P4PHistoricalRestore.get(true);
        return response;
    }

}

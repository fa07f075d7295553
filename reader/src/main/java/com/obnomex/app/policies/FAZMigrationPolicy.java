/*
 * Extends the legacy audio migration with two extra paths. One recovers an external subscription
 * file left by the old app while the legacy subscription loads. The other asks a server to migrate
 * data from a separate plus app by id. The plus migration needs both the migrationUrl parameter
 * and the app id, and if the app id is not known yet it waits for evAppIdChanged and retries.
 * PlusMigrationResponseProcessor handles the server reply.
 */
package com.obnomex.app.policies;

import com.obnomex.app.FAZApp;
import com.obnomex.app.model.FAZExternalAbo;
import com.obnomex.audio.content.LegacyP4PAudioMigrationPolicy;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.migration.legacyp4p.AboModel;
import com.obnomex.p4p.policies.migration.legacyp4p.Settings;

import java.io.File;

import org.json.JSONObject;

public class FAZMigrationPolicy extends LegacyP4PAudioMigrationPolicy implements EvReceiver {

    public static final String EV_PLUS_MIGRATION_FINSHED = "evPlusMigrationFinished";
    public static final String EXTRA_RESULT = "result";
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_RESPONSE = "response";
    public static final String EXTRA_PLUS_APPID = "plusAppId";

    /**
     * Plus app id of the last migration request, kept so the evAppIdChanged retry can repeat it.
     */
    private String mPendingAppId;

    public FAZMigrationPolicy(String dbLegacyFolder, String abokey, String settingsKey, String audioxKey) {
        super(dbLegacyFolder, abokey, settingsKey, audioxKey);
    }

    /**
     * Returns the migrationUrl app parameter, or null if the app state cannot be read.
     */
    private String getBaseUrl() {
        try {
            return App.get().getState().getP4PAppData().getParameters().optString("migrationUrl");
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    protected AboModel loadAbo() {
        // After the base load, looks in the external files directory for a file named with the MD5
        // of the user id, the legacy MAC and .exam. It migrates that file with the key derived
        // from the user id. Only a successful recovery is saved and added to the access policy, if
        // one exists.
        AboModel aboModel = super.loadAbo();

        String userName = super.getRegisteredUserId();
        if (userName != null && ABO_STORE_SK != null) {
            String mac = super.getLegacyMAC();
            String filename = Settings.calculateMD5(userName + mac + ".exam");
            File extFile = new File(App.get().getExternalFilesDir(null), filename);

            FAZExternalAbo fazExternalAbo = new FAZExternalAbo();
            boolean recovered = fazExternalAbo.migrateOldData(extFile.getAbsolutePath(), ABO_STORE_SK(userName));
            if (recovered) {
                fazExternalAbo.save();

                if (App.get().getAccessPolicy() != null) {
                    App.get().getAccessPolicy().addExternalAbo(fazExternalAbo);
                }
            }
        }

        return aboModel;
    }

    public boolean migrateFromPlusApp(final String plusAppId, final String plusAccess) {
        if (plusAppId == null || plusAppId.length() == 0) {
            return false;
        }

        // Stored before any check, so a later evAppIdChanged can retry even if this call stops
        // early.
        mPendingAppId = plusAppId;

        // Access data is migrated at once and not again on the retry, which passes null.
        if (plusAccess != null && plusAccess.length() > 0) {
            //migrate plus access data
            FAZApp.get().getAccessPolicy().migrateFromPlusApp(plusAccess);
        }

        final String baseUrl = getBaseUrl();
        if (baseUrl == null || baseUrl.length() == 0) {
            return false;
        }

        final String udid = App.get().p4pInstanceParams().getUDID();
        final String appId = App.get().p4pInstanceParams().getAPPID();
        if (appId == null || appId.length() == 0) {
            // retry once the app id is known
            EV.register("evAppIdChanged", this);
            return false;
        }

        final JSONObject postData;
        try {
            postData = new JSONObject();
            postData.put("migrateAppId", plusAppId);
            postData.put("appId", appId);
            postData.put("udid", udid);
            postData.put("applicationId", App.get().getAppConsts().APPLICATION_ID());
        } catch (Throwable t) {
            return false;
        }

        // The request runs asynchronously, so true means the request was sent, not that the
        // migration succeeded.
        App.get().p4pHttp().POST(baseUrl).postDataJSON(postData)
                .processResponseWith(new PlusMigrationResponseProcessor(plusAppId))
                .build().execAsync();

        return true;
    }

    @Override
    public boolean uiEvent(String event, Object data) {
        // Retries only when the app id event carries data and a plus migration is waiting.
        if (event.equals("evAppIdChanged") && data != null && mPendingAppId != null) {
            migrateFromPlusApp(mPendingAppId, null);
        }

        return true;
    }
}

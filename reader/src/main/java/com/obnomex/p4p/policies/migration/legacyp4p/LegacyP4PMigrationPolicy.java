package com.obnomex.p4p.policies.migration.legacyp4p;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.obnomex.p4p.core.App;
import com.obnomex.paylib.BasePayLib;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Migration from an installation of the legacy P4P library: its encrypted stores (abo model,
 * archive, settings, push) lie under the legacy app's files dir, named from the user id and the
 * device MAC, and keyed by the app's store keys (settings, archive, abo) mixed with a seed. The
 * stores are read by DataMigration20160914 and copied over by the models that load them.
 */
public class LegacyP4PMigrationPolicy extends com.obnomex.p4p.policies.migration.MigrationPolicy {

    protected final String SS_SETTINGS_SK;
    protected final String ARCHIVE_STORE_SK;
    protected final String ABO_STORE_SK;
    /**
     * Package name of the legacy app, whose external files dir held the stores.
     */
    protected final String mLegacyPackage;

    public LegacyP4PMigrationPolicy(String settingsKey, String archiveStoreKey, String aboStoreKey, String legacyPackage) {
        SS_SETTINGS_SK = settingsKey;
        ARCHIVE_STORE_SK = archiveStoreKey;
        ABO_STORE_SK = aboStoreKey;
        mLegacyPackage = legacyPackage;
    }

    private static byte[] storeKey(String key, String seed) {
        if (key == null) return null;
        return Settings.calculateMD5(key + seed).getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * The key of the settings and cache stores for this seed (user id and device string).
     */
    public byte[] SS_SETTINGS_SK(String seed) {
        return storeKey(SS_SETTINGS_SK, seed);
    }

    /**
     * The key of the archive, push and audio stores for this seed.
     */
    public byte[] ARCHIVE_STORE_SK(String seed) {
        return storeKey(ARCHIVE_STORE_SK, seed);
    }

    /**
     * The key of the abo stores for this seed.
     */
    public byte[] ABO_STORE_SK(String seed) {
        return storeKey(ABO_STORE_SK, seed);
    }

    /**
     * The legacy app's external files dir; the app's own one when no legacy package is set.
     */
    public File getLegacyBaseStorageDir() {
        if (mLegacyPackage == null) {
            return App.get().getExternalFilesDir(null);
        }
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + mLegacyPackage + "/files");
    }

    /**
     * The store account of the pay lib (its null account when it has none); null without a pay lib.
     */
    public String getRegisteredUserId() {
        BasePayLib payLib = BasePayLib.get();
        return payLib != null ? payLib.getCurrentUserId() : null;
    }

    /**
     * The Wi-Fi MAC the legacy library named its files with; null when it cannot be read.
     */
    @Override
    public String getLegacyMAC() {
        try {
            WifiManager wm = (WifiManager) App.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wm.getConnectionInfo().getMacAddress();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The abo model in the app's data dir; on its first load it takes over the legacy abo store.
     * Null without a registered user or an abo key.
     */
    protected AboModel loadAbo() {
        String userId = getRegisteredUserId();
        if (userId == null || ABO_STORE_SK == null) return null;

        File file = new File(App.get().getStoragePolicy().getBaseDataDir(), Settings.calculateMD5(userId + ".am"));
        AboModel aboModel = new AboModel(file.getAbsolutePath(), ABO_STORE_SK(userId));
        aboModel.loadData();
        return aboModel;
    }

    @Override
    protected boolean performMigrationPreload() {
        loadAbo();
        return true;
    }
}

/*
 * Extends the legacy migration so that, before the base preload runs, an old encrypted audio store
 * is read and its items are rewritten into a P4PAudioContentManager.ItemStore. LegacyAudioStorage
 * decodes the two binary blocks of the old store into sectioned items and a flat archive list.
 * p4pAudioMigrate copies those lists into the new store and writes it.
 */
package com.obnomex.audio.content;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.migration.legacyp4p.LegacyP4PMigrationPolicy;
import com.obnomex.p4p.policies.migration.legacyp4p.Settings;
import com.obnomex.util.CryptedStorage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class LegacyP4PAudioMigrationPolicy extends LegacyP4PMigrationPolicy {

    protected LegacyP4PAudioMigrationPolicy(String p4pBundleName, String p4pCategoryId, String p4pRefreshKey, String downloadPath) {
        super(p4pBundleName, p4pCategoryId, p4pRefreshKey, downloadPath);
    }

    /**
     * Returns false without touching files unless both a registered user id and ARCHIVE_STORE_SK
     * are present. The store's file name and its key both come from device-specific values; the
     * key is built from "p4p_audio" joined with the Android id.
     */
    private boolean p4pAudioMigrate() {
        if (getRegisteredUserId() == null || ARCHIVE_STORE_SK == null) return false;

        final String androidId = Settings.getANDROID_ID(App.get());
        final String storeFilename = Settings.genDeviceSpecificFileName("p4p_audio", "content_manager");

        File legacyContentStore = new File(getLegacyBaseStorageDir(), storeFilename);
        LegacyAudioStorage storage = new LegacyAudioStorage(legacyContentStore.getAbsolutePath(), ARCHIVE_STORE_SK("p4p_audio" + androidId));
        if (storage.load()) {

            P4PAudioContentManager.ItemStore newStore = new P4PAudioContentManager.ItemStore();
            newStore.issueItems = storage.groupedItems;
            newStore.archive = storage.items;

            return newStore.writeToFile();
        }

        return false;
    }

    @Override
    public boolean performMigrationPreload() {
        // The audio result is ignored, so the base preload runs whether or not the old store
        // existed.
        p4pAudioMigrate();
        return super.performMigrationPreload();
    }

    static final class LegacyAudioStorage extends CryptedStorage {

        public LegacyAudioStorage(String filePath, byte[] sk) {
            super(filePath, sk);
        }

        private HashMap groupedItems = new HashMap();
        private ArrayList items;

        @Override
        public final synchronized boolean load() {
            if (!super.load()) return false;

            try {
                byte[] buf = getBin(1);
                if (buf != null) {
                    groupedItems.clear();

                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
                    ArrayList arr;

                    // Block 1 holds a section count, then for each section an int index, an int
                    // item count and that many modified-UTF JSON strings. For example, a count of
                    // 2, with section 0 holding one item and section 3 holding none, leaves only
                    // key 0 in groupedItems, because empty sections are not stored.
                    int c = dis.readInt();
                    for (int i=0; i<c; i++) {
                        int sectionIdx = dis.readInt();
                        arr = new ArrayList();

                        int s = dis.readInt();
                        for (int p=0; p<s; p++) {
                            String itemJson = dis.readUTF();
                            JSONObject obj = new JSONObject(itemJson);
                            arr.add(new P4PAudioItem(obj));
                        }

                        if (arr.size() > 0) groupedItems.put(sectionIdx, arr);
                    }
                }

                buf = getBin(2);
                if (buf != null) {
                    // Block 2 holds a plain item count followed by the JSON strings. When the
                    // block is absent, items stays null and the new store's archive is set to
                    // null.
                    items = new ArrayList();

                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
                    ArrayList arr = new ArrayList();
                    P4PAudioItem item;

                    int s = dis.readInt();
                    for (int p = 0; p < s; p++) {
                        String itemJson = dis.readUTF();
                        JSONObject obj = new JSONObject(itemJson);
                        item = new P4PAudioItem(obj);
                        items.add(item);
                    }
                }

                return true;

            }catch (Throwable ex) {}

            // Any read or JSON error ends here, even when groupedItems was already partly filled.
            return false;
        }

    }

}

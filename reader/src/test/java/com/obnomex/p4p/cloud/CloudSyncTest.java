package com.obnomex.p4p.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import host.WithContentServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.contentserver.ContentServer;

/**
 * A sync of the cloud store against the content server while the user changes values: a value set or deleted after
 * the sync read the local values keeps its change (a page bookmark taken off and on again while a sync ran was lost).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest extends WithContentServer {

    @Test
    public void valuesChangedWhileASyncRunsKeepTheirChangeForTheNextSync() throws Exception {
        Runnable[] duringRequest = { () -> { } };
        File dir = Files.createTempDirectory("cloud").toFile();
        String base = ContentServer.baseUrl();
        CloudManager cm = new CloudManager(dir, "p4pCloud", "0123456789abcdef", base + "/pitc/", base + "/pitc/content/", "900001", null) {
            @Override
            public String getKVStoreUrl() {
                duringRequest[0].run(); // the local values are read, the request is on its way
                return super.getKVStoreUrl();
            }
        };
        CloudManager.setFactory(new CloudManagerFactory() { // the app's manager (its own test JVM)
            @Override
            public CloudManager createAndInitCloudManager(CloudManager prev) {
                return cm;
            }
        });
        CloudManager.init();
        cm.putKV("page-1003-0", "a");
        cm.putKV("page-1003-1", "b");
        new CloudSync(cm, CloudSync.OP_MERGE).run();
        assertTrue(cm.getValue("page-1003-0").isSync());

        // the first is taken off, then, while its deletion is sent, set again; the second is deleted while it is sent
        cm.getValue("page-1003-0").delete();
        cm.putKV("page-1003-1", "b2");
        duringRequest[0] = () -> {
            cm.putKV("page-1003-0", "a2");
            cm.getValue("page-1003-1").delete();
        };
        new CloudSync(cm, CloudSync.OP_MERGE).run();
        assertEquals("a2", cm.getValue("page-1003-0").val());
        assertFalse(cm.getValue("page-1003-0").isSync());
        assertTrue(cm.getValue("page-1003-1").isDeleted());

        duringRequest[0] = () -> { };
        new CloudSync(cm, CloudSync.OP_MERGE).run();
        assertEquals("a2", cm.getValue("page-1003-0").val());
        assertTrue(cm.getValue("page-1003-0").isSync());
        assertNull(cm.getValue("page-1003-1"));
    }
}

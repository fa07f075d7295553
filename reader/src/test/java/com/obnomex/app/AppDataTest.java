package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.core.P4PDataSource;
import com.obnomex.p4p.policies.appinit.AppInitPolicy;
import com.obnomex.p4p.policies.appinit.BaseAppInitPolicy;

import host.AppStart;
import host.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app data: FAZApp's start loads it and the pdf places from the content server, and caches them; a later start
 * without the server takes them from that cache and says so.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDataTest extends WithContentServer {

    @Test
    public void appDataLoadsFromTheServerAndFallsBackToItsCache() throws Exception {
        assertTrue(AppStart.waitFor(40, () -> App.get().getState() != null));
        AppState fromServer = App.get().getState();
        assertTrue(!fromServer.getP4PAppData().isLoadedFromCache());
        assertEquals("F.A.Z.", fromServer.getPdfPlaces().findGroupById(1).getName());
        assertNotNull(fromServer.getPdfPlaces().findDocumentById(1003));

        AppInitPolicy policy = App.get().getAppInitPolicy();
        assertTrue(AppStart.waitFor(40, () -> new P4PDataSource<>(BaseAppInitPolicy.DSK_P4P_APP_DATA,
                policy.getP4PAppDataUrl(), App.get().currDate()).isCacheAvailable()));
        AppStart.stopContentServer();

        // the app starts again, with the server gone
        policy.onAppCreated();
        assertTrue(AppStart.waitFor(40, () -> App.get().getState() != fromServer && policy.isLoadedFromCache()));
        AppState fromCache = App.get().getState();
        assertNotSame(fromServer, fromCache);
        assertTrue(fromCache.getP4PAppData().isLoadedFromCache());
        assertEquals("F.A.Z.", fromCache.getPdfPlaces().findGroupById(1).getName());
        assertNotNull(fromCache.getPdfPlaces().findDocumentById(1003));
    }
}

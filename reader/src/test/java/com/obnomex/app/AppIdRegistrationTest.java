package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.userid.UserIdPolicy;

import host.AppStart;
import host.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * App-id registration: once the app data is in, the app asks the server's app-id registry for its id; a device the
 * registry does not know gets the next new app id. The app keeps it, encrypted, and a new start reads it back.
 */
@RunWith(RobolectricTestRunner.class)
public class AppIdRegistrationTest extends WithContentServer {

    @Test
    public void aNewDeviceGetsTheNextAppIdAndKeepsIt() throws Exception {
        UserIdPolicy policy = App.get().getUserIdPolicy();
        assertTrue(AppStart.waitFor(40, () -> policy.getUserId() != null));
        UserIdPolicy.UserId registered = policy.getUserId();
        // registry.json's "nextAppId"
        assertEquals("500001", registered.appId);
        assertEquals(UserIdPolicy.getUdid(), registered.udid);

        assertTrue(AppStart.waitFor(40,
                () -> App.get().getDefaultPreferences().getString(UserIdPolicy.USERID_MODEL_PREF, null) != null));
        String saved = App.get().getDefaultPreferences().getString(UserIdPolicy.USERID_MODEL_PREF, null);
        assertFalse("kept encrypted", saved.contains(registered.udid));

        policy.onAppCreated();
        assertTrue(AppStart.waitFor(40, () -> policy.getUserId() != registered));
        assertNotSame(registered, policy.getUserId());
        assertEquals(registered.appId, policy.getUserId().appId);
        assertEquals(registered.udid, policy.getUserId().udid);
    }
}

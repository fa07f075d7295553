// Stand-in for the Facebook SDK's com.facebook.FacebookSdk, with only the members the reader calls:
// initialising marks the SDK initialised in this process (no network, no app id); nothing else happens.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    private static volatile boolean initialized = false;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context applicationContext) {
        initialized = true;
        Log.d("FacebookSdk", "sdkInitialize (stand-in, no network)");
    }

    public static boolean isInitialized() {
        return initialized;
    }
}

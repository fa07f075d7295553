// Stand-in for Microsoft App Center's com.microsoft.appcenter.AppCenter, with only the members the reader calls:
// starting the SDK with the app secret and its services, and switching it on or off. It only logs; nothing is sent.
package com.microsoft.appcenter;

import android.app.Application;
import android.util.Log;

public final class AppCenter {
    private static final String TAG = "AppCenter";

    private AppCenter() {
    }

    @SafeVarargs
    public static void start(Application application, String appSecret, Class<?>... services) {
        Log.d(TAG, "start (stand-in), " + services.length + " service(s)");
    }

    public static void setEnabled(boolean enabled) {
        Log.d(TAG, "setEnabled " + enabled);
    }
}

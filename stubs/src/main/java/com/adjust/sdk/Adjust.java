// Stand-in for the Adjust SDK's com.adjust.sdk.Adjust (attribution and session tracking), with only the members
// the reader calls. It only logs; nothing is sent.
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

public final class Adjust {
    private static final String TAG = "Adjust";

    private Adjust() {
    }

    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        Log.d(TAG, "onCreate (stand-in) environment=" + adjustConfig.environment);
    }

    public static void onResume() {
    }

    public static void onPause() {
    }

    public static synchronized void setEnabled(boolean isEnabled) {
        Log.d(TAG, "setEnabled " + isEnabled);
    }

    public static void trackEvent(AdjustEvent event) {
        Log.d(TAG, "trackEvent " + event.eventToken + (event.revenue != null ? " " + event.revenue + " " + event.currency : ""));
    }

    public static void appWillOpenUrl(Uri url, Context context) {
        Log.d(TAG, "appWillOpenUrl " + url);
    }
}

// Stand-in for Adobe Experience Platform Mobile's com.adobe.marketing.mobile.MobileCore (Adobe Analytics), with
// only the members the reader calls: states (screens) and actions with their context data, and the privacy status.
// It only logs, and only while opted in; nothing is sent.
package com.adobe.marketing.mobile;

import android.util.Log;

import java.util.Map;

public final class MobileCore {
    private static final String TAG = "AdobeMobileCore";
    private static MobilePrivacyStatus privacyStatus = MobilePrivacyStatus.OPT_OUT;

    private MobileCore() {
    }

    public static synchronized void setPrivacyStatus(MobilePrivacyStatus status) {
        privacyStatus = status;
        Log.d(TAG, "setPrivacyStatus " + status);
    }

    public static synchronized void trackState(String state, Map<String, String> contextData) {
        if (privacyStatus == MobilePrivacyStatus.OPT_IN) Log.d(TAG, "trackState " + state + " " + contextData);
    }

    public static synchronized void trackAction(String action, Map<String, String> contextData) {
        if (privacyStatus == MobilePrivacyStatus.OPT_IN) Log.d(TAG, "trackAction " + action + " " + contextData);
    }
}

// Stand-in for Microsoft App Center's com.microsoft.appcenter.crashes.Crashes, with only the members the reader
// calls: a tracked (handled) error is written to the log with its properties; nothing is sent.
package com.microsoft.appcenter.crashes;

import android.util.Log;

import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;

import java.util.Map;

public final class Crashes {
    private static final String TAG = "AppCenterCrashes";

    private Crashes() {
    }

    public static void trackError(Throwable throwable) {
        trackError(throwable, null, null);
    }

    public static void trackError(Throwable throwable, Map<String, String> properties,
            Iterable<ErrorAttachmentLog> attachments) {
        Log.w(TAG, "trackError (stand-in) " + (properties != null ? properties : ""), throwable);
    }
}

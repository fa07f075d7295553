// Stand-in for the Sourcepoint consent library's com.sourcepoint.cmplibrary.util.AuthIdUtils: hands the consent
// auth id to a WebView's page. Without a consent platform here it only logs.
package com.sourcepoint.cmplibrary.util;

import android.util.Log;
import android.webkit.WebView;

public final class AuthIdUtils {
    private AuthIdUtils() {
    }

    public static void setAuthId(String authId, WebView webView) {
        Log.d("AuthIdUtils", "setAuthId (stand-in)");
    }
}
